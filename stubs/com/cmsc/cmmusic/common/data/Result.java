// Stand-in for the China Mobile music SDK (CMMusic): the answer of a purchase, a result code
// ("0" = done) and its description.
package com.cmsc.cmmusic.common.data;

public class Result {
	private final String mCode;
	private final String mDesc;

	public Result(String code, String desc) {
		mCode = code;
		mDesc = desc;
	}

	@Override
	public String toString() {
		return "code " + mCode + ", " + mDesc;
	}
}
