/*
 * Public entry points that use the dual-SIM QCInitCmm3 when both MSim classes load, and otherwise
 * fall back to InitCmm1.
 */
package com.qc.cmsc.cmmusic.init;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class QCInitCmmInterface {

	/**
	 * 初始化SDK环境
	 * 
	 */
	public static Hashtable<String, String> initCmmEnv(Context mContext) {
		// Any exception from QCInitCmm3, not only a missing MSim class, triggers the single-SIM
		// path. If that also throws, code "-1" is returned.
		Hashtable<String, String> h = null;
		try {
			Class.forName("android.telephony.MSimSmsManager");
			Class.forName("android.telephony.MSimTelephonyManager");
			Log.i("SDK_LW_CMM", "init geminiqc 22");
			h = QCInitCmm3.initCmm(mContext);
		} catch (Exception e) {
			Log.i("SDK_LW_CMM", "init 11");
			try {
				h = InitCmm1.initCmm(mContext);
			} catch (Exception e2) {
				Log.i("SDK_LW_CMM", "init 11 exception");
				h = new Hashtable<String, String>();
				h.put("code", "-1");
				h.put("desc", "未知错误1");
			}
		}
		return h;
	}

	// 检查初始化请求
	// 双卡接口不可用时退回单卡实现
	public static boolean initCheck(Context mContext) {
		// Stays false when both the dual-SIM and single-SIM checks throw.
		boolean back = false;
		try {
			Class.forName("android.telephony.MSimSmsManager");
			Class.forName("android.telephony.MSimTelephonyManager");
			Log.i("SDK_LW_CMM", "check geminiqc 22");
			back = QCInitCmm3.initCheck(mContext);
		} catch (Exception e) {
			Log.i("SDK_LW_CMM", "check 11");
			try {
				back = InitCmm1.initCheck(mContext);
			} catch (Exception e2) {
				Log.i("SDK_LW_CMM", "check 11 exception");
			}
		}
		return back;
	}

}
