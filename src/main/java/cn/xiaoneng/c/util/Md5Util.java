/*
 * Returns the MD5 digest of str's default-charset bytes as 32 lowercase hex digits, or "" if
 * hashing fails.
 */
package cn.xiaoneng.c.util;

import java.security.MessageDigest;

import cn.xiaoneng.log.Logger;

public class Md5Util {
	public static String md5(String str) {
		MessageDigest md5 = null;
		byte[] digest;
		
		String md5Result = "";
		
		try{
			md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			digest = md5.digest();
			
			for (int i = 0; i < digest.length; i++) {
				String hexStr = Integer.toHexString(0xFF & digest[i]);
				
				// Pads single digits so each byte takes two characters, e.g. 0x0A gives "0a".
				if(hexStr.length() == 1){
					md5Result += ("0" + hexStr);
				}else{
					md5Result += hexStr;
				}
			}
			
			return md5Result;
		}catch(Exception e){
			Logger.debug("MD5 error ! Exception : {}", e.getMessage());
		}
		
		return md5Result;
	}
}
