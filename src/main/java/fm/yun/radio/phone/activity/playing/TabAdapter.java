/*
 * Feeds a two-page ViewPager with TextWebFragment pages of HTML built from one Track: page 0 shows
 * the track's description and page 1 its lyrics. Either page falls back to a fixed HTML page when
 * the track is null or its text is empty. getItem builds a new fragment, and instantiateItem also
 * sets the text on fragments the pager manager hands back, so every page carries text from the
 * current mTrack. getMsg escapes the raw text and turns its line breaks into HTML blocks.
 */
package fm.yun.radio.phone.activity.playing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;

import fm.yun.radio.common.Track;
import fm.yun.radio.phone.R;

public class TabAdapter extends FragmentPagerAdapter {
	/**
	 * none LyringPage
	 */
	final static String sNullLrc = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type='text/css'>div {color:#666;margin-bottom:10px;font-size:14px;text-align:center;font-family:Arial;}h3,h2{margin:0;padding:0;}h2{margin-top:16px;}h3{margin-bottom:16px;} span.fst {font-size:28px;color:#f7d02e;}</style><div style=\"margin-top:10px\">暂时没有此歌曲的歌词</div><div></div>";
	/**
	 * none IntroPage
	 */
	final static String sNullSinger = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type='text/css'>div {color:#666;margin-bottom:10px;font-size:14px;text-align:center;font-family:Arial;}h3,h2{margin:0;padding:0;}h2{margin-top:16px;}h3{margin-bottom:16px;} span.fst {font-size:28px;color:#f7d02e;}</style><div style=\"margin-top:10px\">暂时没有此歌手的介绍</div><div></div>";
	/**
	 * Track whose text the pages show; when null, both pages get the fallback HTML.
	 */
	Track mTrack;
	/**
	 * Gives the fragment manager to the superclass and resolves the string resources that wrap the
	 * description.
	 */
	FragmentActivity mActivity;

	public TabAdapter(FragmentActivity activity, ViewPager v, Track track) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mTrack = track;
	}

	@Override
	public Fragment getItem(int position) {
		// The HTML goes in through a setter rather than the bundle; only the position is put in
		// the arguments, where the fragment reads it to pick its radio button.
		TextWebFragment fragment = new TextWebFragment();
		fragment.setTextData(getMsg(position));
		Bundle bundle = new Bundle();
		bundle.putInt(TextWebFragment.POS, position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may return a fragment it already holds instead of calling getItem, so the
		// text is set again here.
		TextWebFragment f = (TextWebFragment) super.instantiateItem(container, position);
		f.setTextData(getMsg(position));
		return f;
	}

	// pos 0: Desc 1:lrc
	private String getMsg(int pos) {
		// Description example: mDesc "Ab\n\ncd" splits into "A" and "b\n\ncd"; the second part
		// collapses to "b\ncd" and becomes "b</p><p>cd" between web_data2 and web_data3. One pass
		// of the "\n\n" replace turns three newlines into two, not one.
		if (mTrack != null) {
			if (pos == 0  && mTrack.mDesc.length() > 0) {
				String desc1 = TextUtils.htmlEncode(mTrack.mDesc.substring(0, 1));
				String desc2 = TextUtils.htmlEncode(mTrack.mDesc.substring(1)).replace("\n ", "\n").replace("\n\n", "\n").replace("\n",
						"</p><p>");
				return mActivity.getString(R.string.web_data1) + desc1 + mActivity.getString(R.string.web_data2)
						+ desc2 + mActivity.getString(R.string.web_data3);
			} else if (pos == 1 && mTrack.mLrc.length() > 0) {
				// Each lyric line becomes its own centred div, so "a\nb" gives "a</div><div>b"
				// inside the opening and closing div.
				String lrc = TextUtils.htmlEncode(mTrack.mLrc).replace("\n ", "\n").replace("\n\n", "\n").replace("\n", "</div><div>");
				return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type='text/css'>div {color:#666;margin-bottom:10px;font-size:14px;text-align:center;font-family:Arial;}h3,h2{margin:0;padding:0;}h2{margin-top:16px;}h3{margin-bottom:16px;} span.fst {font-size:28px;color:#f7d02e;}</style><div style=\"margin-top:10px\">"
						+ lrc + "</div>";
			}
		}
		// Reached for a null track, empty text, or any position other than 0 or 1.
		return getNullMsg(pos);
	}

	private String getNullMsg(int pos) {
		// Position 0 gets sNullSinger and every other position gets sNullLrc.
		return (0 == pos) ? sNullSinger : sNullLrc;
	}
}
