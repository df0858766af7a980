// Stand-in for the China Mobile music SDK's (CMMusic) stored-IMSI files: toZIP keeps the MD5 of a
// SIM's IMSI gzipped in /data/data/<package>/cmsc<which>.si, the file QCInitCmm3 looks for;
// fromZIP reads it back ("" when absent, "-1" on a read error). which -1 is the single-SIM
// default file cmsc.si.
package com.qc.cmsc.cmmusic.init;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class XZip {

	private static File file(Context c, int which) {
		return new File("/data/data/" + GetAppInfo.getPackageName(c) + "/cmsc" + (which < 0 ? "" : which) + ".si");
	}

	public static String fromZIP(Context c, int which) {
		File f = file(c, which);
		if (!f.exists()) {
			return "";
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), "UTF-8"));
			String s = in.readLine();
			in.close();
			return s == null ? "" : s;
		} catch (IOException e) {
			Log.e("SDK_LW_CMM", e.getMessage(), e);
			return "-1";
		}
	}

	static void toZIP(Context c, String md5Imsi, int which) {
		try {
			OutputStream out = new GZIPOutputStream(new FileOutputStream(file(c, which)));
			out.write(md5Imsi.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e("SDK_LW_CMM", e.getMessage(), e);
		}
	}
}
