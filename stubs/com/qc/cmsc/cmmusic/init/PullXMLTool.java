// Stand-in for the China Mobile music SDK's (CMMusic) reply parser: pull-parses the init server's
// XML reply for the text of its <code> (result code, "0" = done) and <desc> elements.
package com.qc.cmsc.cmmusic.init;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class PullXMLTool {

	static InputStream byte2InputStream(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	static String pull2Result(InputStream is) throws Exception {
		return pull(is, "code");
	}

	static String pull2ResultDesc(InputStream is) throws Exception {
		return pull(is, "desc");
	}

	/** Text of the first element named tag, null when there is none. */
	private static String pull(InputStream is, String tag) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(is, "UTF-8");
		for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			if (e == XmlPullParser.START_TAG && tag.equals(p.getName())) {
				return p.nextText();
			}
		}
		return null;
	}
}
