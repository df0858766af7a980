// Stand-in for the China Mobile music SDK's (CMMusic) stored-IMSI reader of this package: reads
// the files that com.qc.cmsc.cmmusic.init.XZip writes ("" when absent, "-1" on a read error).
package com.cmsc.cmmusic.common;

import android.content.Context;

class XZip {

	/** The default (single-SIM) file. */
	static String fromZIP(Context c) {
		return com.qc.cmsc.cmmusic.init.XZip.fromZIP(c, -1);
	}

	/** The file of SIM slot which (0 or 1). */
	static String fromZIP(Context c, int which) {
		return com.qc.cmsc.cmmusic.init.XZip.fromZIP(c, which);
	}
}
