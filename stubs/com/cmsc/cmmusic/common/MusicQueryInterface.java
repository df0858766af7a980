// Stand-in for the China Mobile music SDK (CMMusic): its song search. Instead of the carrier's
// catalogue it searches the song list the backend stand-in serves, the class path resource
// /backend/songs.txt (one song a line: songId<TAB>title<TAB>artist<TAB>album...).
package com.cmsc.cmmusic.common;

import android.content.Context;
import android.util.Log;

import com.cmsc.cmmusic.common.data.MusicInfo;
import com.cmsc.cmmusic.common.data.MusicListRsp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MusicQueryInterface {

	/**
	 * Songs whose title or artist contains the URL-encoded key, ignoring case: page pageNum
	 * (from 1) of numPerPage songs. Null when the list can't be read.
	 */
	public static MusicListRsp getMusicsByKey(Context ctx, String key, int pageNum, int numPerPage) {
		List<MusicInfo> musics = new ArrayList<MusicInfo>();
		InputStream is = MusicQueryInterface.class.getResourceAsStream("/backend/songs.txt");
		if (is == null) {
			return null;
		}
		try {
			String k = URLDecoder.decode(key, "UTF-8").toLowerCase();
			int skip = (pageNum - 1) * numPerPage;
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			for (String line; (line = in.readLine()) != null && musics.size() < numPerPage;) {
				String[] f = line.split("\t");
				if (f.length > 2 && (f[1].toLowerCase().contains(k) || f[2].toLowerCase().contains(k))
						&& skip-- <= 0) {
					musics.add(new MusicInfo(f[0], f[1], f[2]));
				}
			}
			in.close();
		} catch (Exception e) {
			Log.e("SDK_COMMON_CMM", e.getMessage(), e);
			return null;
		}
		return new MusicListRsp(musics);
	}
}
