/*
 * Collects identifying values for the running Android app: an appid cut from manifest meta-data,
 * an MD5 hex digest of the signing certificate's public-key modulus, the package name, a fixed SDK
 * version and an MD5 hex digest of the subscriber ID. getSign calls getSignInfo, which finds the
 * package through getPackageName and passes the first signature to parseSignature. Lookup and
 * parsing failures are logged under "SDK_COMMON_CMM" and end in an empty string rather than an
 * exception. getIMSIbyFile instead reads a stored value through XZip, trying three sources in
 * turn.
 */
package com.cmsc.cmmusic.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 获取APP状态信息
 * 
 * 
 */
class GetAppInfo {

	/**
	 * 获取APPID
	 * 
	 * @param mContext
	 *            UI Context
	 * 
	 * @return String
	 * 
	 */
	static String getAppid(Context mContext) {
		// Returns "" when the package is not found (the lookup failure is only logged) or has no
		// "appid" meta-data string.
		String appid = "";
		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null
					&& appInfo.metaData.getString("appid") != null) {
				appid = appInfo.metaData.getString("appid");
				// Keeps the 18 characters at indexes 6 through 23; a value shorter than 24
				// characters throws StringIndexOutOfBoundsException, which the catch below does
				// not handle.
				appid = appid.substring(6, 24);
			} else {
				return "";
			}
		} catch (PackageManager.NameNotFoundException e) {

			Log.e("SDK_COMMON_CMM", e.getMessage(), e);
		}
		return appid;
	}

	/**
	 * 获取签名Sign
	 * 
	 * @param mContext
	 *            UI Context
	 * 
	 * @return String
	 * 
	 */
	static String getSign(Context mContext) {

		// Hashes the UTF-8 bytes of the lowercase modulus text and hex-encodes the digest; when
		// getSignInfo fails, the empty string it returns is what gets hashed.
		String signcode = GetAppInfo.getSignInfo(mContext);
		byte[] b = null;
		try {
			b = signcode.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

			Log.e("SDK_COMMON_CMM", e.getMessage(), e);
		}
		return MD5.bytes2hex(MD5.md5(b));
	}

	/**
	 * 获取签名信息
	 * 
	 * @param mContext
	 *            UI Context
	 * 
	 * @return String
	 * 
	 */
	static String getSignInfo(Context mContext) {
		String signcode = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(getPackageName(mContext),
							PackageManager.GET_SIGNATURES);
			// Only the first signature is used; the broad catch below also absorbs any exception
			// thrown by parseSignature, so every failure here yields "".
			Signature sign = packageInfo.signatures[0];
			signcode = parseSignature(sign.toByteArray());
			signcode = signcode.toLowerCase();

		} catch (Exception e) {
			Log.e("SDK_COMMON_CMM", e.getMessage(), e);
		}
		return signcode;
	}

	/**
	 * 解析签名信息
	 * 
	 * @param signature
	 *            签名信息
	 * 
	 * @return String
	 * 
	 */
	static String parseSignature(byte[] signature) {
		String sign = "";
		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(signature));

			String pubKey = cert.getPublicKey().toString();
			// Commas are stripped and the text lowercased so both labels can be found with plain
			// indexOf.
			String keyText = StringUtils.subString(pubKey).replace(",", "")
					.toLowerCase();
			int modulusIndex = keyText.indexOf("modulus");
			int exponentIndex = keyText.indexOf("publicexponent");

			// 取公钥中 modulus 与 publicexponent 之间的部分
			sign = keyText.substring(modulusIndex + 8, exponentIndex);

		} catch (CertificateException e) {
			Log.e("SDK_COMMON_CMM", e.getMessage(), e);
		}
		return sign;
	}

	/**
	 * 获取应用包名
	 * 
	 * @param mContext
	 *            UI Context
	 * 
	 * @return String
	 * 
	 */
	static String getPackageName(Context mContext) {

		String pn = "";
		PackageInfo info;
		try {
			info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			pn = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SDK_COMMON_CMM", e.getMessage(), e);
		}
		return pn;
	}

	/**
	 * 获取CMM版本号
	 * 
	 * 
	 * @return String
	 * 
	 */
	static String getSDKVersion() {

		return "C1.0";
	}

	/**
	 * 获取Imsi的MD5值
	 * 
	 * 
	 * @return String
	 * 
	 */
	static String getIMSI(String imsi) {

		byte[] imsiBytes = null;
		// Null and empty input both map to ""; any other value becomes the hex MD5 of its UTF-8
		// bytes.
		if (imsi != null) {
			if ("".equals(imsi)) {
				return "";
			}
			try {
				imsiBytes = imsi.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("SDK_COMMON_CMM", e.getMessage(), e);
			}
			return MD5.bytes2hex(MD5.md5(imsiBytes));
		} else {

			return "";
		}
	}

	static String getIMSI(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Same hashing as getIMSI(String), applied to the subscriber ID read from the device's
		// TelephonyManager.
		String subscriberID = tm.getSubscriberId();
		byte[] imsiBytes = null;
		if (subscriberID != null) {
			if ("".equals(subscriberID)) {
				return "";
			}
			try {
				imsiBytes = subscriberID.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("SDK_COMMON_CMM", e.getMessage(), e);
			}
			return MD5.bytes2hex(MD5.md5(imsiBytes));
		} else {

			return "";
		}
	}

	static String getIMSIbyFile(Context mContext) {
		String imsi = XZip.fromZIP(mContext);// 默认读取文件
		// A source counts as failed when it returns "-1" in any letter case or only whitespace;
		// each failure moves on to the next source, and after the third the result is "".
		if (imsi.equalsIgnoreCase("-1") || imsi.trim().length() <= 0) { // 读取文件发生异常返回为 -1，或者返回结果为空
			// 读取文件2
			imsi = XZip.fromZIP(mContext, 0);
			if (imsi.equalsIgnoreCase("-1") || imsi.trim().length() <= 0) {// 如果读取文件2发生异常，或者返回结果为空，则读取文件3
				// 读取文件3
				imsi = XZip.fromZIP(mContext, 1);
				if (imsi.equalsIgnoreCase("-1") || imsi.trim().length() <= 0) {// 如果读取文件3发生异常，或者返回结果为空，则返回空字符串

					imsi = "";

				}
			}
		}
		return imsi;
	}
}
