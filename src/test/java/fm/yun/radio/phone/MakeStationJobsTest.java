package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import fm.yun.radio.common.MusicPlayServiceBase.PlayState;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.phone.activity.StationCreateActivity;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Making stations from the start against the backend stand-in: by search, from the public tree, from
 * the play screen and a friend's list, and the public tab's banner and category lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeStationJobsTest {
    AppHost host;
    MainActivityPhone main;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        main = host.launchToMain();
    }

    @After
    public void stop() {
        host.close();
    }

    /** The view showing the text (a button or a list row) in the top activity, once it shows. */
    View find(String text) {
        host.until(() -> find(host.top().getWindow().getDecorView(), text) != null);
        return find(host.top().getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    void click(String text) {
        find(text).performClick();
        host.run(200);
    }

    /** Taps the list row showing the text, in whichever list holds it. */
    void tap(String text) {
        View row = find(text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        host.run(200);
    }

    static void touch(View v, float x, float y, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Waits until the play screen is up with the station playing and the song's length shown. */
    MusicPlayActivity playing(String station) {
        MusicPlayActivity play = host.waitFor(MusicPlayActivity.class);
        TextView length = (TextView) play.findViewById(R.id.text_duration);
        host.until(() -> station.equals(MusicUtils.getInstance().getMusicStationName())
                && MusicUtils.getInstance().getPlayState() == PlayState.PLAYING && host.texts().contains(station)
                && !length.getText().toString().equals("00:00"));
        return play;
    }

    /** Logs in test1 through My stations' log-in prompt. */
    void login() {
        main.findViewById(R.id.prompt_login).performClick();
        host.signIn("test1@example.com");
        host.waitFor(MainActivityPhone.class);
        find("我的爵士 电台");
    }

    @Test
    public void searchCreatesAndPlays() {
        click("创建");
        ((EditText) main.findViewById(R.id.edit_enter)).setText("林木");
        host.until(() -> host.texts().contains("歌手电台\n林木"));
        tap("林木");
        playing("林木");
        host.back(); // the new station is in My stations
        find("林木 电台");
    }

    @Test
    public void publicTreeBrowsesAndCreates() {
        click("创建");
        tap("风格"); // level 1 -> 2
        tap("西洋"); // level 2 -> 3
        host.until(() -> host.texts().contains("爵士\n夜晚的爵士乐"));
        host.back(); // level 3 -> 2
        find("华语");
        main.findViewById(R.id.buttonBack).performClick(); // level 2 -> 1
        tap("排行榜");
        find("热歌榜");
        host.back();
        tap("风格");
        tap("华语");
        tap("民谣");
        playing("民谣");
    }

    @Test
    public void fullStationListRefusesCreate() throws Exception {
        Object me = ((Map<?, ?>) field(host.server, "accounts")).get("test1@example.com");
        Method own = BackendServer.class.getDeclaredMethod("own", me.getClass(), String.class, String.class, String.class, long.class);
        own.setAccessible(true);
        for (int i = 0; i < 17; i++) own.invoke(host.server, me, "90" + i, "满" + i, null, 0L); // 19 stations and 红心 fill 20
        login();
        click("创建");
        tap("排行榜");
        tap("新歌榜");
        assertEquals(main.getString(R.string.mystation_is_full), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no "creating" wait
        assertEquals(main, host.top());
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void playScreenCreatesBySinger() {
        click("创建");
        tap("排行榜");
        tap("热歌榜");
        MusicPlayActivity play = playing("热歌榜");
        String singer = ((TextView) play.findViewById(R.id.text_artist)).getText().toString();
        play.findViewById(R.id.button_create_station).performClick();
        play.onContextItemSelected(new RoboMenuItem(102)); // CONTEXT_MENU_CREATE_BY_SINGER
        StationCreateActivity create = host.waitFor(StationCreateActivity.class);
        assertEquals(singer, ((TextView) create.findViewById(R.id.editTextName)).getText().toString());
        create.findViewById(R.id.buttonCreate).performClick();
        assertEquals(play, host.waitFor(MusicPlayActivity.class));
        playing(singer);
    }

    @Test
    public void friendListCreatesAndPlays() {
        login();
        // the main menu: unfold it, then touch its social slot (upper left)
        main.findViewById(R.id.imageCenter).performClick();
        host.run(300);
        View ring = main.findViewById(R.id.rotateCircleSmall);
        float c = ring.getWidth() / 2f, r = ring.getWidth() * 0.35f;
        touch(ring, c - r * 0.707f, c - r * 0.707f, MotionEvent.ACTION_DOWN);
        host.run(300);
        click("好友");
        tap("小二");
        tap("民谣时光"); // a station in the friend's list
        StationCreateActivity create = host.waitFor(StationCreateActivity.class);
        create.findViewById(R.id.buttonCreate).performClick();
        host.rotate(); // the device is turned while the station is made
        playing("民谣时光");
    }

    /** Taps a "public stations" push notification: it brings up the public tab. */
    void publicTab() {
        host.app.startActivity(new Intent(main, MainActivityPhone.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivityPhone.PUSH_TYPE, PushReceiver.PushType.publicSta));
        host.until(() -> host.texts().contains("公共电台"));
    }

    @Test
    public void publicTabBannerAndListsPlay() {
        publicTab();
        TextView title = (TextView) main.findViewById(R.id.textViewStationName);
        host.until(() -> "热歌榜".equals(title.getText().toString()) && find(main.getWindow().getDecorView(), "新歌榜 电台") != null);
        View banner = main.findViewById(R.id.imageSwitcherRecommend);
        touch(banner, 200, 50, MotionEvent.ACTION_DOWN); // a swipe to the left shows the next one
        touch(banner, 150, 50, MotionEvent.ACTION_MOVE);
        touch(banner, 150, 50, MotionEvent.ACTION_UP);
        assertEquals("新歌榜", title.getText().toString());
        publicTab(); // paused and resumed: a tap plays the one the banner shows
        host.settle(); // the notification's intent handled
        String next = title.getText().toString();
        touch(banner, 200, 50, MotionEvent.ACTION_DOWN); // a tap plays it
        touch(banner, 200, 50, MotionEvent.ACTION_UP);
        playing(next);
        host.run(5000); // a play screen open for 5 s sends the main screen back to My stations
        host.back();
        host.waitFor(MainActivityPhone.class);
        publicTab();
        main.findViewById(R.id.buttonMood).performClick();
        tap("开心一下 电台");
        playing("开心一下");
    }
}
