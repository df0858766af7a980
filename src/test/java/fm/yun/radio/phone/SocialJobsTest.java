/*
 * Drives the social tab end to end under Robolectric: each test gets a fresh AppHost that is
 * launched to the main screen and closed afterwards. Helpers reach the tab through the rotating
 * menu and log in from the header prompt. Pages are found by tag in the social fragment's child
 * fragment manager, and most lookups poll through host.until until the fragment is resumed or the
 * text appears. Views are matched by the text they show, and list rows by the joined text of their
 * TextView descendants. Touches are built as raw MotionEvents so the views' own touch handling
 * runs.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import fm.yun.radio.phone.activity.StationCreateActivity;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;
import fm.yun.radio.phone.setting.UpdateuserActivity;
import fm.yun.radio.phone.tabitem.SocialFragment;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The social tab's jobs (issue 13), each from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Recreated before every test and closed after it, so no test sees another's activities, login
     * or server state.
     */
    AppHost host;
    MainActivityPhone main;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        main = host.launchToMain();
    }

    @After
    public void stop() {
        // Closing in @After also runs when a test fails, so a broken test does not leave the app
        // running for the next one.
        host.close();
    }

    SocialFragment social() {
        // findFragmentByTag returns null until the tab has been created, which is why callers
        // check for null before isResumed.
        return (SocialFragment) main.getSupportFragmentManager().findFragmentByTag(SocialFragment.TAG);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T page(String tag) {
        // The cast is unchecked: T is whatever the caller assigns to, and a page of another type
        // only fails with ClassCastException at that assignment.
        return (T) social().getChildFragmentManager().findFragmentByTag(tag);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0, so each event stands alone
        // rather than continuing an earlier gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        // A tap is a down followed at once by an up at the same point, with no move in between, so
        // the view sees a click rather than a drag.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Unfolds the rotating menu, taps a slot (0 setting, upper right; 1 my, top; 2 social), folds it. */
    void menu(int slot, String tab) {
        View menu = main.findViewById(R.id.rotateCircleSmall);
        // Slot positions lie on a circle centred in the square menu view, at 0.38 of its width
        // from the centre.
        float c = menu.getWidth() / 2f, r = menu.getWidth() * 0.38f;
        // The angle is 45° plus 45° per slot: 45° for slot 0, 90° for slot 1 and 135° for slot 2.
        // For example, with a 400-pixel menu and slot 2, c is 200 and r is 152, which puts the tap
        // near (92.5, 92.5).
        double a = Math.toRadians(45 + 45 * slot);
        main.findViewById(R.id.imageCenter).performClick();
        // Gives the unfold animation time to finish before the tap lands on the ring.
        host.run(300);
        // Screen y grows downward, so the sine is subtracted to place slots above the centre.
        tap(menu, c + (float) (r * Math.cos(a)), c - (float) (r * Math.sin(a)));
        host.until(() -> tab.equals(((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag()));
        host.run(1500); // the ring turns to the slot before it takes another tap
        // Folds the menu again, so the next call starts from the same folded state.
        main.findViewById(R.id.imageCenter).performClick();
        host.run(300);
    }

    void menuSocial() {
        menu(2, SocialFragment.TAG);
        // Waiting for the resumed state makes sure social().getView() is not null for the caller.
        host.until(() -> social() != null && social().isResumed());
    }

    /** The social tab, logged in as the given account from the header's prompt (null: logged out). */
    View social(String email) {
        menuSocial();
        View v = social().getView();
        // With a null email the tab is returned logged out, which header() relies on.
        if (email != null) {
            v.findViewById(R.id.layout_login_prompt).performClick();
            login(email);
        }
        return v;
    }

    void login(String email) {
        host.signIn(email);
        // Sign-in ends back on the main activity; waiting for it keeps later lookups on main's
        // views.
        host.waitFor(MainActivityPhone.class);
    }

    ListView list(String tag) {
        // Polls until the child page exists and is resumed; the cast then fails fast if that page
        // is not a ListFragment.
        host.until(() -> page(tag) != null && page(tag).isResumed());
        return ((ListFragment) page(tag)).getListView();
    }

    /** Clicks the shown view of the top screen with this text (a button without an id). */
    void click(String s) {
        // Only the top activity's window is searched, and the first match in depth-first order
        // wins.
        View v = find(host.top().getWindow().getDecorView(), s);
        assertTrue("no " + s + " on screen", v != null);
        v.performClick();
    }

    static View find(View v, String s) {
        // Hidden views are pruned together with their subtrees, so an invisible button with the
        // same text never matches.
        if (!v.isShown()) return null;
        // The whole text must be equal, not just contain s.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        // The loop condition also tests for ViewGroup, so a leaf view runs zero iterations and the
        // method returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or the latest one is no longer showing, so polling
        // callers wait for a dialog that is up.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
    }

    static boolean badge(MainActivityPhone main) {
        ImageView social = main.findViewById(R.id.btn2);
        // The badge counts as lit only when btn2's drawable was created from
        // rotate_btn_social_true.
        return shadowOf(social.getDrawable()).getCreatedFromResId() == R.drawable.rotate_btn_social_true;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void shows(String s) {
        host.until(() -> host.texts().contains(s));
    }

    /** A pull down on a pull-to-refresh list, as a finger does. */
    static void pull(View v) {
        // The drag runs down the middle of the view, starting 5 pixels from its top.
        int x = v.getWidth() / 2;
        touch(v, MotionEvent.ACTION_DOWN, x, 5);
        // Moves from y 5 to 1205 in 20-pixel steps, which is 61 move events over 1200 pixels, so
        // the pull passes through the intermediate positions instead of jumping.
        for (int y = 5; y <= 1205; y += 20) touch(v, MotionEvent.ACTION_MOVE, x, y); // past the header in steps
        touch(v, MotionEvent.ACTION_UP, x, 1205);
    }

    /** Taps the row of a list showing the given text. */
    void tapRow(ListView list, String s) {
        View r = rowOf(list, s);
        int p = list.getPositionForView(r);
        // Going through performItemClick with the adapter position and id calls the list's
        // item-click listener the same way a real tap would.
        list.performItemClick(r, p, list.getItemIdAtPosition(p));
    }

    View rowOf(ListView list, String s) {
        // Polls until a row matches, then looks it up again, because the list's children can be
        // rebuilt between calls.
        host.until(() -> row(list, s) >= 0);
        return list.getChildAt(row(list, s));
    }

    static int row(ListView list, String s) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Returns the child index among visible rows, not the adapter position. Children that
            // are not ViewGroups are skipped, so a row that is a single TextView never matches.
            if (r instanceof ViewGroup && rowText(r).contains(s)) return i;
        }
        return -1;
    }

    static String rowText(View v) {
        // Each TextView's text ends with a newline. For example, a row showing 小二 and 民谣时光 yields
        // "小二\n民谣时光\n", so a search string without a newline cannot match across two views.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(rowText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The station create screen shows the tapped station; creating it opens the play screen. */
    void makes(String name) {
        StationCreateActivity create = host.waitFor(StationCreateActivity.class);
        // The name field of the create screen must already hold the tapped station's name.
        assertEquals(name, text(create.getWindow().getDecorView(), R.id.editTextName));
        create.findViewById(R.id.buttonCreate).performClick();
        host.waitFor(MusicPlayActivity.class);
    }

    @Test
    public void header() {
        View v = social(null);
        assertTrue(v.findViewById(R.id.layout_login_prompt).isShown());
        // Logged out, the header shows this placeholder nickname.
        assertEquals("未登录", text(v, R.id.textViewNickname));
        v.findViewById(R.id.layout_login_prompt).performClick();
        login("test1@example.com");
        // The nickname is polled because it only changes some time after the login screen returns.
        host.until(() -> "小一".equals(text(v, R.id.textViewNickname)));
        assertFalse(v.findViewById(R.id.layout_login_prompt).isShown());
        assertEquals("暂无个性签名", text(v, R.id.textViewMsg));
        ImageView photo = v.findViewById(R.id.imageViewUser);
        host.until(() -> photo.getDrawable() != null // the downloaded photo, not the placeholder
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.default_friend_icon);
        // Tapping the user area must open the profile-editing screen.
        v.findViewById(R.id.layout_user).performClick();
        host.waitFor(UpdateuserActivity.class);
    }

    @Test
    public void recent() {
        View v = social("test1@example.com");
        shows("小二 加了：");
        shows("民谣时光");
        shows("轻松时刻");
        pull(v.findViewById(R.id.pull_refresh_list)); // nothing new: the list stays
        // Gives the refresh request time to run before the list is checked.
        host.run(2000);
        host.settle();
        assertTrue(host.texts().contains("民谣时光"));
        tapRow(list("RecentFragment"), "民谣时光");
        makes("民谣时光");
        // Leaves the play screen and waits to be back on main, so the tab's views are live again.
        host.back();
        host.waitFor(MainActivityPhone.class);
        host.server.stop(); // the cached list shows at once, server or not
        // Switching to friends and back makes the recent page load again while the server is
        // stopped.
        v.findViewById(R.id.radioFriends).performClick();
        list("FriendsFragment");
        v.findViewById(R.id.radioRecent).performClick();
        rowOf(list("RecentFragment"), "轻松时刻");
    }

    /** A pull answered while another screen is on top: back on the list, the pull has ended. */
    @Test
    public void pullAnsweredWhileAway() {
        View v = social("test1@example.com");
        // The same pull-and-leave case is checked on both pages, one after the other.
        for (String tag : new String[] {"RecentFragment", "FriendsFragment"}) {
            // The recent page shows first, so only the friends page needs its radio button
            // clicked.
            if (tag.equals("FriendsFragment")) v.findViewById(R.id.radioFriends).performClick();
            list(tag);
            host.settle();
            // The pull view is captured before leaving, so its state can be checked after coming
            // back.
            PullToRefreshBase<?> p = page(tag).getView().findViewById(R.id.pull_refresh_list);
            synchronized (host.server) { // the server answers once the user has left
                pull(p);
                // Waits until an AsyncTask worker is busy, meaning the pull's request has started,
                // before the user leaves.
                host.until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0);
                v.findViewById(R.id.imageViewFindFriend).performClick();
                host.waitFor(FriendFindActivity.class);
            }
            // Runs after the lock is released, so the answer is handled while the find screen is
            // still on top.
            host.settle();
            click("返回");
            host.waitFor(MainActivityPhone.class);
            // A refresh spinner still running here would mean the answer was lost while the list
            // was away.
            assertFalse(p.isRefreshing());
        }
    }

    @Test
    public void friendsAndUnfollow() {
        View v = social("test1@example.com");
        v.findViewById(R.id.radioFriends).performClick();
        rowOf(list("FriendsFragment"), "小二").performLongClick(); // following
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
        // Once the only follow is deleted, the empty-list message appears.
        shows("你没有关注他人");
        View f = page("FriendsFragment").getView();
        pull(f.findViewById(R.id.pull_refresh_list)); // the server has dropped the follow too
        host.run(2000);
        host.settle();
        // -1 means no visible row shows 小二 after the refresh.
        assertEquals(-1, row(list("FriendsFragment"), "小二"));
        assertTrue(host.texts().contains("你没有关注他人"));
        // Switching to the followers view shows that unfollowing does not remove the reverse
        // relation.
        f.findViewById(R.id.radioFollowby).performClick();
        rowOf(list("FriendsFragment"), "小二"); // still a follower
    }

    /** Another account signed in on the settings tab: back on the social tab, its own friends show. */
    @Test
    public void friendsOfNextAccount() {
        View v = social("test1@example.com");
        v.findViewById(R.id.radioFriends).performClick();
        rowOf(list("FriendsFragment"), "小二");
        // Slot 0 of the rotating menu opens the settings tab.
        menu(0, "SettingActivity");
        View s = main.getSupportFragmentManager().findFragmentByTag("SettingActivity").getView();
        s.findViewById(R.id.layout_account).performClick(); // the profile
        host.waitFor(UpdateuserActivity.class);
        // Logging out happens from the profile screen, which then returns to main.
        click("退出登录");
        host.waitFor(MainActivityPhone.class);
        // The account row reverts to the logged-out text before the next login is tried.
        host.until(() -> "未登录".equals(text(s, R.id.text_account)));
        s.findViewById(R.id.layout_account).performClick();
        login("test3@example.com");
        menuSocial();
        list("FriendsFragment");
        host.settle();
        assertEquals(-1, row(list("FriendsFragment"), "小二")); // test3 follows nobody
    }

    @Test
    public void aroundAndFollow() {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the around page has no location and shows the share prompt
        // instead of the list.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        View v = social("test3@example.com");
        v.findViewById(R.id.radioAround).performClick();
        host.until(() -> page("AroundFragment") != null && page("AroundFragment").isResumed());
        View a = page("AroundFragment").getView();
        host.until(() -> a.findViewById(R.id.layoutShareLocation).isShown());
        // The list stays hidden while the share prompt is up.
        assertFalse(a.findViewById(R.id.pull_refresh_list).isShown());
        a.findViewById(R.id.buttonShareLocation).performClick(); // the device's location settings
        // Enables GPS and delivers a fresh fix, stamped with the current time, before the app is
        // resumed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.40);
        here.setLatitude(39.91);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // back from the settings screen
        shadowOf(main).receiveResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), Activity.RESULT_CANCELED, null);
        View row = rowOf(list("AroundFragment"), "小二");
        // The row text must include the distance label.
        assertTrue(rowText(row).contains("500米以内"));
        // Once located, the share prompt is hidden.
        assertFalse(a.findViewById(R.id.layoutShareLocation).isShown());
        row.findViewById(R.id.buttonAddFriend).performClick();
        host.until(() -> "添加朋友成功".equals(ShadowToast.getTextOfLatestToast()));
        // Lets the row update after the toast before its add button is checked.
        host.run(500);
        // The row is looked up again, and its add button must be hidden once the follow has
        // succeeded.
        assertFalse(rowOf(list("AroundFragment"), "小二").findViewById(R.id.buttonAddFriend).isShown());
    }

    @Test
    public void friendStations() {
        View v = social("test1@example.com");
        v.findViewById(R.id.radioFriends).performClick();
        tapRow(list("FriendsFragment"), "小二");
        shows("小二的电台");
        // The friend's stations open as a page in the same child manager, tagged
        // FriendRadioListActivity.
        rowOf(list("FriendRadioListActivity"), "民谣时光");
        page("FriendRadioListActivity").getView().findViewById(R.id.buttonBack).performClick();
        tapRow(list("FriendsFragment"), "小二"); // back at the list
        // Tapping a station row on the friend's page leads to the station create screen.
        tapRow(list("FriendRadioListActivity"), "民谣时光");
        makes("民谣时光");
    }

    /** The friend's stations come while the user is on another screen: they show on the way back. */
    @Test
    public void friendStationsComeWhileAway() {
        View v = social("test1@example.com");
        v.findViewById(R.id.radioFriends).performClick();
        rowOf(list("FriendsFragment"), "小二");
        synchronized (host.server) { // the server answers once the user has left
            tapRow(list("FriendsFragment"), "小二");
            // Waits until the friend's station page is resumed, so the request is under way before
            // leaving.
            list("FriendRadioListActivity");
            v.findViewById(R.id.imageViewFindFriend).performClick();
            host.waitFor(FriendFindActivity.class);
        }
        host.settle();
        click("返回");
        host.waitFor(MainActivityPhone.class);
        // The page title and the station rows must show once the user is back.
        shows("小二的电台");
        rowOf(list("FriendRadioListActivity"), "民谣时光");
    }

    /** Find friends and follow one; the follow brings news: the menu's social badge lights. */
    @Test
    public void findFollowAndBadge() {
        // This account follows nobody, so the badge is not lit at the start.
        View v = social("test3@example.com"); // follows nobody: no news
        v.findViewById(R.id.imageViewFindFriend).performClick();
        FriendFindActivity find = host.waitFor(FriendFindActivity.class);
        ((EditText) find.findViewById(R.id.edit_enter)).setText("小");
        rowOf(find.getListView(), "小二");
        rowOf(find.getListView(), "小一").findViewById(R.id.button).performClick();
        host.until(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // Gives the row time to update after the toast.
        host.run(500);
        assertFalse(rowOf(find.getListView(), "小一").findViewById(R.id.button).isShown());
        click("返回");
        host.waitFor(MainActivityPhone.class);
        // Leaves for the My tab, where the social badge can light while the social tab is not
        // shown.
        menu(1, "MyRadioActivity");
        host.until(() -> badge(main));
        menuSocial();
        shows("小一 加了：");
        shows("我的爵士");
        host.settle(); // the server's answer read
        // The badge is cleared once the social tab has shown the news.
        assertFalse(badge(main));
    }

    @Test
    public void refusedOrFailedFollow() {
        social("test1@example.com").findViewById(R.id.imageViewFindFriend).performClick();
        FriendFindActivity find = host.waitFor(FriendFindActivity.class);
        ((EditText) find.findViewById(R.id.edit_enter)).setText("小三");
        rowOf(find.getListView(), "小三").findViewById(R.id.button).performClick();
        // The server refuses this account, and the refusal shows as a dialog title.
        host.until(() -> "小三 不允许你添加为好友".equals(dialogTitle()));
        // Dismissing it lets the next dialogTitle() poll wait for a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the server gone, the same follow fails and a different dialog title appears.
        host.server.stop();
        rowOf(find.getListView(), "小三").findViewById(R.id.button).performClick();
        host.until(() -> "添加好友失败".equals(dialogTitle()));
    }
}
