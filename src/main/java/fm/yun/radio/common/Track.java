/*
 * Serializable value object for one track's metadata and media URLs. Every string field starts
 * empty, not null, and toString joins the id, title, artist, MP3 URL and image URL.
 */
package fm.yun.radio.common;

import java.io.Serializable;

/**
 * 音乐Track信息
 */
public class Track implements Serializable{
	public String mId = "";
	public String mTitle = "";
	public String mArtist = "";
	public String mAlbum = "";
	public String mMp3url = "";
	public String mOggurl = "";
	public String mImgUrl = "";

	public boolean mIsLike = false;
	public String mDesc = "";
	
	public String mLrc = "";
	public String mVisbinUrl = "";
	
	@Override
	public String toString() {
		return "id=" + mId + "title=" + mTitle + "artist=" + mArtist + "mp3url=" + mMp3url + "imgurl=" + mImgUrl;
	}
}
