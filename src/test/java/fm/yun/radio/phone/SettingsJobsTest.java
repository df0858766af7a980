/*
 * Drives the app's settings tab end to end under Robolectric, through an AppHost that launches the
 * app, runs the main looper, waits for screens and holds a server object whose private fields
 * (accounts, uploads, outbox) the tests read by reflection. Each test starts at settings(), which
 * pages through the intro, reaches the main screen and opens the tab by touching the rotating
 * menu. The helpers then tap rows, confirm dialogs and answer other apps' requests, and wait with
 * host.until until the server's record and the screen agree. Each test builds a new host in setUp
 * and closes it in tearDown.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import fm.yun.radio.phone.setting.PrivacyActivity;
import fm.yun.radio.phone.setting.ProvinceCityActivity;
import fm.yun.radio.phone.setting.SettingFragment;
import fm.yun.radio.phone.setting.UpdateuserActivity;
import fm.yun.radio.phone.tabitem.FAQActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the settings tab: account, profile, privacy, switches, bindings, feedback, help, FAQ. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    AppHost host;
    /**
     * Set by settings(), and read by tab(), touch() and findUser(), so none of those may run
     * before settings() has assigned it.
     */
    MainActivityPhone main;

    @Before
    public void setUp() throws Exception {
        // A new host for each test; nothing is launched until settings() calls launch.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so each host is closed.
        host.close();
    }

    /** From the launcher to the settings tab: the intro pages on first start, then the rotating menu. */
    View settings() {
        host.launch();
        HelpActivity help = host.waitFor(HelpActivity.class);
        // The intro must be paged to its last page before its close button can be tapped; only
        // that tap leads on to the main screen awaited next.
        pageThrough(help);
        main = host.waitFor(MainActivityPhone.class);
        host.settle(); // the start's downloads stored
        // 45 degrees counter-clockwise from the right is the slot up and to the right; tab() fails
        // the test if the tab that opens has another tag.
        return tab(45, SettingFragment.TAG); // the slot up and right
    }

    /** Swipes through the intro pages; the close button shows on the last page. */
    void pageThrough(HelpActivity help) {
        // Lets the pager lay out, so the width and height read below are real sizes and not zero.
        host.run(300);
        View pager = help.mViewPager;
        // Starts at 1 because the pager opens on page 0 and each pass swipes one page ahead; with
        // 4 images the passes are 1, 2 and 3.
        for (int i = 1; i < HelpActivity.sImages.length; i++) {
            // The close button must stay hidden on every page before the last.
            assertEquals(View.INVISIBLE, help.mBtnClose.getVisibility());
            float w = pager.getWidth(), y = pager.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            for (int k = 0; k <= 10; k++) { // a finger moving right to left, one event a frame
                int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // x runs from 0.9 of the width down by 0.08 per step to 0.1 at the up event, and
                // event time grows 16 ms per step to 160 ms, making a quick right-to-left fling at
                // half height.
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * k, action, w * (0.9f - 0.08f * k), y, 0));
                // One drawn frame after each event, so the pager sees time pass between moves.
                frames(help, 1);
            }
            frames(help, 40); // the page settles
            // Forty more 16 ms frames (640 ms) let the scroll settle; the page index must then
            // equal the pass number, and the matching radio indicator must be checked.
            assertEquals(i, help.mViewPager.getCurrentItem());
            assertTrue(((RadioButton) help.findViewById(HelpActivity.sRadiosId[i])).isChecked());
        }
        // isShown also needs every parent to be visible, so this proves the button is really on
        // screen.
        assertTrue(help.mBtnClose.isShown());
        help.mBtnClose.performClick();
    }

    /** Unfolds the rotating menu, touches the slot at that angle (degrees from the right), folds it. */
    View tab(double angle, String tag) {
        // Clicking the centre image unfolds the ring; the 300 ms run lets that animation end
        // before the circle's position is read.
        main.findViewById(R.id.imageCenter).performClick();
        host.run(300);
        View circle = main.findViewById(R.id.rotateCircleSmall);
        int[] at = new int[2];
        circle.getLocationInWindow(at);
        // The slot is touched at 0.38 of the circle's width from its centre.
        double r = circle.getWidth() * 0.38, a = Math.toRadians(angle);
        // Screen y grows downwards, so the sine term is subtracted; on a 400 px circle r is 152
        // px, and 45 degrees lands about 107 px right of and 107 px above the centre.
        touch(at[0] + circle.getWidth() / 2f + (float) (r * Math.cos(a)), at[1] + circle.getHeight() / 2f - (float) (r * Math.sin(a)));
        frames(main, 10); // the ring turns to the slot
        main.findViewById(R.id.imageCenter).performClick(); // fold it
        host.run(300);
        // The tab host's current tag proves the intended slot was hit; the fragment's root view
        // returned lets callers find that tab's rows.
        assertEquals(tag, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Lets the clock run frame by frame, drawing the screen (the host draws none), so view animations and scrolls end. */
    void frames(Activity a, int n) {
        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the activity must already be laid out;
        // createBitmap throws on a zero width or height.
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int k = 0; k < n; k++) {
            // Advances the main looper's clock by 16 ms, about one frame, running the messages and
            // animation callbacks then due, and then draws the whole window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(screen);
        }
    }

    void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, sent to the main activity in window
        // coordinates, so the view sees a tap and not a drag or a long press.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Logs in from the settings' account row. */
    void login(View s, String email) {
        // While logged out the account row opens the login screen; signIn fills it in, and the
        // test then waits to be back on the main screen.
        s.findViewById(R.id.layout_account).performClick();
        host.signIn(email);
        host.waitFor(MainActivityPhone.class);
    }

    /** Logs out on the profile screen. */
    void logout(View s) {
        s.findViewById(R.id.layout_account).performClick();
        UpdateuserActivity p = host.waitFor(UpdateuserActivity.class);
        // The logout control is found by its label in the profile screen's view tree.
        byText(p.getWindow().getDecorView(), "退出登录").performClick();
        host.waitFor(MainActivityPhone.class);
        // Waits until the settings row shows the logged-out label again, so a later login starts
        // from a logged-out row.
        host.until(() -> text(s, R.id.text_account).equals("未登录"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, checking a
     * view before its children; returns null when none matches. Unlike ShareJobsTest.find, it
     * returns the TextView itself and never its parent.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The root may be an activity or a view; the id must name a TextView, or the cast throws.
     */
    static String text(Object a, int id) {
        View v = a instanceof Activity ? ((Activity) a).findViewById(id) : ((View) a).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A field of the account as the server keeps it. */
    String account(String email, String field) {
        // The server's accounts map is keyed by e-mail. The (Object) cast makes String.valueOf
        // take its Object overload rather than the char[] one for the generic getField result, so
        // a list field reads as "[]" and a null field as "null".
        Object me = ((Map<?, ?>) ReflectionHelpers.getField(host.server, "accounts")).get(email);
        return String.valueOf((Object) ReflectionHelpers.getField(me, field));
    }

    /**
     * Fields of test1, the account that most tests sign in as.
     */
    String mine(String field) {
        return account("test1@example.com", field);
    }

    /**
     * The most recently created AlertDialog, whether or not it is still showing; callers check its
     * title to make sure it is the one they expect.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) {
        // The title is read through the shadow, as AlertDialog has no public getter for it.
        return shadowOf(d).getTitle().toString();
    }

    /** Taps the dialog's OK (its listener runs from the main looper). */
    void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 100 ms run lets work queued by the button's listener proceed before the caller
        // checks its effect.
        host.run(100);
    }

    /** Taps the row holding the given view (the rows have the onClick). */
    static void row(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
    }

    @Test
    public void settingsTab() {
        View s = settings();
        // A new host starts logged out.
        assertEquals("未登录", text(s, R.id.text_account));
        assertEquals("1.0", text(s, R.id.text_version)); // the manifest's versionName
        assertEquals("不定时关闭", ((Spinner) s.findViewById(R.id.spinner_timeroff)).getSelectedItem());
        assertEquals("仅在WiFi下缓存红心歌曲", ((Spinner) s.findViewById(R.id.checkBoxCacheSong)).getSelectedItem());
        assertFalse(((CheckBox) s.findViewById(R.id.checkBoxPush)).isChecked());
        // None of the three binding markers shows while no account is bound.
        for (int marker : new int[] {R.id.text_sina, R.id.text_renren, R.id.text_qqzone}) {
            assertFalse(s.findViewById(marker).isShown());
        }
        s.findViewById(R.id.layout_privacy).performClick(); // privacy needs an account
        assertEquals("你还没有登陆", ShadowToast.getTextOfLatestToast());
        login(s, "test1@example.com"); // the account row opens the login screen while logged out
        // Once signed in, the account row shows test1's nickname from the server.
        host.until(() -> text(s, R.id.text_account).equals("小一"));
        s.findViewById(R.id.layout_account).performClick(); // and the profile once logged in
        host.waitFor(UpdateuserActivity.class);
    }

    @Test
    public void editProfile() {
        View s = settings();
        login(s, "test1@example.com");
        s.findViewById(R.id.layout_account).performClick();
        UpdateuserActivity p = host.waitFor(UpdateuserActivity.class);
        // Waits for the profile to load from the server before any row is edited.
        host.until(() -> text(p, R.id.textViewName).equals("小一"));

        row(p, R.id.textViewName); // nickname: an empty one is refused
        ((EditText) dialog().findViewById(R.id.userinfo_name)).setText("");
        ok(dialog());
        // Confirming an empty nickname opens a new dialog titled with the nickname_is_null string,
        // which dialog() now returns.
        assertEquals(p.getString(R.string.nickname_is_null), title(dialog()));
        row(p, R.id.textViewName);
        ((EditText) dialog().findViewById(R.id.userinfo_name)).setText("新一");
        ok(dialog());
        // Polls until both the server's account and the profile screen carry the new nickname.
        host.until(() -> mine("nickname").equals("新一") && text(p, R.id.textViewName).equals("新一"));

        row(p, R.id.text_sign);
        ((EditText) dialog().findViewById(R.id.userinfo_sign)).setText("爱听爵士");
        ok(dialog());
        host.until(() -> mine("signature").equals("爱听爵士") && text(p, R.id.text_sign).equals("爱听爵士"));

        row(p, R.id.spinner_gender);
        ((Spinner) p.findViewById(R.id.spinner_gender)).setSelection(2);
        // Spinner position 2 must reach the server as the value checked here.
        host.until(() -> mine("gender").equals("女"));

        row(p, R.id.text_age); // the birthday also gives the star sign
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May: the server must store 1990-05-20,
        // and the screen must show 1990.05.20.
        date.updateDate(1990, 4, 20);
        ok(date);
        host.until(() -> mine("birthday").equals("1990-05-20") && text(p, R.id.text_age).equals("1990.05.20"));
        assertEquals("金牛座", ((Spinner) p.findViewById(R.id.spinner_astro)).getSelectedItem());
        // Lets the star sign's upload finish before the next date is set, so the two uploads do
        // not overlap.
        host.settle(); // the star sign's own upload done
        row(p, R.id.text_age); // early January is still Capricorn's
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0, day 10 is 10 January; the server's astro field must follow the new date.
        date.updateDate(1990, 0, 10);
        ok(date);
        host.until(() -> mine("birthday").equals("1990-01-10"));
        assertEquals("摩羯座", mine("astro"));

        row(p, R.id.spinner_astro);
        ((Spinner) p.findViewById(R.id.spinner_astro)).setSelection(5);
        // Choosing a star sign by hand must override the one derived from the birthday.
        host.until(() -> mine("astro").equals("双子座"));
        row(p, R.id.spinner_blood);
        ((Spinner) p.findViewById(R.id.spinner_blood)).setSelection(3);
        host.until(() -> mine("blood").equals("AB"));

        row(p, R.id.textViewCity);
        ProvinceCityActivity pc = host.waitFor(ProvinceCityActivity.class);
        ExpandableListView list = pc.getExpandableListView();
        // The group must be expanded first, because flat list positions count only the children of
        // expanded groups.
        list.expandGroup(2); // 广东 > 深圳
        // getPackedPositionForChild packs group 2, child 1, and getFlatListPosition turns that
        // into the row index that performItemClick needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 1);
        host.waitFor(UpdateuserActivity.class);
        // Choosing a city must return to the profile screen and store the city, with the screen
        // showing province and city together.
        host.until(() -> mine("city").equals("深圳") && text(p, R.id.textViewCity).equals("广东 深圳"));
        assertEquals("中国", mine("country"));
    }

    /** Answers the activity's last request to another app (gallery, crop screen) as that app does. */
    static void answer(Activity a, Intent result) {
        // Pops the activity's record of the request, and the next line pops the application's own
        // record of the same start, so later getNextStartedActivity calls see only newer starts;
        // then RESULT_OK and the given data go to the activity's onActivityResult.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a.getApplication()).getNextStartedActivity();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, result);
    }

    /**
     * Native graphics mode, so PNG and JPEG encoding and decoding give real pixels and sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotos() throws Exception {
        // A 640x480 all-blue picture, written as a PNG into the cache directory.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); // the picture in the gallery
        picture.eraseColor(Color.BLUE);
        File file = new File(host.app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UpdateuserActivity p = profileWithCrop();
        for (int menu : new int[] {3, 5}) { // photo_user, photo_bg
            // Clicking the image and then calling onContextItemSelected with the item's id stands
            // for choosing that entry from the image's context menu.
            p.findViewById(menu == 3 ? R.id.image_user : R.id.image_bg).performClick();
            p.onContextItemSelected(new RoboMenuItem(menu));
            // The gallery answers with the file's address.
            answer(p, new Intent().setData(Uri.fromFile(file)));
            // peek leaves the crop request queued, so the next answer() can still pop it.
            Intent asked = shadowOf(p).peekNextStartedActivityForResult().intent;
            // The crop request must point at the same file the gallery returned.
            assertEquals(file.getPath(), asked.getData().getPath());
            // The crop screen is imitated by scaling the whole picture to the outputX by outputY
            // size the app asked for; a missing extra reads as 0.
            Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()),
                    asked.getIntExtra("outputX", 0), asked.getIntExtra("outputY", 0), true);
            answer(p, new Intent().putExtra("data", cropped));
            // Lets the first upload finish before the second photo is chosen.
            host.settle(); // uploaded before the next is chosen
        }
        // The server names the two uploads so that they end in _1.jpg and _2.jpg.
        host.until(() -> mine("usrphoto").endsWith("_1.jpg") && mine("bkgphoto").endsWith("_2.jpg"));
        Map<String, byte[]> uploads = ReflectionHelpers.getField(host.server, "uploads"); // the cropped sizes
        byte[] user = uploads.get(mine("usrphoto")), bgFile = uploads.get(mine("bkgphoto"));
        // The stored files keep the requested crop sizes: 200 px wide for the user photo and
        // 320x198 for the background.
        assertEquals(200, BitmapFactory.decodeByteArray(user, 0, user.length).getWidth());
        Bitmap bg = BitmapFactory.decodeByteArray(bgFile, 0, bgFile.length);
        assertEquals(320, bg.getWidth());
        assertEquals(198, bg.getHeight());
        ImageView shown = p.findViewById(R.id.image_bg); // read back: the server's copy is shown
        // A blue pixel at (5, 5) shows that the picture now displayed is the blue one, decoded as
        // a bitmap.
        host.until(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5) == Color.BLUE);
    }

    /** With the gallery's crop screen on the device: signed in as test1, on the profile screen, loaded. */
    UpdateuserActivity profileWithCrop() {
        ResolveInfo crop = new ResolveInfo(); // the gallery's crop screen
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery";
        crop.activityInfo.name = "com.android.gallery.CropImage";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
        // The crop screen is registered before the app is launched.
        View s = settings();
        login(s, "test1@example.com");
        s.findViewById(R.id.layout_account).performClick();
        UpdateuserActivity p = host.waitFor(UpdateuserActivity.class);
        host.until(() -> text(p, R.id.textViewName).equals("小一"));
        return p;
    }

    /** The camera item: with no folder for its picture the camera still opens; a picture taken is cropped though the system recreates the screen meanwhile. */
    @Test
    public void cameraPhoto() throws Exception {
        // Registers the media scanner provider used when a file: address goes to the camera.
        Robolectric.setupContentProvider(ShareJobsTest.MediaScanner.class, MediaStore.AUTHORITY);
        UpdateuserActivity p = profileWithCrop();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), full = new File(pictures, "full");
        // Pictures/full is made a plain file.
        assertTrue(full.createNewFile()); // storage that takes no new folder (as root, a read-only one still would)
        // Pictures/MyCameraApp is a link to Pictures/full/x, a path under a plain file, so the
        // camera folder cannot be created there.
        Path folder = Files.createSymbolicLink(new File(pictures, "MyCameraApp").toPath(), new File(full, "x").toPath());
        p.findViewById(R.id.image_user).performClick();
        p.onContextItemSelected(new RoboMenuItem(2)); // camera_user
        // Even without its folder the camera intent is started.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(p).getNextStartedActivityForResult().intent.getAction());
        // Pops the application's record of the same start.
        shadowOf(host.app).getNextStartedActivity();
        // Removing the link lets the second attempt create the folder.
        Files.delete(folder);
        p.onContextItemSelected(new RoboMenuItem(2));
        // Kept so that its result can be delivered to the recreated screen.
        Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(host.app).getNextStartedActivity();
        Bundle saved = new Bundle(); // the system frees the screen while the camera runs, then makes it anew
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(p, saved);
        // A new instance with the same intent, restored from the saved bundle; the camera's result
        // goes to it, not to p.
        Activity again = Robolectric.buildActivity(UpdateuserActivity.class, p.getIntent()).setup(saved).get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent()); // the picture is in the camera's file
        ShadowActivity.IntentForResult asked = shadowOf(again).getNextStartedActivityForResult();
        shadowOf(host.app).getNextStartedActivity();
        // The crop request of the new instance must name the EXTRA_OUTPUT address given to the
        // camera, which it can only know through the saved state.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), asked.intent.getData());
    }

    @Test
    public void privacy() {
        View s = settings();
        login(s, "test1@example.com");
        s.findViewById(R.id.layout_privacy).performClick();
        PrivacyActivity pa = host.waitFor(PrivacyActivity.class);
        CheckBox follow = pa.findViewById(R.id.checkbox_af), search = pa.findViewById(R.id.checkbox_as);
        // Both switches are on when loaded from the server for test1.
        host.until(() -> follow.isChecked() && search.isChecked());
        follow.performClick(); // nobody may follow me
        host.back(); // saved on leaving
        // Leaving the screen must store follow as "0" and keep search as "1".
        host.until(() -> mine("allowFollow").equals("0") && mine("allowSearch").equals("1"));
        s.findViewById(R.id.layout_privacy).performClick();
        PrivacyActivity again = host.waitFor(PrivacyActivity.class);
        // Lets the server's values load before the reopened screen is checked.
        host.settle(); // the server's copy shown
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_af)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_as)).isChecked());
        host.back();
        host.waitFor(MainActivityPhone.class);

        logout(s); // test3 finds test1 but may not follow
        login(s, "test3@example.com");
        // test3 still finds test1 by nickname, and the first result row offers the add button.
        View add = findUser("小一").getListView().getChildAt(0).findViewById(R.id.button);
        assertTrue(add.isShown());
        add.performClick();
        host.until(() -> dialog() != null && title(dialog()).equals("小一 不允许你添加为好友"));
        // The refusal must leave test3's follows list on the server empty.
        assertEquals("[]", account("test3@example.com", "follows"));
    }

    /** The server keeps a user who turned off allow-search out of the search. */
    @Test
    public void privacyNoSearch() {
        View s = settings();
        login(s, "test1@example.com");
        s.findViewById(R.id.layout_privacy).performClick();
        PrivacyActivity pa = host.waitFor(PrivacyActivity.class);
        CheckBox search = pa.findViewById(R.id.checkbox_as);
        // Waits until the server's value has loaded before the switch is turned off.
        host.until(search::isChecked);
        search.performClick();
        host.back();
        host.until(() -> mine("allowSearch").equals("0"));
        host.waitFor(MainActivityPhone.class);
        logout(s);
        login(s, "test2@example.com");
        // Searched as test2, so test1 with search turned off must be missing from the results.
        FriendFindActivity find = findUser("test");
        assertEquals(1, find.getListView().getCount()); // test3 only
        assertEquals("小三", text(find.getListView().getChildAt(0), R.id.textViewName));
    }

    /** Searches users on the social tab's find screen, as the logged-in user. */
    FriendFindActivity findUser(String q) {
        // 135 degrees is the slot up and to the left.
        View social = tab(135, "SocialCommonFragment");
        social.findViewById(R.id.imageViewFindFriend).performClick();
        FriendFindActivity find = host.waitFor(FriendFindActivity.class);
        ((EditText) find.findViewById(R.id.edit_enter)).setText(q);
        // Results arrive after the text changes, so it waits for the first row view.
        host.until(() -> find.getListView().getChildCount() > 0);
        return find;
    }

    @Test
    public void pushSwitch() {
        View s = settings();
        CheckBox off = s.findViewById(R.id.checkBoxPush);
        s.findViewById(R.id.layout_close_push).performClick(); // close push
        // The checkbox is ticked when push is turned off.
        assertTrue(off.isChecked());
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi connection, reported through the connectivity shadow.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // on Wi-Fi now
        host.settle();
        // With push off, the connectivity broadcast brings no notification.
        assertEquals(0, shadowOf(nm).size());
        s.findViewById(R.id.layout_close_push).performClick(); // push on again
        assertFalse(off.isChecked());
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With push on again, the same broadcast brings exactly one notification.
        host.until(() -> shadowOf(nm).size() == 1);
        assertEquals("新的公共电台上线了", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void songCacheMode() {
        // Marks external storage as mounted, so getExternalFilesDir gives a directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
        View s = settings();
        login(s, "test1@example.com"); // test1 likes song 5001; the phone is on a mobile network
        File dir = host.app.getExternalFilesDir(null);
        File song = new File(dir, "Song/a5001"), vis = new File(dir, "Visbin/v5001"), img = new File(dir, "StationBig/t5001");
        host.settle();
        // On the mobile network under the default Wi-Fi-only mode, nothing is cached.
        assertFalse(song.exists()); // Wi-Fi only
        Spinner mode = s.findViewById(R.id.checkBoxCacheSong);
        s.findViewById(R.id.layout_cache_song).performClick();
        mode.setSelection(1); // any network: the liked songs are cached, a file every 5 s
        // Waits until the song file holds more than 44 bytes, not merely exists.
        host.until(() -> song.length() > 44);
        host.until(vis::exists);
        host.until(img::exists);
        s.findViewById(R.id.layout_cache_song).performClick();
        mode.setSelection(2); // none: the cached songs are deleted
        // After "none" is chosen, the files must be gone within 500 ms.
        host.run(500);
        assertFalse(song.exists());
        assertFalse(vis.exists());
        assertEquals("不缓存", mode.getSelectedItem());
    }

    @Test
    public void bindAccounts() {
        View s = settings();
        s.findViewById(R.id.layout_sina).performClick(); // logged out: log in with Sina Weibo
        assertEquals("通过新浪微博账号登陆？", title(dialog()));
        ok(dialog());
        // Confirming logs in through that row; the account row then shows a generated name with
        // this prefix.
        host.until(() -> s.findViewById(R.id.text_sina).isShown() && text(s, R.id.text_account).startsWith("微博用户"));
        // While logged in, tapping a binding row binds at once, with no confirmation dialog.
        s.findViewById(R.id.layout_renren).performClick(); // logged in: bind
        host.until(() -> s.findViewById(R.id.text_renren).isShown());
        s.findViewById(R.id.layout_qqzone).performClick();
        host.until(() -> s.findViewById(R.id.text_qqzone).isShown());
        // Each row's layout, its marker, and the title of its confirmation string.
        int[][] rows = {{R.id.layout_sina, R.id.text_sina, R.string.ready_login_out_sina},
            {R.id.layout_renren, R.id.text_renren, R.string.ready_login_out_renren},
            {R.id.layout_qqzone, R.id.text_qqzone, R.string.ready_login_out_qqzone}};
        for (int[] r : rows) { // unbind each
            s.findViewById(r[0]).performClick();
            assertEquals(host.app.getString(r[2]), title(dialog()));
            ok(dialog());
            // Checked straight after the confirmation, with no wait: unbinding hides the marker at
            // once.
            assertFalse(s.findViewById(r[1]).isShown());
        }
    }

    @Test
    public void loginWithRenrenAndQQ() {
        View s = settings();
        s.findViewById(R.id.layout_renren).performClick();
        assertEquals("通过人人账号登陆？", title(dialog()));
        ok(dialog());
        host.until(() -> s.findViewById(R.id.text_renren).isShown() && text(s, R.id.text_account).startsWith("人人用户"));
        // Logging out first makes the next row log in rather than bind.
        logout(s);
        s.findViewById(R.id.layout_qqzone).performClick();
        assertEquals("通过QQ账号登陆？", title(dialog()));
        ok(dialog());
        host.until(() -> s.findViewById(R.id.text_qqzone).isShown() && text(s, R.id.text_account).startsWith("QQ用户"));
    }

    @Test
    public void feedback() {
        View s = settings();
        s.findViewById(R.id.layout_feedback).performClick();
        FeedbackActivity f = host.waitFor(FeedbackActivity.class);
        byText(f.getWindow().getDecorView(), "发送").performClick();
        // An empty message is refused with a toast, and the screen stays open.
        assertEquals(f.getString(R.string.feedback_is_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.edit_feedback)).setText("希望多一些爵士电台");
        // Leaving without sending keeps the typed text for the next opening.
        host.back(); // the draft is kept
        host.waitFor(MainActivityPhone.class);
        s.findViewById(R.id.layout_feedback).performClick();
        FeedbackActivity g = host.waitFor(FeedbackActivity.class);
        assertEquals("希望多一些爵士电台", text(g, R.id.edit_feedback));
        byText(g.getWindow().getDecorView(), "发送").performClick();
        host.waitFor(MainActivityPhone.class);
        assertEquals(g.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        List<String> outbox = ReflectionHelpers.getField(host.server, "outbox");
        assertEquals(1, outbox.size());
        // One message reaches the server outbox, tab-separated, with the typed text as its last
        // field.
        assertTrue(outbox.get(0).endsWith("\t希望多一些爵士电台"));
        s.findViewById(R.id.layout_feedback).performClick(); // sent: no draft any more
        // After a send, the screen opens empty.
        assertEquals("", text(host.waitFor(FeedbackActivity.class), R.id.edit_feedback));
    }

    @Test
    public void helpAndFaq() throws Exception {
        View s = settings(); // the intro pages showed on first start
        s.findViewById(R.id.layout_help).performClick();
        // The help row shows the same intro pages as the first start, paged through the same way.
        pageThrough(host.waitFor(HelpActivity.class));
        host.waitFor(MainActivityPhone.class);
        s.findViewById(R.id.layout_faq).performClick();
        FAQActivity faq = host.waitFor(FAQActivity.class);
        // The FAQ screen's WebView loads the packaged asset page.
        assertEquals("file:///android_asset/faq.html", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(faq.getAssets().open("faq.html").available() > 0); // the page the app ships
        // Its back button returns to the main screen.
        faq.findViewById(R.id.button_back).performClick();
        host.waitFor(MainActivityPhone.class);
    }
}
