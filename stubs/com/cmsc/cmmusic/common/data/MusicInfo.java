// Stand-in for the China Mobile music SDK (CMMusic): one song found by the song search.
package com.cmsc.cmmusic.common.data;

public class MusicInfo {
	private final String mMusicId;
	private final String mSongName;
	private final String mSingerName;

	public MusicInfo(String musicId, String songName, String singerName) {
		mMusicId = musicId;
		mSongName = songName;
		mSingerName = singerName;
	}

	public String getMusicId() {
		return mMusicId;
	}

	public String getSongName() {
		return mSongName;
	}

	public String getSingerName() {
		return mSingerName;
	}
}
