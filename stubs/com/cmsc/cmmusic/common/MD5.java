// Stand-in for the China Mobile music SDK's (CMMusic) MD5 helper: the digest and its lower-case
// hex form, used for the IMSI and signature values GetAppInfo reports.
package com.cmsc.cmmusic.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5 {

	static byte[] md5(byte[] in) {
		try {
			return MessageDigest.getInstance("MD5").digest(in);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String bytes2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
