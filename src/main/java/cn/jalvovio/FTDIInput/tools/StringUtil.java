/*
 * Converts between text and digit strings. CodeToChinese and ChineseToCode map each byte of a
 * double-byte encoding to two decimal digits using an offset of 160, and ChineseToCode reads each
 * byte through bytes2HexString. string2Hex, hex2String, hexStringToBytes and bytes2HexString
 * convert between bytes and uppercase hex with the same sixteen-digit alphabet. The rest are regex
 * checks.
 */
package cn.jalvovio.FTDIInput.tools;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	/**
     * 将gb2312的 asc 机读码转换为汉字
     * @param ASCIIcode 二进制报文
     * @param encoding 将汉字的gb2312字节编码，根据编码的实际情况，编码名不同可能会导致转换不了，请具体问题具体分析！
     * @return ASCIIcode 对应的汉字
     * @throws UnsupportedEncodingException
     */
    public static String CodeToChinese(String ASCIIcode,String encoding) throws UnsupportedEncodingException
    {
    	String Chinese="";

    	// Input is read four digits at a time, so its length must be a multiple of four and all
    	// characters digits, else substring or parseInt throws. Example: "1601" gives bytes 176
    	// and 161. Pairs above 95 exceed 255 and wrap in the byte cast.
    	for(int i=0;i<ASCIIcode.length();i+=4)
    	{
    		byte[] bytes = new byte[2];
    		String bytetemp=ASCIIcode.substring(i, i+2);
    		int byte0=Integer.parseInt(bytetemp)+160;
    		bytes[0] =(byte) byte0;
    		bytetemp=ASCIIcode.substring(i+2, i+4);
    		int byte1=Integer.parseInt(bytetemp)+160;
    		bytes[1] =(byte) byte1;
    		Chinese+=new String(bytes, encoding);

    	}
    	return Chinese;
    }

    /**
     * 将gb2312的汉字转换为的 asc机读码  
     * **此操作与 CodeToChinese 相反
     * @param Chinesechars 汉字
     * @param encoding  将汉字的gb2312字节编码，根据编码的实际情况，charsetName 不同可能会导致转换不了，请具体问题具体分析！如果传入null则使用GBK编码。
     * @return 机读码的数字串，每个字节两位
     * @throws UnsupportedEncodingException
     */
	public  static String ChineseToCode(String Chinesechars,String encoding) throws UnsupportedEncodingException
    {
    	byte[] bs;
        if (encoding==null)
            bs = Chinesechars.getBytes("GBK");
        else
            bs = Chinesechars.getBytes(encoding);

    	String retstr2 = "";
    	String tmp = "";

         int n = 0;

         for (int i = 0, l = bs.length; i < l; i++)
         {
        	 // Parsing the two-digit hex back gives the unsigned byte value, 0 to 255.
        	 n=Integer.parseInt(bytes2HexString(new byte[]{bs[i]}), 16);
             // This reverses CodeToChinese: byte 0xB0 gives 176 - 160 = 16, so "一" style
             // double-byte input becomes four digits, kept as a string with any leading zero.
             n = n - 128 - 32;
             // Only bytes 160 to 255 give two digits; a byte of 65 gives -95, and since -95 < 10
             // the piece becomes "0-95", which CodeToChinese cannot read back.
             if (n < 10)
                 tmp = "0" + n;
             else
                 tmp = "" + n;
             retstr2 += tmp;
         }
         return retstr2;
    }
    
	/**
	 * 将String转成16进制字符串并输出(java --> c)
	 * 
	 * @param str
	 *            字符串
	 * @return 16进制字符串
	 */
	public static String string2Hex(String str,String charsetName) throws UnsupportedEncodingException {
		if (str == null || str.length() < 1)
			return null;
		// Each byte becomes two uppercase hex digits and a space, so "AB" gives "41 42 " with a
		// trailing space. A null charset uses the platform default.
		String rule = getRule();
		byte[] bytes;
        if (charsetName==null)
            bytes = str.getBytes();
        else
            bytes = str.getBytes(charsetName);
		
        StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
		    // 高四位
			sb.append(rule.charAt((bytes[i] & 0xF0) >> 4));
			// 低四位
			sb.append((rule.charAt((bytes[i] & 0x0F) >> 0))+" ");
		}
		return sb.toString();
	}
	
	/**
	 * 将16进制字符串转为String(c --> java)
	 * 
	 * @param hex
	 *            16进制字符串
	 * @return String
	 */
	public static String hex2String(String hex,String charsetName) throws UnsupportedEncodingException {
		if (hex == null || hex.length() < 1)
			return null;
		ByteArrayOutputStream baos = null;
		// Upper-casing first lets lowercase digits be found in getRule and turns any "0x" into
		// "0X" for the removal below.
		hex = hex.toUpperCase();
		if(hex.contains("0X")){
	    	hex = hex.replaceAll("0X", "");
	    }
		if(hex.contains("0x")){
		    hex = hex.replaceAll("0x", "");
		}
		// Removing whitespace lets string2Hex output round-trip: "41 42 " becomes "4142", then
		// "AB".
		hex = hex.replaceAll("\\s*","");
		baos = new ByteArrayOutputStream(hex.length() / 2);
		// The cleaned length must be even; each step reads two characters, and an odd count makes
		// charAt(i + 1) throw.
		String rule = getRule();
		// 将每2位16进制整数组装成一个字节 
		for (int i = 0; i < hex.length(); i += 2)
			baos.write((rule.indexOf(hex.charAt(i)) << 4 | rule.indexOf(hex.charAt(i + 1))));
		if (charsetName==null)
            return new String(baos.toByteArray());
		else
            return new String(baos.toByteArray(), charsetName);
	}

	/**
	 * 16进制数字字符集
	 * @return
	 */
	private static String getRule() {
		return "0123456789ABCDEF";
	}
	
	/**
	    * 验证输入的字符串表示的是否是一个小数
	    * @Method: isDecimals
	    * @param str
	    * @return boolean
	    */
	   public static boolean isDecimals(String str) {
	    	// Accepts digits with at most one dot, and either side may be empty. So "", ".5" and
	    	// "5" pass, but "5." fails because split drops the trailing empty piece.
	    	boolean flag = false;
	    	if(str != null) {
	    	Pattern pattern = Pattern.compile("[0-9]*"); 
	    	if(str.contains(".")) {
	    		String array[] = str.split("\\.");
	    		if(array.length == 2) {
		    		Matcher isNum0 = pattern.matcher(array[0]);
		    		Matcher isNum1 = pattern.matcher(array[1]);
		    		if(isNum0.matches() && isNum1.matches()) {
		    			flag = true;
		    		}
	    		}
	    	} else {
	    	   Matcher isNum = pattern.matcher(str);
	    	   if(isNum.matches()) {
	        		flag = true;
	    	   }
	    	}
	    	}
	       return flag;
	   }
	   
	   /**
	    * 验证输入的字符串是否是整数
	    * @Method: isInteger
	    * @param str
	    * @return boolean
	    */
	   public static boolean isInteger(String str) {
	       // No sign is allowed and the empty string passes: "-5" is false, "" is true.
	       boolean flag = false;
	       if( str != null) {
	          Pattern pattern = Pattern.compile("[0-9]*"); 
	          Matcher isNum = pattern.matcher(str);
	          if(isNum.matches()) {
	        	  flag = true;
	          }
	       }
	       return flag;
	   }

	   /**
	    * 汉字的正则表达式，验证输入的字符串是否为汉字
	    * @Method: isChinese
	    * @param str
	    * @return boolean
	    */
	   public static boolean isChinese(String str) {
	       boolean flag = false;
	       if(str != null) {
	         Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]+"); 
	         Matcher isChinese = pattern.matcher(str);
	         if(isChinese.matches()) {
	        	 flag = true;
	         }
	       }
	       return flag;
	   }
	   
	   public static boolean isEn(String str) {
	       boolean flag = false;
	       if(str != null) {
	          // matches() already anchors the whole string, and the star lets "" return true.
	          Pattern pattern = Pattern.compile("^[a-zA-Z]*");
	          Matcher isEn = pattern.matcher(str);
	          if(isEn.matches()) {
	        	  flag = true;
	          }
	       }
	       return flag;
	   }
    
    //将一个16进制字符转换为对应的数值； 如：'E' --> 14
    private static byte charToByte(char c) {
    	return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
	 * 16进制表示的字符串转换为字节数组(java --> c)
	 * 
	 * @param hexString 16进制表示的字符串
	 * @return byte[] 字节数组
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// An odd-length string loses its last character: "ABC" gives the single byte 0xAB.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	//将指定byte数组转换为16进制字符串
	public static String bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			// The 0xFF mask reads the byte as unsigned, so -1 gives "ff", and single digits are
			// padded: 10 gives "0A".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}
	
}
