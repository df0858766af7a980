/*
 * Initializes the SDK on dual-SIM devices through the MSim telephony APIs. initCmm reads both
 * slots' subscriber IDs by reflection and initPresentSims picks the slots to initialize. For each
 * slot, initSim trusts a matching marker file, or asks the server whether the subscriber is
 * already known, or else falls back to initByNetMode. initByNetMode either posts over the WAP
 * gateway proxy or sends an SMS and polls the server. initCheck runs the same marker and server
 * checks without initializing, and every result is a Hashtable with "code" and "desc", where "0"
 * means success.
 */
package com.qc.cmsc.cmmusic.init;

import android.content.Context;
import android.os.Build;
import android.telephony.MSimSmsManager;
import android.telephony.MSimTelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;

/**
 * 初始化
 */
public class QCInitCmm3 {

	/**
	 * Loop state of initSMS, reset at the start of each call; being static, it is shared by every
	 * caller in the process.
	 */
	static protected boolean flag = false;
	/**
	 * Number of server polls made by the latest initSMS call; the loop stops at 10.
	 */
	static protected int counter = 0;

	// 检查初始化请求
	// true:任一中国移动SIM卡已初始化过，false:没有中国移动SIM卡或均未初始化
	static protected boolean initCheck(Context mContext) throws SecurityException,
			IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		boolean back = false;

		// The "phone_msim" service yields the dual-SIM manager; methods are looked up on it by
		// reflection, so a missing method throws NoSuchMethodException to the caller.
		MSimTelephonyManager tm = (MSimTelephonyManager) mContext.getSystemService("phone_msim");
		boolean hasSim0 = QCNetMode.simInserted(mContext, 0);
		boolean hasSim1 = QCNetMode.simInserted(mContext, 1);
		Log.i("SDK_LW_CMM", "isInserted sim0:" + hasSim0 + "_sim1:" + hasSim1);

		boolean needChange = false;
		boolean needChange0 = false;
		boolean needChange1 = false;

		// Slot indexes default to 0 and IMSIs to empty. If only slot 1 is accepted, which_1 stays
		// 0 with imsi_1 "", so initCheckSim returns false for that pair.
		int which_1 = 0;
		int which_2 = 0;
		String imsi_1 = "";
		String imsi_2 = "";
		String prefix = "";
		if (hasSim0 || hasSim1) {
			if (hasSim0) {
				// 通过反射获取subscriberId
				Method getSubscriber = MSimTelephonyManager.class.getMethod("getSubscriberId",
						Integer.class);
				String imsi = (String) getSubscriber.invoke(tm, Integer.valueOf(0));
				if (imsi != null) {
					// Characters 3 and 4 of the subscriber ID are compared with the accepted
					// prefixes; an ID shorter than 5 characters throws
					// StringIndexOutOfBoundsException, which propagates.
					prefix = imsi.substring(3, 5);
				} else {
					prefix = "";
				}

				if ("00".equals(prefix) || "02".equals(prefix) || "07".equals(prefix)) {
					imsi_1 = imsi;
					which_1 = 0;
					Log.i("SDK_LW_CMM", "initCheck sim" + which_1);
					needChange0 = true;
				}

			}
			if (hasSim1) {
				// 通过反射获取subscriberId
				Method getSubscriber = MSimTelephonyManager.class.getMethod("getSubscriberId",
						Integer.class);
				String imsi = (String) getSubscriber.invoke(tm, Integer.valueOf(1));
				if (imsi != null) {
					prefix = imsi.substring(3, 5);
				} else {
					prefix = "";
				}

				if ("00".equals(prefix) || "02".equals(prefix) || "07".equals(prefix)) {
					imsi_2 = imsi;
					which_2 = 1;
					Log.i("SDK_LW_CMM", "initCheck sim" + which_2);
					needChange1 = true;
				}

			}
			if (needChange0 || needChange1) {
				needChange = true;
			} else {
				Log.i("SDK_LW_CMM", "no CM_SIM");
			}
		}

