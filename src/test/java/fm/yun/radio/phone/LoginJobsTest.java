/*
 * Drives the account flows end to end through AppHost: each test starts at the launcher, reaches
 * the main screen and opens the login screen from the settings tab's account row, acting on the
 * app's real views by clicks, typed text and touches. Outcomes are read back from the main
 * screen's texts, toasts, dialogs, the play state and the stored user data, with host.until
 * polling while the main looper, clock and background tasks run. Where a test needs the backend to
 * refuse a call, it changes the server's state in place. All helpers use the host and main fields
 * that setUp fills, so they only work once setUp has landed on MainActivityPhone.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.setting.UpdateuserActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 10: log in, register, reset password, social log in, log out, each from the start (the
 * launcher) through the settings tab's account row, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Made anew for each test, so the app's statics and the backend start fresh; close in tearDown
     * lets background tasks finish before the server stops.
     */
    AppHost host;
    MainActivityPhone main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.launchToMain();
        // One second of app time after reaching main lets the start's delayed work run before a
        // test touches the screen.
        host.run(1000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void emailLogin() {
        UserLoginActivity login = openLogin();
        login(login, "test1@example.com", "123456");
        // Waits until the login screen has closed back to main and the account row shows that
        // account's nickname.
        host.until(() -> main == host.top() && "小一".equals(text(R.id.text_account)));
        assertTrue(CommonModule.isLogining());
        // The session held in memory and the one saved in the user data must agree.
        assertEquals(CommonModule.getSessionId(), UserInfo.getSessionId(main));
        String stored = main.getSharedPreferences("user_data", 0).getString("encrypt_name", "");
        // The stored name must exist and must not contain the plain name; UserInfo.getName still
        // gives back the plain one.
        assertFalse(stored.isEmpty() || stored.contains("test1")); // remembered, encrypted
        assertEquals("test1@example.com", UserInfo.getName(main));
        wheel(90); // My stations
        host.until(() -> host.texts().contains("我的爵士") && host.texts().contains("热歌榜"));
    }

    @Test
    public void loginRefusals() {
        UserLoginActivity login = openLogin();
        login(login, "", "123456");
        // The empty name is checked right after login's 200 ms run, with no polling.
        assertEquals(main.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast());
        login(login, "test1@example.com", "654321");
        // The wrong password is only refused once the server answers, so the toast is polled for,
        // and the login screen must still be on top.
        host.until(() -> main.getString(R.string.name_or_code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(login, host.top());
        assertFalse(CommonModule.isLogining());
    }


    @Test
    public void importLocalStationsOnLogin() {
        // A station is created and played while logged out, so the later login has a local station
        // to offer for import.
        click("创建"); // a station made before logging in
        ((EditText) main.findViewById(R.id.edit_enter)).setText("蓝调乐队");
        // CreateRadioFragment starts the search 500 ms after the last key and fills the list when
        // the task returns, so the hit row is polled for.
        host.until(() -> find(main.findViewById(android.R.id.list), "蓝调乐队") != null);
        clickRow("蓝调乐队");
        host.until(() -> host.top() != main && MusicUtils.getInstance().isPlaying());
        host.back();
        login(openLogin(), "test2@example.com", "123456");
        // Logging in with local stations present asks in a dialog whether to import them.
        host.until(() -> dialogTitle().equals(main.getString(R.string.import_local_stations)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> main == host.top() && "小二".equals(text(R.id.text_account)));
        wheel(90);
        host.until(() -> host.texts().contains("民谣时光") && host.texts().contains("蓝调乐队")); // from the server
    }

    /** The server refuses the import (it has lost the session): no success shows and the station made here stays. */
    @Test
    public void importRefusedKeepsLocalStations() {
        playNewStation("蓝调乐队");
        login(openLogin(), "test2@example.com", "123456");
        host.until(() -> dialogTitle().equals(main.getString(R.string.import_local_stations)));
        // Clearing the server's session map while holding its monitor makes the next call with the
        // new session fail.
        synchronized (host.server) {
            ((Map<?, ?>) ReflectionHelpers.getField(host.server, "sessions")).clear();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> main == host.top());
        // settle lets the import task finish and show its answer before the toasts are checked.
        host.settle();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.service_broken)));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.import_local_stations_success)));
        wheel(90);
        host.until(() -> host.texts().contains("蓝调乐队"));
    }

    /** Declining the import drops the stations made here, and with them the one playing. */
    @Test
    public void importDeclinedClearsPlayingStation() {
        playNewStation("蓝调乐队");
        login(openLogin(), "test2@example.com", "123456");
        host.until(() -> dialogTitle().equals(main.getString(R.string.import_local_stations)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.until(() -> main == host.top() && "小二".equals(text(R.id.text_account)));
        host.settle();
        // Declining leaves nothing playing and no last played station id stored.
        assertEquals(MusicPlayServiceBase.PlayState.NONE, MusicUtils.getInstance().getPlayState());
        assertEquals("", UserInfo.getLastPlayStaId(main));
    }

    /** Logged out: makes a station from a singer's name and plays it, then comes back to the main screen. */
    void playNewStation(String name) {
        click("创建");
        ((EditText) main.findViewById(R.id.edit_enter)).setText(name);
        host.until(() -> find(main.findViewById(android.R.id.list), name) != null);
        clickRow(name);
        host.until(() -> host.top() != main && MusicUtils.getInstance().isPlaying());
        host.back();
    }

    @Test
    public void register() {
        openLogin();
        click("注册");
        UserRegisterActivity reg = host.waitFor(UserRegisterActivity.class);
        register(reg, "new1@example.com", "abcdef", "abcdef");
        // For a new registration the account row is expected to show the part of the email before
        // the at sign.
        host.until(() -> main == host.top() && "new1".equals(text(R.id.text_account)));
        assertTrue(CommonModule.isLogining());
        assertEquals("new1@example.com", UserInfo.getName(main));
    }

    @Test
    public void registerRefusals() {
        openLogin();
        click("注册");
        UserRegisterActivity reg = host.waitFor(UserRegisterActivity.class);
        // Each row holds name, password, repeated password and the name of the string resource
        // whose toast must follow.
        String[][] cases = {{"new1", "abcdef", "abcdef", "name_is_not_email"},
                {"new1@example.com", "abcdef", "abcdeg", "code_is_not_equal"},
                {"new1@example.com", "abcde", "abcde", "code_less_than_6"},
                {"new1@example.com", "abcdefghijklmnopqrstu", "abcdefghijklmnopqrstu", "code_more_than_20"},
                {"test1@example.com", "abcdef", "abcdef", "name_is_used"}};
        for (String[] c : cases) {
            register(reg, c[0], c[1], c[2]);
            // The resource name is turned into its id at run time, so the cases can list names
            // only.
            String msg = main.getString(main.getResources().getIdentifier(c[3], "string", main.getPackageName()));
            host.until(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
            // Resetting keeps the next case's poll from matching this case's toast.
            ShadowToast.reset();
        }
        // After every refusal the register screen is still on top and nobody is logged in.
        assertEquals(reg, host.top());
        assertFalse(CommonModule.isLogining());
    }

    @Test
    public void resetPassword() {
        openLogin();
        // The dialog runs twice: a known email gets the success toast, an unknown one the
        // no-account toast.
        for (String[] c : new String[][] {{"test1@example.com", "reset_pass_ok"}, {"nobody@example.com", "reset_pass_no_account"}}) {
            click("忘记密码");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.user_code)).setText(c[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String msg = main.getString(main.getResources().getIdentifier(c[1], "string", main.getPackageName()));
            host.until(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void qqLogin() {
        socialLogin("QQ", "QQ用户");
    }

    @Test
    public void sinaLogin() {
        socialLogin("新浪微博", "微博用户");
    }

    @Test
    public void renrenLogin() {
        socialLogin("人人网", "人人用户");
    }

    /** A first sign-in (status 12) takes the profile from the service into the new account. */
    void socialLogin(String button, String nickname) {
        openLogin();
        click(button);
        // startsWith, since the row may show more after the nickname's prefix.
        host.until(() -> main == host.top() && text(R.id.text_account).startsWith(nickname));
        assertTrue(CommonModule.isLogining());
    }

    @Test
    public void logout() {
        login(openLogin(), "test1@example.com", "123456");
        host.until(() -> main == host.top() && "小一".equals(text(R.id.text_account)));
        // Binding Sina first lets the test check that logout hides its mark.
        main.findViewById(R.id.layout_sina).performClick(); // binds Sina to the account
        host.until(() -> main.findViewById(R.id.text_sina).getVisibility() == View.VISIBLE);
        // A personal station plays, so logout can be seen to stop it.
        play("我的爵士");
        wheel(45);
        main.findViewById(R.id.layout_account).performClick();
        host.waitFor(UpdateuserActivity.class);
        click(main.getString(R.string.login_out));
        host.until(() -> main == host.top());
        assertFalse(CommonModule.isLogining());
        assertEquals(main.getString(R.string.setting_no_login), text(R.id.text_account));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.text_sina).getVisibility());
        assertEquals(MusicPlayServiceBase.PlayState.NONE, MusicUtils.getInstance().getPlayState());
        wheel(90);
        // Logged out, the My stations list has no rows.
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getCount());
        UserLoginActivity login = openLogin(); // the name is shown again
        assertEquals("test1@example.com", ((EditText) login.findViewById(R.id.edit_name)).getText().toString());
    }

    @Test
    public void logoutKeepsPublicStationPlaying() {
        login(openLogin(), "test1@example.com", "123456");
        host.until(() -> main == host.top() && "小一".equals(text(R.id.text_account)));
        // Unlike the personal station, this one must still be the current, playing station after
        // logout.
        play("热歌榜");
        wheel(45);
        main.findViewById(R.id.layout_account).performClick();
        host.waitFor(UpdateuserActivity.class);
        click(main.getString(R.string.login_out));
        host.settle();
        assertEquals("101", MusicUtils.getInstance().getMusicStatioinId());
        assertTrue(MusicUtils.getInstance().isPlaying());
    }

    // ---------------------------------------------------------------- helpers

    /** Plays a station of the My stations list, then comes back from the play screen. */
    void play(String name) {
        wheel(90);
        host.until(() -> host.texts().contains(name));
        clickRow(name);
        host.until(() -> host.top() != main && MusicUtils.getInstance().isPlaying());
        host.back();
        host.until(() -> main == host.top());
    }

    void register(UserRegisterActivity reg, String name, String code, String again) {
        ((EditText) reg.findViewById(R.id.edit_name)).setText(name);
        ((EditText) reg.findViewById(R.id.edit_code)).setText(code);
        ((EditText) reg.findViewById(R.id.edit_code_again)).setText(again);
        reg.findViewById(R.id.button_register).performClick();
        // Each helper runs some app time after its click, so the click's immediate effects are
        // done before the caller checks.
        host.run(200);
    }

    void click(String text) {
        View v = find(host.top().getWindow().getDecorView(), text);
        assertTrue("no " + text + " on " + host.texts(), v != null);
        v.performClick();
        host.run(200);
    }

    void clickRow(String text) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        View row = find(list, text);
        while (row.getParent() != list) row = (View) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        host.run(200);
    }

    static View find(View v, String text) {
        // Hidden views and everything under them are skipped, so text on a screen not shown never
        // matches.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (t.equals(text) || t.startsWith(text + " ")) return v; // a station row reads "name 电台"
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty title while no dialog shows, so a poll comparing titles keeps waiting.
        return d == null || !d.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle());
    }

    /** Unfolds the wheel menu and touches the slot at the given angle (45 settings, 90 my stations). */
    void wheel(int angle) {
        View w = main.findViewById(R.id.rotateCircleSmall);
        float cx = w.getWidth() / 2f, cy = w.getHeight() / 2f;
        // The slot ring's radius is halfway between the wheel's half width and 57 dp in pixels; a
        // 200 px wide wheel at density 1 gives r = (100 + 57) / 2 = 78.5.
        float r = (cx + 57 * w.getResources().getDisplayMetrics().density) / 2;
        // While rotateFoldBg is not visible, the wheel is first touched at its centre to unfold
        // it.
        if (main.findViewById(R.id.rotateFoldBg).getVisibility() != View.VISIBLE) {
            touch(w, cx, cy);
        }
        double a = Math.toRadians(angle);
        // Angles count anticlockwise from the right and screen y grows downwards, hence the minus:
        // 90 lands straight above the centre.
        touch(w, (float) (cx + r * Math.cos(a)), (float) (cy - r * Math.sin(a)));
        host.run(500);
    }

    void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** The settings tab's account row: the login screen when logged out. */
    UserLoginActivity openLogin() {
        wheel(45);
        main.findViewById(R.id.layout_account).performClick();
        return host.waitFor(UserLoginActivity.class);
    }

    void login(UserLoginActivity login, String name, String code) {
        ((EditText) login.findViewById(R.id.edit_name)).setText(name);
        ((EditText) login.findViewById(R.id.edit_code)).setText(code);
        login.findViewById(R.id.button_login).performClick();
        host.run(200);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
