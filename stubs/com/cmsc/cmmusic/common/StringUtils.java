// Stand-in for the China Mobile music SDK's (CMMusic) StringUtils: subString drops all white
// space, the same as the copy in fm.yun.radio.phone.activity.playing.Yidong.YidongKey.
package com.cmsc.cmmusic.common;

class StringUtils {

	static String subString(String sub) {
		return sub.replaceAll("\\s*|\t|\r|\n", "");
	}
}
