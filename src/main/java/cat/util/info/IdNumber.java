/*
 * Handles resident identity numbers. upgrade turns a 15-digit number into 18 digits by inserting
 * "19" before the birth year and appending the check character. getCheckSum builds that character
 * from a weighted sum of the first 17 digits. The getters cut fields out of the number, and
 * validate checks the format, area, birth date and check character, in that order.
 */
package cat.util.info;

import cat.types.Type;
import cat.util.DateTime;
import cat.util.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 身份证号码工具类
 * 请注意，方法名称 getXXXX 表示直接从身份证中截取对应的字符串，该方法并不验证号码的正确性。
 * 并且，补全之后的身份证号码，将会自动添加检验字符
*/
public class IdNumber {
	/**
	 * WI[i] weights digit i of the first 17, and VI maps the weighted sum modulo 11 to the check
	 * character.
	 */
	static int[] WI = new int[] {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2,1};
	static String[] VI = new String[]{"1","0","X","9","8","7","6","5","4","3","2"};

	public static Map AREAS = Strings.stringToMap("11:北京,12:天津,13:河北,14:山西,15:内蒙古,"+
										"21:辽宁,22:吉林,23:黑龙江,33:浙江,34:安徽,35:福建,36:江西,37:山东,41:河南,42:湖北,"+
										"43:湖南,31:上海,32:江苏,44:广东,45:广西,46:海南,50:重庆,51:四川,52:贵州,53:云南,"+
										"54:西藏,61:陕西,62:甘肃,63:青海,64:宁夏,65:新疆,71:台湾,81:香港,82:澳门,91:国外");

	public static String upgrade(String oldId){
		if(oldId.length()!=15)
			throw new IllegalArgumentException("输入参数不是15位的旧身份证号码! ["+oldId+"]");
		String id=oldId.substring(0,6)+"19"+oldId.substring(6,15);
		return id+getCheckSum(id);
	}

	public static String getCheckSum(String id){
		if(id.length()< 17)
			throw new IllegalArgumentException("输入参数小于17位号码! ["+id+"]");
		int i,v,sum=0;
		for(i=0;i<17;i++){
			// Subtracting 48 turns '0'..'9' into 0..9; the 18th character, possibly X, is never
			// read.
			v=id.charAt(i)-48;
			sum+=WI[i]*v;
		}
		return VI[sum%11];
	}

	public static String getArea(String id){
		return id.substring(0,2);
	}

	public static String getBirthday(String id){
		// Upgrading first keeps the birthday at offsets 6..14 as yyyyMMdd for both lengths.
		if(id.length()==15) id=upgrade(id);
		return id.substring(6,14);
	}


	public static int getAge(String id){
		return getAgeByBirthday(getBirthday(id));
	}

	public static int getAgeByBirthday(String birthday){
		Calendar cal = Calendar.getInstance();
		int y1,m1,d1;
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH)+1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(Type.getDateTime(birthday,"yyyyMMdd",null));
		y1 = cal.get(Calendar.YEAR);
		m1 = cal.get(Calendar.MONTH)+1;
		d1 = cal.get(Calendar.DAY_OF_MONTH);

		// If this year's birthday has not come yet (later month, or same month and later day), one
		// year is subtracted.
		if ( m > m1 ) {
			return y-y1;
		}else if ( m < m1 ) {
			return (y-y1 - 1);
		}else{
			if ( d >= d1 )
				return (y-y1);
			else
				return (y-y1 - 1);
		}
	}

    public static boolean validate(String id){
		// 初步检查身份证号码数目
		if( !id.matches("(\\d{15})|(\\d{17}[0-9xX])") ) return false;

		// 如果是15位，则转换为18位以便进行后续判断
		if( id.length() == 15 ) id = upgrade(id);

		// 检查地区代码是否存在
		String areaCode = id.substring(0,2);
		if( !AREAS.containsKey(areaCode) ) return false;

		// 验证出生日期是否正确
		String dateCode = id.substring(6,14);
		Date d = Type.getDateTime(dateCode,"yyyyMMdd",null);
		if( d == null ) return false;
		// Rejects any date code that changes when it is parsed and formatted back.
		if( !DateTime.getDateTime("yyyyMMdd",d).equals(dateCode) ) return false;
		// 出生日期不能晚于当前日期
		if( d.after( new Date() ) ) return false;

		// 检查验证码是否正确
		String checkCode = id.substring(17);
		// A lower-case x is accepted as the check character X.
		return checkCode.equalsIgnoreCase( getCheckSum(id) );
    }
}
