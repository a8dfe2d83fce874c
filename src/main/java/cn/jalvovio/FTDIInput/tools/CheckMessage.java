/*
 * Checks SMS text for a "text,number" shape and returns the normalized body, or null when it does
 * not fit. Both parse methods first strip all whitespace and turn the full-width comma into
 * FENGEFU. They then test the field after the comma with isNum or isNumeric. The helpers keep no
 * state and compile their pattern on each call.
 */
package cn.jalvovio.FTDIInput.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckMessage {

	private String FENGEFU = ",";
	private String OTHER_FENGEFU = "，";
	
	/**
	 * Returns the body for the first keyword it contains, if the body has none of "。", "[" or "【"
	 * and either has no comma or has a digits-only second field. The stripped body carries into
	 * later iterations.
	 */
	public String parseMsgWithKeyword(String smsBody,String[] keywords) {
		for(String key : keywords) {
			if (smsBody.contains(key)){
				if(!smsBody.contains("。") && !smsBody.contains("[") && !smsBody.contains("【")) {
					smsBody = smsBody.replaceAll("\\s", "");
					smsBody =  smsBody.replaceAll(OTHER_FENGEFU, FENGEFU);
					if(!smsBody.contains(FENGEFU)){
						return smsBody;
					} else if(isNum(smsBody.split(FENGEFU, -1)[1])) {
						return smsBody;
					}
				}
			}
		}
		return null;
	}

	public String parseMsgWithFormat(String smsBody) {

		// Null, empty or whitespace-only input returns null.
		if(smsBody != null && smsBody.length() > 0) {
			smsBody = smsBody.replaceAll("\\s", "");
			smsBody = smsBody.replaceAll(OTHER_FENGEFU, FENGEFU);
			if (smsBody.length() == 0) {
				return null;
			}
			char[] lastChar = smsBody.toCharArray();
			// 获取最后一位字符串
			String str = "" + lastChar[lastChar.length - 1];
			// 末位既不是中文、英文也不是数字时去掉末位
			if(!(isZh(str)||isEn(str)) && !isNum(str)) {
				// For "1234,100。" the full stop is dropped, leaving "1234,100". Only one character
				// is removed.
				smsBody = smsBody.substring(0, smsBody.length() - 1);
			}
			if (smsBody.contains(FENGEFU)) {
				String array[] = smsBody.split(FENGEFU);
				// Plain split drops trailing empty fields, so "abc," gives one field and fails.
				if(array.length == 2 && isNumeric(array[1])) {
					return smsBody;
				}
			}
		}
		return null;
	}

	// 判断一个字符串是否为数字字符串
	public  boolean isNumeric(String str) {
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

	// 判断一个字符串是否为整数字符串
	public  boolean isNum(String str) {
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

	// 判断一个字符串是否为中文字符串
	public boolean isZh(String str) {
		boolean flag = false;
		if( str != null) {
			Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]+"); 
			Matcher isZh = pattern.matcher(str);
			if(isZh.matches()) {
				flag = true;
			}
		}
		return flag;
	}

	// 判断一个字符串是否为英文字符串
	public boolean isEn(String str) {
		boolean flag = false;
		if(str != null) {
			Pattern pattern = Pattern.compile("^[a-zA-Z]*"); 
			Matcher isEn = pattern.matcher(str);
			if(isEn.matches()) {
				flag = true;
			}
		}
		return flag;
	}

}
