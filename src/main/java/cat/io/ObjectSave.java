/*
 * Writes one object to a file with Java serialization and reads it back, reporting failure as
 * false or null instead of throwing. The String overloads reject null and delegate to the File
 * overloads. Saving first creates any missing parent directories. Both directions print any
 * exception's stack trace and close the file stream in a finally block.
 */
package cat.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 用于对象保存的存储类
 * 
 */
public class ObjectSave {
	/**
	 * 存储对象
	 * 
	 * @param o   要存储的对象
	 * @param fileName  存储的文件
	 * @return 是否存储成功
	 */
	public static boolean saveObject(Object o, String fileName) {
		if (o == null || fileName == null)
			return false;
		return saveObject(o, new File(fileName));
	}

	/**
	 * 存储对象
	 * @param o 要存储的对象
	 * @param file 存储的文件
	 * @return 是否存储成功
	 */
	public static boolean saveObject(Object o, File file) {
		if (o == null || file == null)
			return false;
		//建立文件目录
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// If the parent directory cannot be created, the save stops here and returns false
			// without opening the file.
			if (!dir.mkdirs())
				return false;
		}
		boolean rt = false;
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(file);
			ObjectOutputStream obOut = new ObjectOutputStream(fileOut);
			obOut.writeObject(o);
			obOut.close();
			// rt becomes true only after writeObject and close both succeed; any exception leaves
			// it false.
			rt = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return rt;
	}

	/**
	 * 恢复对象
	 * 
	 * @param fileName
	 *            文件名
	 * @return 恢复的对象，失败时返回null
	 */
	public static Object restoreObject(String fileName) {
		if (fileName == null)
			return null;
		return restoreObject(new File(fileName));
	}

	/**
	 * 恢复对象
	 * 
	 * @param file
	 *            文件
	 * @return 恢复的对象，失败时返回null
	 */
	public static Object restoreObject(File file) {
		if (file == null)
			return null;
		// A missing file yields null without printing anything, unlike a read or deserialization
		// failure.
		if (!file.exists())
			return null;
		Object o = null;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(file);
			ObjectInputStream obIn = new ObjectInputStream(fileIn);
			o = obIn.readObject();
			obIn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return o;
	}

}
