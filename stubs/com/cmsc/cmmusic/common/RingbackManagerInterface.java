// Stand-in for the China Mobile music SDK (CMMusic): ringback tone (彩铃) purchase. A billing
// stand-in: no ringback is bought, every purchase answers unpaid. Only a test may call
// setPaid(true); no app, start or setting code calls it.
package com.cmsc.cmmusic.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmsc.cmmusic.common.data.Result;

public class RingbackManagerInterface {
	private static boolean sPaid = false;

	/** Test only: lets the purchases that follow answer paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static void buyRingbackByNet(Context ctx, String musicId, boolean flag, CMMusicCallback<Result> cb) {
		answer(cb, sPaid ? new Result("0", "彩铃订购成功 " + musicId) : new Result("1", "未付费，未订购彩铃 " + musicId));
	}

	/** Hands the answer to the callback later on the main thread, as a network answer arrives. */
	static <T> void answer(final CMMusicCallback<T> cb, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				cb.operationResult(result);
			}
		});
	}
}
