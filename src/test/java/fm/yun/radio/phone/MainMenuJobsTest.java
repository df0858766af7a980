/*
 * Drives the phone app end to end under Robolectric through an AppHost, covering the splash and
 * first-start help, the rotating main menu, the home wheel, push notifications, share links and
 * the update and use checks. Helpers turn an angle and radius into a touch point on the round
 * menus, find shown views by their text, and post form requests to host.server as a second device
 * would. Each test launches the app and acts through views, notifications or intents. It then lets
 * host.run, host.until or host.settle advance the app before it asserts on the current tab tag,
 * the top activity or the texts shown. setUp builds a fresh host for every test and tearDown
 * closes it.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import fm.yun.radio.common.UserInfo;
import fm.yun.radio.phone.tabitem.FAQActivity;
import fm.yun.radio.phone.tabitem.HomeActivity;
import fm.yun.radio.phone.tabitem.PublicRadioFragment.PublicType;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowView;

/** Issue 17: splash, rotating menu, home wheel, push messages, share links, update check. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * Degrees counted anticlockwise from the right of the ring, as touch converts them: 45 is
     * upper right, 90 straight up and 135 upper left. menu touches at 0.35 of the ring width to
     * reach these slots.
     */
    static final int SETTING = 45, MY = 90, SOCIAL = 135; // angles of the menu slots
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own host, so launches, notifications and server queues from one test
        // are not seen by the next.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The main screen's FragmentTabHost reports its current tag, and the tests compare it with
     * names such as "SettingActivity" to tell which tab is up.
     */
    static String tab(MainActivityPhone main) {
        return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    /**
     * Uses width/2 as the centre on both axes, so the view is taken as square, and sends every
     * given action at the same point. Example: width 400, deg 90, radius 140 gives x = 200 +
     * 140·cos 90° = 200 and y = 200 − 140·sin 90° = 60, straight above the centre; the sine is
     * subtracted because screen y grows downward.
     */
    static void touch(View v, double deg, double radius, int... actions) {
        float c = v.getWidth() / 2f;
        float x = (float) (c + radius * Math.cos(Math.toRadians(deg))), y = (float) (c - radius * Math.sin(Math.toRadians(deg)));
        for (int action : actions) {
            // Each event uses its own uptime for both down time and event time, and is recycled
            // after dispatch because MotionEvent.obtain draws from a pool.
            long t = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Touches a slot of the unfolded rotating menu. */
    void menu(MainActivityPhone main, int deg) {
        View ring = main.findViewById(R.id.rotateCircleSmall);
        // Only an ACTION_DOWN is sent, at 0.35 of the width from the centre, between the centre
        // and the rim.
        touch(ring, deg, ring.getWidth() * 0.35, MotionEvent.ACTION_DOWN);
        // Advances 1000 ms so the caller's tab check runs after the menu has reacted.
        host.run(1000);
    }

    /** Taps the home wheel at an angle (or its centre, radius 0). */
    void wheel(HomeActivity home, double deg, double radius) {
        View wheel = home.findViewById(R.id.rotateCircle);
        // A full down and up pair is sent here, unlike menu; radius 0 puts the point on the
        // centre.
        touch(wheel, deg, wheel.getWidth() * radius, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        host.run(300);
    }

    /**
     * Depth-first search for the first shown TextView whose text contains the given text, so a
     * match is by substring. Returns null when nothing matches, and click uses the result
     * directly, so a missing label throws a NullPointerException there.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return v;
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations and
        // falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    void click(View root, String text) {
        find(root, text).performClick();
        host.run(300);
    }

    void clickRow(ListView list, String text) {
        // Waits first so the adapter has drawn the row before the children are scanned.
        host.until(() -> find(list, text) != null);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // Child indexes count only the drawn rows, so the first visible position is added:
                // child 2 with first visible 5 is adapter position 7. Every matching child is
                // clicked, not just the first.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
            }
        }
        host.run(300);
    }

    /**
     * Unfolds the menu, opens settings and its account entry, and signs test1 in. Back on the main
     * screen it picks the my-stations slot, then clicks the centre image once more.
     */
    void login(MainActivityPhone main) {
        main.findViewById(R.id.imageCenter).performClick();
        menu(main, SETTING);
        main.findViewById(R.id.layout_account).performClick();
        host.signIn("test1@example.com");
        host.waitFor(MainActivityPhone.class);
        menu(main, MY);
        main.findViewById(R.id.imageCenter).performClick();
    }

    /** Another client of the backend (a second device): form POST, reply text. */
    String http(String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server.getPort() + "/radio/?action=" + action).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void splashRefreshesDownloadsAndOpensMainFirstStartShowsHelp() throws Exception {
        // launch returns the first activity, and on a first start that must be the splash.
        assertTrue(host.launch() instanceof UpdateActivityPhone);
        HelpActivity help = host.waitFor(HelpActivity.class); // the first start: help pages over the main screen
        ((ViewPager) help.findViewById(R.id.pager)).setCurrentItem(4);
        host.run(300);
        help.findViewById(R.id.buttonClose).performClick();
        MainActivityPhone main = host.waitFor(MainActivityPhone.class);
        assertEquals("MyRadioActivity", tab(main));
        host.settle();
        // The station tree saved during the splash run is expected to hold three top-level
        // entries.
        assertEquals(3, UserInfo.loadStationTree(host.app).size()); // the station tree came with the splash
        login(main);
        host.until(() -> host.texts().contains("我的爵士"));
        host.back(); // leaves the app; the process ends
        assertTrue(main.isFinishing());
        // With the static session id reset to NO_LOGIN, the next launch starts without the
        // in-memory session, as a new process would.
        PhoneApplication.sSessionId = PhoneApplication.NO_LOGIN;
        // Logs in as another device (hwid=other) and cuts the session id out of the XML reply.
        // Without DOTALL, . stops at line breaks, so the reply must be one line for the result to
        // be just the id.
        String session = http("login", "userid=test1@example.com&password=123456&hwid=other&ver=1.0").replaceAll(".*<sessionid>(.*)</sessionid>.*", "$1");
        http("delstation", "hwid=other&ver=1.0&deviceid=" + session + "&stationid=1001"); // the other device drops a station
        host.launch();
        host.waitFor(MainActivityPhone.class); // no help the second time
        // The second launch must show 热歌榜 and no longer 我的爵士, so the list was reloaded after the
        // other device's delete.
        host.until(() -> host.texts().contains("热歌榜") && !host.texts().contains("我的爵士"));
    }

    /** The splash paused and resumed before its jump (the screen off and on) opens the main screen once. */
    @Test
    public void splashPausedAndResumedOpensMainOnce() {
        Activity splash = host.launch();
        // The pause and resume come after 1000 ms of run time on the splash.
        host.run(1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(splash);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(splash);
        HelpActivity help = host.waitFor(HelpActivity.class); // the first start: help pages over the main screen
        host.run(2000); // past the jump the first resume set
        // Help must still be the top activity 2000 ms later, so only one jump went through after
        // the pause and resume.
        assertEquals(help, host.top());
    }

    @Test
    public void rotatingMenuSwitchesTabsCreateAndBackWalkTheTreeMenuCloses() {
        MainActivityPhone main = host.launchToMain();
        // The assertions treat rotateCircleBg as the unfolded ring and rotateFoldBg as the dimmed
        // backdrop: both show while the menu is open and neither shows after it folds.
        View circle = main.findViewById(R.id.rotateCircleBg), dim = main.findViewById(R.id.rotateFoldBg);
        main.findViewById(R.id.imageCenter).performClick(); // onClickFold
        assertTrue(circle.isShown() && dim.isShown());
        menu(main, SETTING);
        assertEquals("SettingActivity", tab(main));
        menu(main, SOCIAL);
        assertEquals("SocialCommonFragment", tab(main));
        menu(main, MY);
        assertEquals("MyRadioActivity", tab(main));
        touch(dim, 0, 0, MotionEvent.ACTION_DOWN); // a touch on the dimmed screen folds the menu
        assertFalse(circle.isShown() || dim.isShown());

        click(main.getWindow().getDecorView(), "创建"); // onClickEditCreate
        assertEquals("CreateRadioActivity", tab(main));
        // Each clickRow goes one level deeper in the public tree, and the tag moves from
        // CreateRadioActivity to Public2Fragment to Public3Fragment. The three backs walk the same
        // levels in reverse to MyRadioActivity.
        clickRow((ListView) main.findViewById(R.id.listViewPublic), "风格");
        assertEquals("Public2Fragment", tab(main));
        clickRow((ListView) main.findViewById(android.R.id.list), "西洋");
        assertEquals("Public3Fragment", tab(main));
        host.back();
        assertEquals("Public2Fragment", tab(main));
        host.back();
        assertEquals("CreateRadioActivity", tab(main));
        host.back();
        assertEquals("MyRadioActivity", tab(main));

        click(main.getWindow().getDecorView(), "菜单"); // onClickSetting opens the options menu
        // The close entry's title is checked before the entry is clicked, and clicking it must
        // finish the main activity.
        assertEquals("退出", shadowOf(main).getOptionsMenu().findItem(MainActivityPhone.MENU_CLOSE).getTitle().toString());
        shadowOf(main).clickMenuItem(MainActivityPhone.MENU_CLOSE);
        assertTrue(main.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeWheelBringsTheChosenTabOrTheFaq() {
        ShadowView.setUseRealViewAnimations(true); // the wheel moves on View.onAnimationEnd: frames are drawn
        ShadowView.setUseRealDrawTraversals(true);
        // The shadow flags are reset in finally, so a failed assertion still leaves the default
        // view behaviour for later tests.
        try {
            MainActivityPhone main = host.launchToMain();
            click(main.getWindow().getDecorView(), "首页"); // onClickHome
            HomeActivity home = host.waitFor(HomeActivity.class);
            assertTrue(home.findViewById(R.id.textImageMy).isShown());
            // 210 degrees is lower left of the centre. The textImage views show which slot has
            // come to the top before the centre tap chooses it.
            wheel(home, 210, 0.35); // brings the FAQ slot to the top
            assertTrue(home.findViewById(R.id.textImageFaq).isShown());
            wheel(home, 0, 0); // the centre chooses it
            host.waitFor(FAQActivity.class);
            host.back();
            host.waitFor(HomeActivity.class);
            // 150 degrees is upper left, and it brings the setting slot up.
            wheel(home, 150, 0.35); // the setting slot
            assertTrue(home.findViewById(R.id.textImageSetting).isShown());
            wheel(home, 0, 0);
            host.waitFor(MainActivityPhone.class);
            assertEquals("SettingActivity", tab(main));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /**
     * Sets a connected active network of the given type and broadcasts CONNECTIVITY_ACTION. In
     * these tests that is what makes a push show up; settle lets the work it starts finish.
     */
    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted, otherwise only the first notification in the
        // shadow's list.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** The user taps the posted notification. */
    void tap() throws Exception {
        // Waits for a notification, sends its contentIntent as a user's tap would, then runs 500
        // ms for the screen it opens.
        host.until(() -> notification() != null);
        notification().contentIntent.send();
        host.run(500);
    }

    @Test
    public void pushOpensTheTabItNamesOncePerDay() throws Exception {
        MainActivityPhone main = host.launchToMain();
        // Each push is three strings queued on host.server. As the assertions after each tap show,
        // this one opens the public tab on its mood list and the later one opens the social tab.
        host.server.pushes.add(new String[] {"8", "3", "心情电台上新了"});
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("心情电台上新了", notification().extras.getString(Notification.EXTRA_TITLE));
        tap();
        assertEquals("PublicRadioActivity", tab(main)); // moodSta: the public tab on its mood list
        assertEquals(PublicType.moodStation.name(), UserInfo.getPublicFragmentSelect(main));
        host.server.pushes.add(new String[] {"9", "6", "好友动态"});
        network(ConnectivityManager.TYPE_WIFI); // the same day: not asked again
        assertEquals("心情电台上新了", notification().extras.getString(Notification.EXTRA_TITLE));
        // KEY_PUSH_TIME is moved back 26 hours (93,600,000 ms), more than a day, so the next Wi-Fi
        // change asks for pushes again.
        main.getSharedPreferences("user_data", 0).edit() // a day later
                .putLong("KEY_PUSH_TIME", System.currentTimeMillis() - 26 * 3600000L).commit();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("好友动态", notification().extras.getString(Notification.EXTRA_TITLE));
        tap(); // the new push's tab, not the first one's
        assertEquals("SocialCommonFragment", tab(main));
    }

    @Test
    public void pushIsAskedOnlyWhenOnAndOnWifi() throws Exception {
        MainActivityPhone main = host.launchToMain();
        main.findViewById(R.id.imageCenter).performClick();
        menu(main, SETTING);
        // With push turned off, a Wi-Fi change posts nothing. After it is turned back on, a mobile
        // change still posts nothing and only the next Wi-Fi change brings a notification.
        main.findViewById(R.id.checkBoxPush).performClick(); // "close push"
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(null, notification());
        main.findViewById(R.id.checkBoxPush).performClick();
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(null, notification());
        network(ConnectivityManager.TYPE_WIFI);
        tap(); // the last of the server's pushes: the public tab
        assertEquals("PublicRadioActivity", tab(main));
    }

    @Test
    public void pushCreatesTheStationItNames() throws Exception {
        host.server.pushes.add(new String[] {"202", "-1", "开心一下"});
        network(ConnectivityManager.TYPE_WIFI); // the app is not running
        tap();
        // On a fresh start the help pages come first, and back leaves them for the main screen,
        // whose list then gains the named station.
        host.waitFor(HelpActivity.class);
        host.back();
        host.waitFor(MainActivityPhone.class);
        host.until(() -> host.texts().contains("开心一下"));
    }

    @Test
    public void pushOpensTheFaq() throws Exception {
        host.launchToMain();
        host.server.pushes.add(new String[] {"1", "5", "常见问题"});
        network(ConnectivityManager.TYPE_WIFI);
        tap();
        host.waitFor(FAQActivity.class);
    }

    @Test
    public void shareLinkMakesTheStation() {
        // NEW_TASK is needed because the activity is started from the application context, not an
        // activity. As on a fresh start from a push, help shows before the main screen.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://share.example/share/?type=station&sid=5001&stationid=201&sessionid=0"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // a tap on the link in a browser
        host.waitFor(HelpActivity.class);
        host.back();
        host.waitFor(MainActivityPhone.class);
        host.until(() -> host.texts().contains("轻松时刻"));
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A server version of 2.0, set before launch, must bring the update dialog with that
        // version in its title.
        host.server.appVersion = "2.0";
        host.launchToMain();
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing the positive button must close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void disallowedUseShowsAPromptThatClosesTheApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With allowUse false, the app must show a prompt that back cannot dismiss and whose
        // positive button ends the main activity.
        host.server.allowUse = false;
        MainActivityPhone main = host.launchToMain();
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本应用只能在中国境内使用", shadowOf(dialog).getMessage().toString());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing()); // not cancellable
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        // Both states are accepted, since the finish may already have gone through to destroy
        // within the 300 ms run.
        assertTrue(main.isFinishing() || main.isDestroyed());
    }
}
