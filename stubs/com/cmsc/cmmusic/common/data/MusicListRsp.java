// Stand-in for the China Mobile music SDK (CMMusic): one page of song search results.
package com.cmsc.cmmusic.common.data;

import java.util.List;

public class MusicListRsp {
	private final List<MusicInfo> mMusics;

	public MusicListRsp(List<MusicInfo> musics) {
		mMusics = musics;
	}

	public List<MusicInfo> getMusics() {
		return mMusics;
	}
}