		// Either slot being registered makes the result true; for example, sim0 with a matching
		// marker (true) and sim1 not accepted (false) gives true.
		if (!needChange) {
			back = false;

		} else {

			Log.i("SDK_LW_CMM", "which_" + which_1);
			boolean back0 = initCheckSim(mContext, which_1, imsi_1);

			Log.i("SDK_LW_CMM", "which_" + which_2);
			boolean back1 = initCheckSim(mContext, which_2, imsi_2);

			Log.i("SDK_LW_CMM", "initCheck result: sim0_" + back0 + "-----sim1_" + back1);
			back = back0 || back1;
		}

		return back;
	}

	/**
	 * Checks one slot without initializing. An empty imsi returns false at once. If the marker
	 * file exists, the result is true only when XZip's stored value equals GetAppInfo.getIMSI of
	 * the current ID, so a swapped SIM gives false. Without the file, the server is asked, and a
	 * code "0" writes the marker so later checks stay local.
	 */
	static protected boolean initCheckSim(Context mContext, int which, String imsi) {
		boolean back = false;
		if (!"".equals(imsi)) {
			File f;
			// Any which other than 0 maps to the slot-1 marker file.
			if (which == 0) {
				f = new File("/data/data/" + GetAppInfo.getPackageName(mContext) + "/cmsc0.si");
			} else {
				f = new File("/data/data/" + GetAppInfo.getPackageName(mContext) + "/cmsc1.si");
			}
			if (f.exists()) {
				String imsiMd5 = GetAppInfo.getIMSI(imsi);
				String savedImsiMd5 = XZip.fromZIP(mContext, which);
				if (imsiMd5.equals(savedImsiMd5)) {
					Log.i("SDK_LW_CMM", "not need initialize ...");
					back = true;
				} else {
					Log.i("SDK_LW_CMM", "sim is changed");
				}
			} else {
				// querySCServer
				String netMode = QCNetMode.WIFIorMOBILE(mContext);
				String url = "http://203.0.113.10:90/wapServer/checksmsinitreturn";
				// A non-200 reply yields an empty table, so result0 is null and counts as failure,
				// the same as a transport error with code "-2".
				Hashtable<String, String> ht = httpUrlConnection(mContext, netMode, url, imsi);
				String result0 = ht.get("code");
				if ("0".equals(result0)) {
					// 成功获取了pid，写入ZIP中
					XZip.toZIP(mContext, GetAppInfo.getIMSI(imsi), which);
					Log.i("SDK_LW_CMM", "server have pid");
					back = true;
				} else {
					// 失败
					Log.i("SDK_LW_CMM", "server have no pid");
				}

			}
		}
		return back;
	}

	// 初始化
	static protected Hashtable<String, String> initCmm(Context mContext)
			throws SecurityException, IllegalArgumentException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Reads each inserted slot's subscriber ID, turning null into "" so a present but
		// unreadable SIM is treated as absent. With both empty, it returns code "4" without any
		// network access.
		String devicemodel = Build.MODEL; // 手机型号
		String deviceID; // 如果是移动设备，返回IMEI号，如果是CDMA，返回MEID
		String release = Build.VERSION.RELEASE; // android系统版本号
		String subscriberID = ""; // 获取SIM卡UIMIS
		String subscriberID_1 = ""; // 获取SIM卡UIMIS

		MSimTelephonyManager tm = (MSimTelephonyManager) mContext.getSystemService("phone_msim");
		Method getDeviceId = MSimTelephonyManager.class.getMethod("getDeviceId");
		deviceID = (String) getDeviceId.invoke(tm);
		boolean hasSim0 = QCNetMode.simInserted(mContext, 0);
		boolean hasSim1 = QCNetMode.simInserted(mContext, 1);
		if (hasSim0) {
			// 通过反射获取subscriberId
			Method getSubscriber = MSimTelephonyManager.class.getMethod("getSubscriberId",
					Integer.class);
			subscriberID = (String) getSubscriber.invoke(tm, Integer.valueOf(0));
			if (subscriberID == null) {
				Log.i("SDK_LW_CMM", "sim1 exist, but null");
				subscriberID = "";
			}
		}
		if (hasSim1) {
			// 通过反射获取subscriberId
			Method getSubscriber = MSimTelephonyManager.class.getMethod("getSubscriberId",
					Integer.class);
			subscriberID_1 = (String) getSubscriber.invoke(tm, Integer.valueOf(1));
			if (subscriberID_1 == null) {
				Log.i("SDK_LW_CMM", "sim2 exist, but null");
				subscriberID_1 = "";
			}
		}

		Log.i("SDK_LW_CMM", "===========CMO_S_lightweight_doublesim Version_1.0.0_20130218.sc===========");
		Log.i("SDK_LW_CMM", "initCmm calling");
		Log.i("SDK_LW_CMM", "appID=" + GetAppInfo.getAppid(mContext));
		Log.i("SDK_LW_CMM", "devicemodel=" + devicemodel + ", release=" + release);
		if ("sdk".equals(devicemodel)) {
			Log.i("SDK_LW_CMM", "google_sdk...模拟器运行...not apn setting");
		}

		Hashtable<String, String> ht = new Hashtable<String, String>();
		if ("".equals(subscriberID) && "".equals(subscriberID_1)) {
			ht.put("code", "4");
			ht.put("desc", "无SIM卡");
		} else {
			ht = initPresentSims(mContext, subscriberID, subscriberID_1);
		}
		return ht;

	}

	static protected Hashtable<String, String> initPresentSims(Context mContext, String subscriberID,
			String subscriberID_1) throws IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Initializes every slot whose ID is non-empty. With two slots, both run in order and each
		// may send its own SMS and poll. Slot 0's result wins if it is "0", then slot 1's;
		// otherwise both specific codes become "-1". For example, codes "3" and "0" return slot
		// 1's table.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (!"".equals(subscriberID)) {
			if (!"".equals(subscriberID_1)) {
				Log.i("SDK_LW_CMM", "sim sim");
				Hashtable<String, String> ht0 = initSim(mContext, subscriberID, 0);
				Hashtable<String, String> ht1 = initSim(mContext, subscriberID_1, 1);
				Log.i("SDK_LW_CMM", "code-0:" + ht0.get("code"));
				Log.i("SDK_LW_CMM", "code-1:" + ht1.get("code"));
				if ("0".equals(ht0.get("code"))) {
					ht = ht0;
				} else if ("0".equals(ht1.get("code"))) {
					ht = ht1;
				} else {
					ht.put("code", "-1");
					ht.put("desc", "未知错误1");
				}
			} else {
				Log.i("SDK_LW_CMM", "sim null");
				ht = initSim(mContext, subscriberID, 0);
			}
		} else {
			if (!"".equals(subscriberID_1)) {
				Log.i("SDK_LW_CMM", "null sim");
				ht = initSim(mContext, subscriberID_1, 1);
			} else {
				Log.i("SDK_LW_CMM", "null null");
				ht.put("code", "4");
				ht.put("desc", "无sim卡");
			}
		}
		return ht;
	}

	static protected Hashtable<String, String> initSim(Context mContext, String subscriberID,
			int which) throws IllegalArgumentException, SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		String title = "";
		Hashtable<String, String> ht = new Hashtable<String, String>();

		String prefix = subscriberID.substring(3, 5);

		// init check *************************************
		if ("00".equals(prefix) || "02".equals(prefix) || "07".equals(prefix)) {
			// which is expected to be 0 or 1, matching the two marker files.
			File f = null;
			if (which == 0) {
				f = new File("/data/data/" + GetAppInfo.getPackageName(mContext) + "/cmsc0.si");
			}
			if (which == 1) {
				f = new File("/data/data/" + GetAppInfo.getPackageName(mContext) + "/cmsc1.si");
			}
			// A matching marker succeeds without any network access, and a differing marker means
			// the SIM changed and forces full initialization. A missing marker asks the server
			// first and fully initializes only if it has no record. The marker is written only
			// after a "0" result, so a failure leaves the slot to retry next time.
			if (f.exists()) {
				String imsiMd5 = GetAppInfo.getIMSI(subscriberID);
				String savedImsiMd5 = XZip.fromZIP(mContext, which);
				if (imsiMd5.equals(savedImsiMd5)) {
					Log.i("SDK_LW_CMM", "the same file");
					Log.i("SDK_LW_CMM", title + "init success");
					ht.put("code", "0");
					ht.put("desc", "初始化成功");
				} else {
					Log.i("SDK_LW_CMM", "difference file");
					Log.i("SDK_LW_CMM", title + "sim is changed, initiating");
					// 初始化，if成功，记录imsi
					ht = initByNetMode(mContext, subscriberID, which);
					if ("0".equals(ht.get("code"))) {
						XZip.toZIP(mContext, GetAppInfo.getIMSI(subscriberID), which);
						Log.i("SDK_LW_CMM", title + "init success");
					}
				}

			} else {
				// querySCServer
				String netMode = QCNetMode.WIFIorMOBILE(mContext);
				String url = "http://203.0.113.10:90/wapServer/checksmsinitreturn";
				Hashtable<String, String> ht0 = httpUrlConnection(mContext, netMode, url,
						subscriberID);
				String result0 = ht0.get("code");
				if ("0".equals(result0)) {
					// 成功获取了pid，写入ZIP中
					Log.i("SDK_LW_CMM", title + "server heve pid");
					XZip.toZIP(mContext, GetAppInfo.getIMSI(subscriberID), which);
					// The server's own table is returned, so its desc reaches the caller.
					ht = ht0;
				} else {
					// 失败
					Log.i("SDK_LW_CMM", title + "server heve no pid, initiating");
					// 初始化，if成功，记录imsi
					ht = initByNetMode(mContext, subscriberID, which);
					if ("0".equals(ht.get("code"))) {
						XZip.toZIP(mContext, GetAppInfo.getIMSI(subscriberID), which);
						Log.i("SDK_LW_CMM", title + "init success");
					}
				}

			}
		} else {
			// 非移动sim卡
			ht.put("code", "3");
			ht.put("desc", "非中国移动SIM卡");
		}
		// ***********************************************
		return ht;
	}

	static protected Hashtable<String, String> initByNetMode(Context mContext, String subscriberID,
			int which) throws IllegalArgumentException, SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// 获取网络类型
		String netMode = QCNetMode.WIFIorMOBILE(mContext);

		// CMWAP且由本卡联网时，直接访问初始化url
		// 其他可用网络下，发送MO短信进行初始化，然后轮询请求pid
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// The direct WAP request is used only when simWhichConnected reports this slot as the data
		// SIM; CMWAP on the other slot, or CMNET, WiFi or other, goes through SMS from this slot.
		// Any other netMode, such as no connection, gives code "2".
		if (Constants.CMWAP.equals(netMode)) {
			if (QCNetMode.simWhichConnected(mContext) == which) {
				Log.i("SDK_LW_CMM", "netmode cmwap on_" + which);
				ht = initCMWAP(mContext, netMode, subscriberID);
			} else {
				Log.i("SDK_LW_CMM", "netmode cmwap");
				ht = initSMS(mContext, netMode, subscriberID, which);
			}
		} else if (Constants.CMNET.equals(netMode) || Constants.WIFI.equals(netMode)
				|| Constants.OTHER.equals(netMode)) {
			Log.i("SDK_LW_CMM", "netmode cmnet wifi other");
			ht = initSMS(mContext, netMode, subscriberID, which);
		} else {
			// 联网失败,请检查网络连接
			Log.i("SDK_LW_CMM", "netmode--" + netMode);
			ht.put("code", "2");
			ht.put("desc", "请检查网络连接");
		}
		return ht;
	}

	static protected Hashtable<String, String> initCMWAP(Context mContext, String netMode,
			String subscriberID) {
		// Handled by httpUrlConnectionwap, which routes through the gateway proxy and returns the
		// same code/desc form.
		String url = "http://203.0.113.10:90/wapServer/wapinit2";
		return httpUrlConnectionwap(mContext, netMode, url, subscriberID);
	}

	static protected Hashtable<String, String> initSMS(Context mContext, String netMode,
			String subscriberID, int which) throws NoSuchMethodException {
		// 发送短信
		MSimSmsManager smsManager = MSimSmsManager.getDefault();
		// The message carries GetAppInfo.getIMSI of the ID and is sent on slot which. No sent or
		// delivery intents are passed, so success is learned only by polling.
		String dest = "1065843601";
		String message = "CMO_S=" + GetAppInfo.getIMSI(subscriberID);
		smsManager.sendTextMessage(dest, null, message, null, null, which, 0);
		Log.i("SDK_LW_CMM", "sendSMS sleep");
		try {
			// Gives the SMS 3 seconds before the first poll.
			Thread.sleep(3000L);
		} catch (InterruptedException e1) {
			Log.e("SDK_LW_CMM", e1.getMessage(), e1);
		}

		// 轮询请求pid
		String url1 = "http://203.0.113.10:90/wapServer/checksmsinitreturn";

		// 直到获取pid或者请求满10次为止
		flag = false;
		counter = 0;
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// Polls back to back until the first code "0" or the tenth attempt, then returns the last
		// table. Ten failures therefore return the tenth failure's table, which is empty after a
		// non-200 reply. Each attempt can block up to the 30 s connect and 30 s read timeouts.
		while (!flag) {
			counter++;
			Log.i("SDK_LW_CMM", "initSMS " + counter);
			ht = httpUrlConnection(mContext, netMode, url1, subscriberID);
			String result0 = ht.get("code");
			if ("0".equals(result0)) {
				flag = true;
				break;
			} else {
				if (counter >= 10) {
					flag = true;
					break;
				}
			}
		}

		return ht;
	}

	static protected Hashtable<String, String> httpUrlConnection(Context c, String netMode,
			String address, String subscriberID) {
		// POSTs a fixed XML body with an OEPAUTH Authorization header built from the transformed
		// IMSI, app ID, signature, netMode, package name and SDK version. A 200 reply is parsed
		// into code and desc, any other status returns an empty table, and any exception returns
		// code "-2".
		Hashtable<String, String> ht = new Hashtable<String, String>();
		try {
			Log.i("SDK_LW_CMM", "url------------" + address);
			URL url = new URL(address);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setDoOutput(true);// 使用 URL 连接进行输出
			httpConn.setDoInput(true);// 使用 URL 连接进行输入
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			httpConn.setUseCaches(false);// 忽略缓存
			httpConn.setRequestMethod("POST");// 设置URL请求方法
			// ＝＝＝＝设置http head＝＝＝＝
			httpConn.addRequestProperty("Authorization", "OEPAUTH realm=\"OEP\"" + ",IMSI=\""
					+ GetAppInfo.getIMSI(subscriberID) + "\",appID=\"" + GetAppInfo.getAppid(c)
					+ "\",pubKey=\"" + GetAppInfo.getSign(c) + "\",netMode=\"" + netMode
					+ "\",packageName=\"" + GetAppInfo.getPackageName(c) + "\",version=\""
					+ GetAppInfo.getSDKVersion() + "\"");
			// 设置请求body内
			String body = "<?xml version='1.0' encoding='UTF-8'?><request><request>";
			byte[] requestStringBytes = body.getBytes("UTF-8");
			// The length is taken from the UTF-8 bytes actually written, not from the string
			// length.
			httpConn.setRequestProperty("Content-length", "" + requestStringBytes.length);
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setRequestProperty("Content-Type", "*/*");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Accept-Charset", "UTF-8");
			// 建立输出流，并写入数据
			OutputStream outputStream = httpConn.getOutputStream();
			outputStream.write(requestStringBytes);
			outputStream.flush();
			outputStream.close();
			// 获得响应状态
			int responseCode = httpConn.getResponseCode();
			Log.i("SDK_LW_CMM", "-----" + responseCode);
			if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功,
															// 当正确响应时处理数据
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (; true;) {
					// Reads in 1024-byte chunks until end of stream, collecting everything before
					// decoding as UTF-8.
					int len = httpConn.getInputStream().read(buf, 0, 1024);
					if (len == -1) {
						break;
					}
					baos.write(buf, 0, len);
				}
				buf = null;
				httpConn.disconnect();

				String responseText;

				responseText = new String(baos.toByteArray(), "UTF-8");

				// 使用Pull解析获取code，再获取desc
				java.io.InputStream is = PullXMLTool.byte2InputStream(responseText.getBytes("UTF-8"));
				// A fresh stream is built for each parse pass, since the first pass reads its
				// stream to the end.
				String result = PullXMLTool.pull2Result(is);
				is = PullXMLTool.byte2InputStream(responseText.getBytes("UTF-8"));
				String desc = PullXMLTool.pull2ResultDesc(is);

				// If either parse yields null, Hashtable.put throws NullPointerException, which
				// the catch below turns into code "-2".
				ht.put("code", result);
				ht.put("desc", desc);
				return ht;
			}
			httpConn.disconnect();
		} catch (Exception e) {
			Log.e("SDK_LW_CMM", e.getMessage(), e);
			ht.put("code", "-2");
			ht.put("desc", "connection timeout and so on");
		}
		return ht;
	}

	static protected Hashtable<String, String> httpUrlConnectionwap(Context c, String netMode,
			String address, String subscriberID) {
		// Same request and response handling as httpUrlConnection, except that the connection goes
		// through an HTTP proxy on port 80.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// 经CMWAP网关代理访问
		String wapApn = "10.0.0.172";
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(wapApn, 80));
		try {
			Log.i("SDK_LW_CMM", "url------------" + address);
			URL url = new URL(address);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection(proxy);

			httpConn.setDoOutput(true);// 使用 URL 连接进行输出
			httpConn.setDoInput(true);// 使用 URL 连接进行输入
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			httpConn.setUseCaches(false);// 忽略缓存
			httpConn.setRequestMethod("POST");// 设置URL请求方法

			// ＝＝＝＝设置http head＝＝＝＝
			httpConn.addRequestProperty("Authorization", "OEPAUTH realm=\"OEP\"" + ",IMSI=\""
					+ GetAppInfo.getIMSI(subscriberID) + "\",appID=\"" + GetAppInfo.getAppid(c)
					+ "\",pubKey=\"" + GetAppInfo.getSign(c) + "\",netMode=\"" + netMode
					+ "\",packageName=\"" + GetAppInfo.getPackageName(c) + "\",version=\""
					+ GetAppInfo.getSDKVersion() + "\"");

			// 设置请求body内
			String body = "<?xml version='1.0' encoding='UTF-8'?><request><request>";
			byte[] requestStringBytes = body.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-length", "" + requestStringBytes.length);
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setRequestProperty("Content-Type", "*/*");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Accept-Charset", "UTF-8");

			// 建立输出流，并写入数据
			OutputStream outputStream = httpConn.getOutputStream();

			outputStream.write(requestStringBytes);
			outputStream.flush();
			outputStream.close();
			// 获得响应状态
			int responseCode = httpConn.getResponseCode();
			Log.i("SDK_LW_CMM", "-----" + responseCode);
			if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功,
															// 当正确响应时处理数据
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (; true;) {
					int len = httpConn.getInputStream().read(buf, 0, 1024);
					if (len == -1) {
						break;
					}
					baos.write(buf, 0, len);
				}
				buf = null;
				httpConn.disconnect();

				String responseText;

				responseText = new String(baos.toByteArray(), "UTF-8");

				// 使用Pull解析获取code，再获取desc
				java.io.InputStream is = PullXMLTool.byte2InputStream(responseText.getBytes("UTF-8"));
				String result = PullXMLTool.pull2Result(is);
				is = PullXMLTool.byte2InputStream(responseText.getBytes("UTF-8"));
				String desc = PullXMLTool.pull2ResultDesc(is);
				ht.put("code", result);
				ht.put("desc", desc);
				return ht;
			}
			httpConn.disconnect();
		} catch (Exception e) {
			Log.e("SDK_LW_CMM", e.getMessage(), e);
			ht.put("code", "-2");
			ht.put("desc", "connection timeout and so on");
		}
		return ht;
	}

}
