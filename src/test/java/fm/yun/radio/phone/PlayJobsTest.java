/*
 * Robolectric tests that start the app from its launcher, go to the main screen and then to the
 * play screen, and check that what the screen shows follows the playback service's state, read
 * through MusicUtils.getInstance(). setUp builds a fresh AppHost for each test and tearDown closes
 * it. Most tests log in and start a station through the helpers login, play and tap, which find
 * rows in the My stations list by their text. Timing comes from polling conditions with host.until
 * or advancing with host.run, so asserted positions and track changes depend on how much time the
 * test lets pass. Network loss is simulated by clearing the shadow connectivity manager's active
 * network.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase.PlayState;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: the play screen and the playback service behind it, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Replaced before each test and closed after it; every helper reaches the top screen, the app
     * context and the test server through it.
     */
    AppHost host;
    /**
     * The main screen reached at launch; row and tap search the list on it, and row returns null
     * whenever that list is not found.
     */
    MainActivityPhone main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.launchToMain();
    }

    @After
    public void tearDown() {
        // Paired with setUp, so each test starts from its own host rather than one shared across
        // tests.
        host.close();
    }

    // ------------------------------------------------------------------ helpers

    void login(String email) {
        // The wait below needs three things at once: main back on top, the logged-in flag set, and
        // the liked-songs row "红心" listed, which shows the user's own stations have loaded.
        main.findViewById(R.id.prompt_login).performClick();
        host.signIn(email);
        host.until(() -> host.top() == main && CommonModule.isLogining() && row("红心") != null);
        host.run(1000);
    }

    /** The row of the My stations list that shows the name. */
    View row(String name) {
        // Only children currently laid out in the list are searched, so a station scrolled out of
        // view is not found and null comes back. A row matches when its gathered text contains the
        // name plus " 电台"; for example row("红心") looks for "红心 电台".
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name + " 电台")) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps a station in My stations and waits for its first track to play. */
    MusicPlayActivity play(String name) {
        tap(name);
        MusicPlayActivity play = host.waitFor(MusicPlayActivity.class);
        // The play screen can be on top before the track has started, so play also waits for the
        // service to report playing.
        waitPlaying();
        return play;
    }

    void tap(String name) {
        ListView list = main.findViewById(android.R.id.list);
        View row = row(name);
        // getPositionForView turns the row back into its adapter position, and performItemClick
        // passes that position and its item id to the list's item click listener.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** Waits until the play screen shows a track playing (not preparing any more). */
    void waitPlaying() {
        // The short run first lets a command just issued take hold; otherwise, after a next click,
        // the old track still reading PLAYING could satisfy the condition at once.
        host.run(200);
        // Both must hold: the service state alone can read PLAYING while the screen still shows
        // its preparing indicator, progress_img.
        host.until(() -> state() == PlayState.PLAYING && host.top().findViewById(R.id.progress_img).getVisibility() != View.VISIBLE);
    }

    /** The served cover (320 px square) is on the switcher. */
    static boolean cover(Activity play) {
        // A child counts only if its drawable is a BitmapDrawable exactly 320 pixels wide; a
        // drawable of another class, or a bitmap of another width, counts as not yet loaded.
        ViewGroup sw = play.findViewById(R.id.image_switcher);
        for (int i = 0; i < sw.getChildCount(); i++) { // either view: the host's ViewAnimator keeps its own index
            Drawable d = ((ImageView) sw.getChildAt(i)).getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 320) return true;
        }
        return false;
    }

    static PlayState state() {
        // Read from the shared MusicUtils singleton, not from any view, so assertions on it check
        // the service side.
        return MusicUtils.getInstance().getPlayState();
    }

    String text(int id) {
        // Always reads from the current top screen; it throws NullPointerException if that screen
        // has no view with this id, and ClassCastException if the view is not a TextView.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Clicks the shown view with this text on the top screen. */
    void click(String label) {
        // Searches the top screen's whole decor view and fails with the host's visible texts in
        // the message when nothing matches; the 200 ms run afterwards gives the click's effects
        // time to post before the caller asserts.
        View v = find(host.top().getWindow().getDecorView(), label);
        assertNotNull("no " + label + " in " + host.texts(), v);
        v.performClick();
        host.run(200);
    }

    static View find(View v, String label) {
        // Depth-first in child order, returning the first match. A view that is not VISIBLE cuts
        // off its whole subtree, so hidden or GONE labels are never clicked. The whole text must
        // match exactly: "进度" does not match a longer label that begins with it.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    static String texts(View v) {
        // Joins the text of every TextView in the subtree, one per line, in depth-first order.
        // Unlike find, it does not skip invisible views, so hidden text also counts when row tests
        // a row.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification the shadow manager holds, or null when it holds none;
        // closeFromMenu and sleepTimer expect null once the app is closed.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    void offline() {
        // The app's connectivity checks then see no network, while the test server keeps answering
        // unless it is stopped, as likedSongsPlayOffline also does.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    String playing() {
        // Title of the service's current track, compared with the screen's title to show the two
        // agree.
        return MusicUtils.getInstance().getMusicInfo().mTitle;
    }

    // ------------------------------------------------------------------ jobs

    /** Open the play screen: "playing" with nothing on, a station row, "playing" again, the notification. */
    @Test
    public void openPlayScreen() {
        // Before login nothing has been played, so the playing entry may only toast the empty-list
        // message and leave main on top.
        click("播放中");
        assertEquals(main.getString(R.string.station_list_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(main, host.top());

        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        assertEquals("正在收听：我的爵士", text(R.id.text_top_title));
        assertEquals("夜色爵士", text(R.id.text_title));
        host.back();
        assertEquals(main, host.top());
        // Reopening through the playing entry must show the same title as before going back.
        click("播放中");
        assertTrue(host.top() instanceof MusicPlayActivity);
        assertEquals("夜色爵士", text(R.id.text_title));
        host.back();

        // The notification stays up after the play screen is left; its title repeats the screen's
        // top title, and its text joins track and artist with " - ".
        Notification n = notification();
        assertEquals("正在收听：我的爵士", shadowOf(n).getContentTitle().toString());
        assertEquals("夜色爵士 - 蓝调乐队", shadowOf(n).getContentText().toString());
        // send throws a checked exception, wrapped here so the test fails with its cause; firing
        // the content intent must bring the play screen back on top.
        try {
            n.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.waitFor(MusicPlayActivity.class);
        assertEquals("夜色爵士", text(R.id.text_title));
    }

    /** Play/pause, next and singer-only: the screen follows the service. */
    @Test
    public void playPauseNextSinger() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        // 2100 ms puts playback just past two seconds, so the position must read 00:02, against a
        // served track length of 00:10.
        host.run(2100);
        assertEquals("夜色爵士\n蓝调乐队\n午夜唱片", text(R.id.text_title) + "\n" + text(R.id.text_artist) + "\n" + text(R.id.text_album));
        assertEquals("00:10", text(R.id.text_duration));
        assertEquals("00:02", text(R.id.text_current_pos));
        host.until(() -> cover(play)); // downloaded in the background
        CompoundButton playButton = play.findViewById(R.id.button_play);
        assertTrue(playButton.isChecked());

        // Pausing must freeze the position: the value read after the pause is compared with the
        // one read 2000 ms later.
        playButton.performClick();
        host.run(1000);
        assertEquals(PlayState.PAUSE, state());
        assertFalse(playButton.isChecked());
        String pos = text(R.id.text_current_pos);
        host.run(2000);
        assertEquals(pos, text(R.id.text_current_pos));
        playButton.performClick();
        host.run(1000);
        assertEquals(PlayState.PLAYING, state());
        assertTrue(playButton.isChecked());

        play.findViewById(R.id.button_next).performClick();
        waitPlaying();
        String second = text(R.id.text_title);
        assertNotEquals("夜色爵士", second);
        assertEquals(playing(), second);
        // 10500 ms covers the whole 10-second track with half a second to spare, so only the
        // service advancing by itself can change the title.
        host.run(10500); // the track ends and the next one starts by itself
        waitPlaying();
        assertNotEquals(second, text(R.id.text_title));
        assertEquals(playing(), text(R.id.text_title));

        // For this private station the singer-only toggle starts enabled but off. Once it is on,
        // the artist must stay at the asserted value across two skips, and a second click turns it
        // off again.
        CompoundButton singer = play.findViewById(R.id.button_switch);
        assertTrue(singer.isEnabled());
        assertFalse(singer.isChecked());
        singer.performClick();
        waitPlaying();
        assertTrue(singer.isChecked());
        for (int i = 0; i < 2; i++) {
            assertEquals("蓝调乐队", text(R.id.text_artist));
            play.findViewById(R.id.button_next).performClick();
            waitPlaying();
        }
        singer.performClick();
        waitPlaying();
        assertFalse(singer.isChecked());
    }

    /** Like, unlike, dislike: recorded, sent as the play log, shown in the station's liked list. */
    @Test
    public void likeAndDislike() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        // The first track arrives liked, and the next one arrives unliked; three clicks then go
        // like, unlike, like, so that track ends up liked.
        CompoundButton good = play.findViewById(R.id.button_good);
        assertTrue(good.isChecked()); // the server's list marks it liked
        play.findViewById(R.id.button_next).performClick();
        waitPlaying();
        String liked = playing();
        assertFalse(good.isChecked());
        good.performClick();
        host.run(500);
        assertTrue(good.isChecked());
        good.performClick();
        host.run(500);
        assertFalse(good.isChecked());
        good.performClick();
        host.run(500);
        assertTrue(good.isChecked());

        // The title is read after the first bad click has already moved on, so disliked names the
        // track that the second bad click acts on.
        play.findViewById(R.id.button_bad).performClick();
        waitPlaying();
        String disliked = text(R.id.text_title);
        play.findViewById(R.id.button_bad).performClick();
        waitPlaying();
        assertNotEquals(disliked, text(R.id.text_title));
        host.run(1000);

        host.back();
        // The station's detail screen lists its liked songs; the wait needs both the liked and the
        // disliked titles to be shown.
        row("我的爵士").findViewById(R.id.imageButtonDetail).performClick();
        StationModifyActivity modify = host.waitFor(StationModifyActivity.class);
        modify.findViewById(R.id.buttonLike).performClick();
        host.until(() -> host.texts().contains(liked) && host.texts().contains(disliked));
        String shown = host.texts();
        // In the gathered text, which follows depth-first view order, the first track and the
        // track liked here must both come before the disliked one.
        assertTrue(shown, shown.indexOf("夜色爵士") < shown.indexOf(disliked) && shown.indexOf(liked) < shown.indexOf(disliked));
    }

    /** Volume, the description and lyrics pages, the history strip with its pop-up, the spectrum. */
    @Test
    public void volumePagesHistorySpectrum() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        host.run(1000);

        // Opening the sound panel swaps it in for the progress panel; setting the seek bar to 3
        // must set the music stream's volume to 3.
        play.findViewById(R.id.imageBtnSound).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.layoutSound).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.layoutPlayingProgress).getVisibility());
        ((SeekBar) play.findViewById(R.id.seekbarSound)).setProgress(3);
        assertEquals(3, ((AudioManager) play.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // The control labelled "进度" brings the progress panel back.
        click("进度");
        assertEquals(View.VISIBLE, play.findViewById(R.id.layoutPlayingProgress).getVisibility());

        // The description and lyrics pages share one pager under web_desc. Its animation is null
        // once a slide in or out has finished, and each wait below relies on that.
        View pages = play.findViewById(R.id.web_desc);
        play.findViewById(R.id.button_lrc).performClick();
        host.until(() -> pages.getAnimation() == null); // it slides in
        assertEquals(View.VISIBLE, pages.getVisibility());
        WebView desc = web(pages, 0);
        assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("风格："));
        // The description page must carry a style line, and the lyrics page must show the title
        // and artist in adjacent div elements.
        assertTrue(shadowOf(web(pages, 1)).getLastLoadDataWithBaseURL().data.contains("夜色爵士</div><div>蓝调乐队"));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the description page.
        desc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        desc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        host.until(() -> pages.getAnimation() == null); // a tap folds it
        assertEquals(View.INVISIBLE, pages.getVisibility());
        play.findViewById(R.id.button_lrc).performClick();
        host.until(() -> pages.getAnimation() == null);
        host.back(); // so does back
        host.until(() -> pages.getAnimation() == null);
        assertEquals(View.INVISIBLE, pages.getVisibility());
        assertEquals(play, host.top());

        ViewGroup history = play.findViewById(R.id.layout_history);
        assertEquals(4, history.getChildCount()); // the playing track and the three after it
        // The second child is the first upcoming track. Clicking it opens a detail dialog whose
        // song name must be non-empty and differ from the one playing, and clicking the dialog's
        // layout must dismiss it.
        history.getChildAt(1).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        String next = ((TextView) detail.findViewById(R.id.textViewSong)).getText().toString();
        assertFalse(next.isEmpty());
        assertNotEquals("夜色爵士", next);
        detail.findViewById(R.id.layout).performClick();
        assertFalse(detail.isShowing());
        // After the back-arrow button and one second, the history strip must be scrolled back to
        // offset 0.
        play.findViewById(R.id.imageBtnBack).performClick();
        host.run(1000);
        assertEquals(0, ((HorizontalScrollView) play.findViewById(R.id.horizontalScrollViewHistory)).getScrollX());

        host.until(() -> MusicUtils.getInstance().getRadioVisbin() != null); // the spectrum file, downloaded in the background
        ViewGroup bars = play.findViewById(R.id.song_vis_container);
        Set<Integer> levels = new HashSet<>();
        // Ten samples, 100 ms apart, over the 20 bars; the set collects the resource id each bar's
        // background was made from, and more than three distinct ids show the bars change level
        // while the track plays.
        for (int i = 0; i < 10; i++) {
            host.run(100);
            for (int b = 0; b < bars.getChildCount(); b++) {
                levels.add(shadowOf(bars.getChildAt(b).getBackground()).getCreatedFromResId());
            }
        }
        assertEquals(20, bars.getChildCount());
        assertTrue(levels.toString(), levels.size() > 3);
    }

    /** The right-hand column shows whole, drawn over the song info it runs into on a small screen. */
    @Test
    public void columnShowsWhole() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        // Each of the five column buttons must be fully on screen: its global visible rectangle
        // must exist and match the button's full width and height, so no parent clips it.
        for (int id : new int[] {R.id.button_switch, R.id.button_lrc, R.id.button_create_station, R.id.button_transmit, R.id.button_yidong}) {
            View b = play.findViewById(id);
            Rect r = new Rect();
            assertTrue(b.getGlobalVisibleRect(r) && r.width() == b.getWidth() && r.height() == b.getHeight());
        }
        View column = (View) play.findViewById(R.id.button_lrc).getParent();
        ViewGroup area = (ViewGroup) column.getParent();
        Rect c = new Rect(), later = new Rect();
        column.getHitRect(c);
        // Later siblings in the same parent are drawn over the column, so none that is shown may
        // overlap the column's hit rectangle, or it could cover a button.
        for (int i = area.indexOfChild(column) + 1; i < area.getChildCount(); i++) { // drawn after it
            area.getChildAt(i).getHitRect(later);
            assertFalse(area.getChildAt(i).isShown() && Rect.intersects(c, later));
        }
    }

    static WebView web(View pager, int page) {
        // A page is identified by which radio button inside it is checked, radio0 for the
        // description and radio1 for the lyrics, not by child index; the WebView is the page's
        // first child, and no match throws an AssertionError naming the page.
        for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
            ViewGroup p = (ViewGroup) ((ViewGroup) pager).getChildAt(i);
            if (((CompoundButton) p.findViewById(page == 0 ? R.id.radio0 : R.id.radio1)).isChecked()) {
                return (WebView) p.getChildAt(0);
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** Close from the play screen's menu: both screens finish and the music stops. */
    @Test
    public void closeFromMenu() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        // The on-screen menu control is clicked first, then the close item is chosen through the
        // shadow; afterwards no screen may be on top, both activities must be destroyed and the
        // notification must be gone.
        click("菜单");
        shadowOf(play).clickMenuItem(MusicPlayActivity.MENU_CLOSE);
        host.run(500);
        assertNull(host.top());
        assertTrue(play.isDestroyed() && main.isDestroyed());
        assertNull(notification());
    }

    /** At start a logged-in user's last station plays again. */
    @Test
    public void lastStationResumes() {
        // A station is played and the app is then closed from the menu. A fresh launch must toast
        // that station's name through play_last_station and open the play screen with no tap.
        login("test1@example.com");
        MusicPlayActivity play = play("热歌榜");
        click("菜单");
        shadowOf(play).clickMenuItem(MusicPlayActivity.MENU_CLOSE);
        host.run(500);
        assertNull(host.top());

        host.launch();
        host.until(() -> main.getString(R.string.play_last_station, "热歌榜").equals(ShadowToast.getTextOfLatestToast()));
        play = host.waitFor(MusicPlayActivity.class);
        waitPlaying();
        assertEquals("正在收听：热歌榜", text(R.id.text_top_title));
        // a public station: no singer-only list, no like or dislike
        assertFalse(play.findViewById(R.id.button_switch).isEnabled());
        assertFalse(play.findViewById(R.id.button_good).isEnabled() || play.findViewById(R.id.button_bad).isEnabled());
    }

    /** Liked songs are cached by the cache setting; the liked station then plays them offline. */
    @Test
    public void likedSongsPlayOffline() throws Exception {
        login("test1@example.com"); // default setting: Wi-Fi only; the host's network is mobile
        // The key given to getCachePath is the test server's address for one served track file, so
        // it depends on the port the server got.
        String song = "http://127.0.0.1:" + host.server.getPort() + "/files/a5001.wav";
        DownloadSong cache = DownloadSong.getInstance(host.app);
        // Under the default setting the host's mobile network must not cache the song; settling
        // first means nothing the login started is still on its way.
        host.settle();
        assertNull(cache.getCachePath(song, DownloadSong.SongContentType.Song));

        main.setFragment("SettingActivity"); // as the menu wheel does
        host.run(500);
        ((Spinner) main.findViewById(R.id.checkBoxCacheSong)).setSelection(1); // any network
        // Setting 1 allows any network: both the cached song and the StationBig image for t5001
        // under the app's external files directory must appear.
        host.until(() -> cache.getCachePath(song, DownloadSong.SongContentType.Song) != null);
        host.until(() -> new java.io.File(host.app.getExternalFilesDir(null), "StationBig/t5001").exists());

        // With both the network and the server gone, the liked station can only play from the
        // cache: the first track, and its position after 2000 ms.
        offline();
        host.server.stop();
        main.setFragment("MyRadioActivity");
        host.run(500);
        MusicPlayActivity play = play("红心");
        assertEquals("夜色爵士", text(R.id.text_title));
        host.run(2000);
        assertEquals("00:02", text(R.id.text_current_pos));
        // Cleared so that any toast raised by the skip, such as the no-network message in
        // controlsNeedNetwork, would show up.
        ShadowToast.reset();
        play.findViewById(R.id.button_next).performClick(); // the liked station skips offline too
        waitPlaying();
        assertNull(ShadowToast.getTextOfLatestToast());

        host.back();
        main.setFragment("SettingActivity");
        host.run(500);
        ((Spinner) main.findViewById(R.id.checkBoxCacheSong)).setSelection(2); // no cache
        host.run(500);
        // Setting 2 must drop the file already cached, not only stop new downloads.
        assertNull(cache.getCachePath(song, DownloadSong.SongContentType.Song));
    }

    /** The sleep timer closes the app and stops the music; "no timer" takes a set one back. */
    @Test
    public void sleepTimer() {
        login("test1@example.com");
        play("我的爵士");
        host.back();
        main.setFragment("SettingActivity");
        host.run(500);
        Spinner timer = main.findViewById(R.id.spinner_timeroff);
        // Choosing no timer right after the 10-minute one must cancel it: 11 minutes later, main
        // is still on top.
        timer.setSelection(1); // in 10 minutes
        host.run(200);
        timer.setSelection(0); // no timer
        host.run(200);
        // idleFor moves the main looper's clock forward, so main-thread messages delayed into that
        // span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        host.run(200);
        assertEquals(main, host.top());

        // Set again, the timer must not fire at 9 minutes; 2 minutes later, past 10, no screen is
        // left and the notification is gone.
        timer.setSelection(1);
        host.run(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        host.run(200);
        assertEquals(main, host.top());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        host.run(200);
        assertNull(host.top());
        assertNull(notification());
    }

    /** A start takes back a timer set before the app was closed, as its setting then shows none. */
    @Test
    public void sleepTimerCancelledAtStart() {
        // The timer is set without logging in, then the app is closed from the main menu; after
        // relaunch, 11 minutes pass and the new main screen must still be on top.
        main.setFragment("SettingActivity");
        host.run(500);
        ((Spinner) main.findViewById(R.id.spinner_timeroff)).setSelection(1); // in 10 minutes
        host.run(200);
        shadowOf(main).clickMenuItem(MainActivityPhone.MENU_CLOSE);
        host.run(500);
        host.launch();
        MainActivityPhone again = host.waitFor(MainActivityPhone.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        host.run(200);
        assertEquals(again, host.top());
    }

    // ------------------------------------------------------------------ rules

    /** Without a network the controls refuse: no skip, the like is taken back. */
    @Test
    public void controlsNeedNetwork() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        // One skip is made while still online, so the test continues from a second track. Offline,
        // a skip must only toast no_net_connect and keep the title, and a like click must be
        // unchecked again by the time it returns.
        play.findViewById(R.id.button_next).performClick();
        waitPlaying();
        offline();
        String title = text(R.id.text_title);
        play.findViewById(R.id.button_next).performClick();
        host.run(500);
        assertEquals(main.getString(R.string.no_net_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(title, text(R.id.text_title));
        CompoundButton good = play.findViewById(R.id.button_good);
        good.performClick();
        assertFalse(good.isChecked());
    }

    /** A skip made while an upload is on its way stays recorded for a later upload. */
    @Test
    public void skipDuringUploadIsKept() {
        login("test1@example.com");
        MusicPlayActivity play = play("我的爵士");
        host.settle(); // no other request on its way
        synchronized (host.server) { // the server takes in the un-like's upload and answers once this ends
            // The first track arrives liked (see likeAndDislike), so this click is an un-like
            // whose upload the held server stalls.
            play.findViewById(R.id.button_good).performClick();
            // Scans every live thread for one BLOCKED with BackendServer.handle on its stack,
            // which shows the upload has reached the server and is waiting at the lock.
            host.until(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(e.getValue()).contains("BackendServer.handle")));
            play.findViewById(R.id.button_next).performClick(); // a skip is not uploaded at once
        }
        waitPlaying();
        play.findViewById(R.id.button_play).performClick(); // paused: no track ends and uploads
        host.settle();
        // Exactly one skip row must remain in the user-action table: the skip made while the
        // upload was held must not be removed when that upload finishes.
        Cursor skips = host.app.getContentResolver().query(RadioDataBase.UserActionColumns.CONTENT_URI, null,
                "Action=?", new String[] {String.valueOf(CommonModule.Action.MUSIC_JUMP)}, null);
        assertEquals(1, skips.getCount());
        skips.close();
    }

    /** A station that cannot be had: a message; the station on before goes on, or with none the screen closes. */
    @Test
    public void stationThatFails() {
        login("test2@example.com"); // has no liked songs
        ShadowToast.reset();
        // With nothing playing, the failing liked station must toast network_result_error, return
        // to main and leave the service in NONE.
        tap("红心");
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        host.until(() -> host.top() == main);
        assertEquals(main.getString(R.string.network_result_error), ShadowToast.getTextOfLatestToast());
        assertEquals(PlayState.NONE, state());

        // With another station already playing, the same failure still toasts, but that station
        // goes on playing on the play screen.
        play("民谣时光");
        host.back();
        ShadowToast.reset();
        tap("红心");
        host.waitFor(MusicPlayActivity.class);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.network_result_error), ShadowToast.getTextOfLatestToast());
        waitPlaying();
        assertEquals("正在收听：民谣时光", text(R.id.text_top_title));
    }
}
