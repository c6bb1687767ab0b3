/*
 * Static string helpers: blank and null-text checks, numeric pattern tests, splitting and
 * converting text to boxed types, case and naming conversion, hex encoding and BOM removal.
 * Conversion failures are swallowed: split drops the item and coverTo returns its default.
 */
package com.elsazo.framework.common.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTools {
	
	public static final String COMMA = ",";
	public static final String COLON = ":";
	public static final String VIRGULE = "/";
	public static final String UNDERLINE = "_";
	
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	private StringTools() {
		
	}
	
	public static boolean isBlank(String str) {
		return str == null || str.trim().equals("");
	}
	
	public static boolean isBlank(String... str) {
		for (String s : str) {
			if(isBlank(s)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static String nvl(String value, String defaultValue) {
		// The text null in any case also selects the default, so nvl("NULL","x") gives x; a
		// non-blank value is returned untrimmed.
		if (StringTools.isBlank(value) || value.equalsIgnoreCase("null")) {
			return defaultValue;
		}
		return value;
	}

	public static String nvl(String value) {
		return nvl(value, "");
	}

	public static String format(String pattern, Object... args) {
		// MessageFormat fills {0}, {1} by position, groups numbers by the default locale (1234 can
		// become 1,234), and treats single quotes as escapes.
		return MessageFormat.format(pattern, args);
	}

	public static boolean isNumber(String text) {
		if(isBlank(text)) {
			return false;
		}
		
		// Optional minus, digits, optional fraction with at least one digit: -3.5 matches, while
		// 3., +3 and 1e5 don't; the anchors make find cover the whole text.
		String regex = "^-?(\\d+)(\\.\\d+)?$";
		return regexMatch(text, regex);
	}
	
	public static boolean isIntegerNumber(String text) {
		
		if(isBlank(text)) {
			return false;
		}
		
		String regex = "^\\d+$";
		return regexMatch(text, regex);
	}
	
	public static String join(Object[] array, String join) {
		
		StringBuilder stringBuilder = new StringBuilder();
        
        for (int i = 0; i < array.length; i++) {
            
        	Object element = array[i];
        	stringBuilder.append(element);
            
            if (i != array.length -1){
                stringBuilder.append(join);
            }
        }

        return stringBuilder.toString();
    }
	
	public static boolean regexMatch(String text, String regex) {
		
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find();
	}
	
	
	public static String processNullString(String str) {
		if (str == null || "null".equalsIgnoreCase(str)) {
			str = "";
		}
		return str.trim();
	}
	
	public static <T> List<T> split(String str, String mark, Class<T> itemClazz) {
		
		if(isBlank(str, mark)) {
			return new ArrayList<>();
		}
		
		// mark is a regular expression, so a mark of "." splits on every character and must be
		// escaped; trailing empty strings are dropped by String.split.
		String[] split = str.split(mark);
		
		List<T> result = new ArrayList<>();
		
		for (String s : split) {
			// Only one class test can match; an item that fails to parse is skipped, so "1,x,3"
			// with Integer gives [1,3], and " 2" fails because of its space. Unlisted classes
			// yield an empty list.
			try {
				
				if (itemClazz == Integer.class) {
					result.add((T)Integer.valueOf(s));
				}
				
				if (itemClazz == Double.class) {
					result.add((T)Double.valueOf(s));
				}

				if (itemClazz == Float.class) {
					result.add((T)Float.valueOf(s));
				}

				if (itemClazz == Boolean.class) {
					result.add((T)Boolean.valueOf(s));
				}

				if (itemClazz == String.class) {
					result.add((T)s);
				}

				if (itemClazz == Long.class) {
					result.add((T)Long.valueOf(s));
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public static <T> T coverTo(String val, T defaultValue) {
		return coverTo(val, null, defaultValue);
	}
	
	public static <T> T coverTo(String val, Class<T> classType) {
		return coverTo(val, classType, null);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T coverTo(String val, Class<T> classType, T defaultValue) {
		
		try {
			Class<T> convertTo;
			// A non-null defaultValue's runtime class wins over classType; with both null the
			// result is null.
			if(defaultValue != null) {
				convertTo = (Class<T>) defaultValue.getClass();
			}else if(classType != null) {
				convertTo = classType;
			}else {
				return null;
			}
			
			// coverTo("12", 0L) gives 12L and coverTo("abc", 0L) gives 0L via the catch.
			// Boolean.valueOf never throws: anything but true in any case gives false. Other
			// classes get the text itself.
			if (convertTo == Long.class) {
				return (T) Long.valueOf(val);
			}

			if (convertTo == Integer.class) {
				return (T) Integer.valueOf(val);
			}

			if (convertTo == Double.class) {
				return (T) Double.valueOf(val);
			}

			if (convertTo == Float.class) {
				return (T) Float.valueOf(val);
			}

			if (convertTo == Boolean.class) {
				return (T) Boolean.valueOf(val);
			}
			if (convertTo == BigDecimal.class) {
				return (T) new BigDecimal(val);
			}

			return (T) val;
		} catch (Exception e) {
		}

		return defaultValue;
	}

	public static boolean isNotBlank(String source) {
		return !isBlank(source);
	}

	public static String firstLetterToUpper(String str){
		
		if(isBlank(str)) {
			return str;
		}
		
		char[] array = str.toCharArray();
	    // Only ASCII a to z is shifted, by the 32 code points between a and A; "name" becomes
	    // "Name", other first characters stay.
	    if(array[0] >= 'a' && array[0] <= 'z'){
	        array[ 0 ] -= ( 'a' - 'A' );
	    }
	     return String.valueOf(array);
	}
	
	public static InputStream toInputStream(String text) {
		return new ByteArrayInputStream(text.getBytes(UTF8));
	}

	public static String byteToStr( byte[] byteArray ) {
	    String strDigest = "";
		for (int i = 0; i < byteArray.length; i++) {
	        strDigest += byteToHexStr(byteArray[i]);
	    }
	    return strDigest;
	}
	
	
	public static String byteToHexStr(byte mByte ) {
	    char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F' };
	    char [] tempArr = new char[2];
	    // The unsigned shift and 0x0F mask keep the high nibble right for negative bytes:
	    // (byte)0xF3 gives F then 3, so each byte yields two uppercase hex digits.
	    tempArr[0] = Digit[ ( mByte >>> 4 ) & 0X0F ];
	    tempArr[1] = Digit[ mByte & 0X0F ];

	    return new String(tempArr);
	}
	
	public static void sort(String[] array) {
		// In-place ascending exchange sort by String.compareTo, which orders by UTF-16 code units,
		// so uppercase sorts before lowercase; a null element throws NullPointerException.
		for (int i = 0; i < array.length - 1; i++) {
			for (int j = i + 1; j < array.length; j++) {
				if (array[j].compareTo(array[i]) < 0) {
					String temp = array[i];
					array[i] = array[j];
					array[j] = temp;
				}
			}
		}
	}
	
	/**
	 * 去除文本头UTF-8 BOM标识
	 */
	public static String removeUTF8BOM(String s) {
		if (isNotBlank(s) && s.startsWith("\uFEFF")) {
			s = s.substring(1);
		}
		return s;
	}
	
	/**
	 * 将下划线风格替换为驼峰风格
	 *
	 * @param firstUpperCase 首字母是否转换为大驼峰
	 */
	public static String underlineToHump(String para, Boolean firstUpperCase) {
		StringBuilder result = new StringBuilder();
		String[] parts = para.split(StringTools.UNDERLINE);

		for (String s : parts) {

			if (!para.contains(StringTools.UNDERLINE)) {
				result.append(s);
				continue;
			}
			// Doubled or leading underscores give empty parts, which are skipped.
			if (s.isEmpty()) {
				continue;
			}

			// The first non-empty part is lower-cased unless firstUpperCase; later parts get an
			// upper-case first letter and lower-case rest: USER_NAME gives userName, or UserName
			// with firstUpperCase true.
			if (result.length() == 0 && !firstUpperCase) {
				result.append(s.toLowerCase());
			} else {
				result.append(s.substring(0, 1).toUpperCase());
				result.append(s.substring(1).toLowerCase());
			}
		}
		return result.toString();
	}
}
