/*
 * Loads delimited text files into the inherited data set and writes them back. Each line is split
 * on the column separator taken literally (a tab by default), and values are optionally trimmed.
 * When includeColumnName is set, the first line supplies column names on load and getColumnNames
 * supplies them on save. The separator, trim and header settings are fields read by loadFrom and
 * saveTo, so they must be set before those calls; the constructors that take them assign them
 * before loading.
 */
package cat.io;

import cat.util.DataRow;
import cat.util.DataSet;
import cat.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 用于Text数据集处理，使用固定的分割符
 */
public class TextDataSet extends DataSet {

	protected String columnSeparator = "\t";
	protected boolean trimValue = true;
	protected boolean includeColumnName = true;
    /**
     * 构概数据集
     */
    public TextDataSet() {
    }

    /**
     * 构建一个数据集，并使用DateSet填充它
     * @param ds 填充参照的DataSet
     */
    public TextDataSet(DataSet ds) {
        super();
		wrapFrom(ds);
    }

    /**
     * 构建一个数据集，并使用DateSet填充它的一部份信息
     * @param ds 填充参照的DataSet
     * @param columnFromIndex 列开始索引
     * @param columnToIndex 列结束索引
     * @param rowFromIndex 行开始索引
     * @param rowToIndex 行结束索引
     */
    public TextDataSet(DataSet ds, int columnFromIndex, int columnToIndex, int rowFromIndex, int rowToIndex) {
        super();
		wrapFrom(ds, columnFromIndex, columnToIndex, rowFromIndex, rowToIndex);
    }

    /**
     * 构建一个TextDataSet，并从指定的文件中加载数据
     * @param file
     * @throws IOException
     */
    public TextDataSet(File file) throws IOException {
    	super();
    	loadFrom(file);
    }

    /**
     * 构建一个TextDataSet，并从指定的文件中加载数据
     * @param file 指定文件
     * @param columnSeparator 列间隔符
     * @param includeColumnName 文件中是否包含字段名称
     * @throws IOException
     */
    public TextDataSet(File file, String columnSeparator, boolean trimValue, boolean includeColumnName) throws IOException {
    	super();
    	// A null or empty separator falls back to a tab, since splitting on an empty quoted
    	// pattern would break each line into single characters.
    	this.columnSeparator=((columnSeparator==null||columnSeparator.length()==0)?"\t":columnSeparator);
    	this.trimValue=trimValue;
    	this.includeColumnName=includeColumnName;
    	loadFrom(file);
    }

    /**
     * 构建一个TextDataSet，并从指定的文件中加载数据
     * @param file
     * @throws IOException
     */
    public TextDataSet(String file) throws IOException {
    	super();
    	loadFrom(file);
    }

    public boolean isIncludeColumnName() {
		return includeColumnName;
	}

	public void setIncludeColumnName(boolean includeColumnName) {
		this.includeColumnName = includeColumnName;
	}

	public String getColumnSeparator() {
		return columnSeparator;
	}

	/**
	 * Unlike the four-argument constructor, no tab fallback is applied here, so the value is used
	 * as given by the next load or save.
	 */
	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	public boolean isTrimValue() {
		return trimValue;
	}

	public void setTrimValue(boolean trimValue) {
		this.trimValue = trimValue;
	}

	/**
     * 构建一个TextDataSet，并从指定的文件中加载数据
     * @param file 指定文件
     * @param columnSeparator 列间隔符
     * @param includeColumnName 文件中是否包含字段名称
     * @throws IOException
     */
    public TextDataSet(String file, String columnSeparator, boolean trimValue, boolean includeColumnName) throws IOException {
    	this(new File(file), columnSeparator, trimValue, includeColumnName);
    }

    /**
     * 构建一个TextDataSet，并从指定的文件中加载数据
     * @param file
     * @param columnSeparator 列间隔符
     * @throws IOException
     */
    public TextDataSet(String file, String columnSeparator) throws IOException {
    	// The two-argument constructors turn trimValue and includeColumnName off, unlike the
    	// single-argument constructors, which keep the field defaults of true.
    	this(file, columnSeparator, false, false);
    }

    /**
     * 构建一个TextDataSet，并从指定的文件中加载数据
     * @param file
     * @param columnSeparator 列间隔符
     * @throws IOException
     */
    public TextDataSet(File file, String columnSeparator) throws IOException {
    	this(file, columnSeparator, false, false);
    }

	/**
	 * 从文件中加载数据
	 *
	 * @param file
	 *            文件对象
	 */
	public void loadFrom(String file) throws IOException {
		loadFrom(new File(file));
	}

	/**
	 * 从文件中加载数据
	 *
	 * @param file
	 *            文件对象
	 */
	public void loadFrom(File file) throws IOException {
		FileReader fr = new FileReader(file);
		try {
			clear();
			BufferedReader bfr = new BufferedReader(fr);
			if (includeColumnName) {
				String line = bfr.readLine();
				// With a header expected, an empty file returns before any column or row is added.
				if (line == null) {
					bfr.close();
					return;
				}
				// Pattern.quote makes the separator literal, so "|" or "." is not read as a regex.
				// String.split also drops trailing empty fields, so "a\tb\t\t" yields two values,
				// not four.
				String[] cols = line.split(Pattern.quote(columnSeparator));
				for (int i = 0; i < cols.length; i++) {
					String value;
					if(trimValue){
						value=cols[i].trim();
					}else{
						value=cols[i];
					}
					addColumn(value);
				}
			}
			while (true) {
				String line = bfr.readLine();
				if (line == null) {
					bfr.close();
					break;
				}
				String[] cols = line.split(Pattern.quote(columnSeparator));
                // Columns grow to fit the widest line. For example, with two header names, a line
                // of three fields adds one column through addColumn(). Shorter lines leave their
                // remaining cells unset.
                while (cols.length > getColumnCount()) {
                    addColumn();
                }
                DataRow dr = addRow();
                for (int i = 0; i < cols.length; i++) {
					String value;
					if(trimValue){
						value=cols[i].trim();
					}else{
						value=cols[i];
					}
					// Fields are stored by position, so field i always goes to column i.
					dr.value(i).set(value);
                }
			}
		}catch(IOException e){
			// On an IOException the reader is closed and the error rethrown; on success the reader
			// is closed through bfr.close() at the end of input.
			fr.close();
			throw e;
		}
	}

	/**
	 * 保存数据到文件中
	 *
	 * @param file
	 *            文件对象
	 */
	public void saveTo(String file) throws IOException {
		saveTo(new File(file));
	}

	/**
	 * 保存数据到文件中
	 *
	 * @param file
	 *            文件对象
	 */
	public void saveTo(File file) throws IOException {
		FileWriter fw = new FileWriter(file);
		try {
			BufferedWriter bfw = new BufferedWriter(fw);
			// Lines end with the platform line separator, falling back to CRLF only when the
			// property is absent.
			String lineSeparator=System.getProperty("line.separator", "\r\n");
			if (includeColumnName) {
				Object[] cols = getColumnNames();
				bfw.write(Strings.join(cols, columnSeparator));
				bfw.write(lineSeparator);
			}
			for(int i=0; i<getRowCount(); i++){
				DataRow dr=row(i);
				Object[] cols = dr.toArray();
				bfw.write(Strings.join(cols, columnSeparator));
				bfw.write(lineSeparator);
			}
			// Closing the BufferedWriter flushes the buffered text and closes fw; without this the
			// file could be left incomplete.
			bfw.close();
		}catch(IOException e){
			fw.close();
			throw e;
		}
	}
}
