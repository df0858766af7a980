package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.setting.ProvinceCityActivity;
import fm.yun.radio.phone.setting.SettingFragment;
import fm.yun.radio.phone.setting.UpdateuserActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the settings tab: account, profile, privacy, switches, bindings, feedback, help, FAQ. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    AppHost host;
    MainActivityPhone main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** From the launcher to the settings tab: the intro pages on first start, then the rotating menu. */
    View settings() {
        host.launch();
        HelpActivity help = host.waitFor(HelpActivity.class);
        help.mViewPager.setCurrentItem(HelpActivity.sImages.length - 1);
        host.until(() -> help.mBtnClose.isShown());
        help.mBtnClose.performClick();
        main = host.waitFor(MainActivityPhone.class);
        main.findViewById(R.id.imageCenter).performClick(); // unfold the menu
        host.run(300);
        View circle = main.findViewById(R.id.rotateCircleSmall);
        int[] at = new int[2];
        circle.getLocationInWindow(at);
        float r = circle.getWidth() * 0.38f; // on the ring, at 45 degrees up and right: the settings slot
        float x = at[0] + circle.getWidth() / 2f + r * 0.7071f, y = at[1] + circle.getHeight() / 2f - r * 0.7071f;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals("SettingActivity", tabs.getCurrentTabTag());
        return main.getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG).getView();
    }

    /** Logs in as test1 from the settings' account row. */
    void login(View s) {
        s.findViewById(R.id.layout_account).performClick();
        UserLoginActivity login = host.waitFor(UserLoginActivity.class);
        ((TextView) login.findViewById(R.id.edit_name)).setText("test1@example.com");
        ((TextView) login.findViewById(R.id.edit_code)).setText("123456");
        login.findViewById(R.id.button_login).performClick();
        host.waitFor(MainActivityPhone.class);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A field of test1's account as the server keeps it. */
    String mine(String field) {
        Object me = ((java.util.Map<?, ?>) ReflectionHelpers.getField(host.server, "accounts")).get("test1@example.com");
        return String.valueOf((Object) ReflectionHelpers.getField(me, field));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the dialog's OK button (its listener runs from the main looper). */
    void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    /** Taps the row holding the given view (the rows have the onClick). */
    static void row(android.app.Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
    }

    @Test
    public void editProfile() {
        View s = settings();
        login(s);
        s.findViewById(R.id.layout_account).performClick();
        UpdateuserActivity p = host.waitFor(UpdateuserActivity.class);
        host.until(() -> text(p, R.id.textViewName).equals("小一"));

        row(p, R.id.textViewName); // nickname: an empty one is refused
        ((EditText) dialog().findViewById(R.id.userinfo_name)).setText("");
        ok(dialog());
        assertEquals(p.getString(R.string.nickname_is_null), shadowOf(dialog()).getTitle().toString());
        row(p, R.id.textViewName);
        ((EditText) dialog().findViewById(R.id.userinfo_name)).setText("新一");
        ok(dialog());
        host.until(() -> mine("nickname").equals("新一") && text(p, R.id.textViewName).equals("新一"));

        row(p, R.id.text_sign);
        ((EditText) dialog().findViewById(R.id.userinfo_sign)).setText("爱听爵士");
        ok(dialog());
        host.until(() -> mine("signature").equals("爱听爵士") && text(p, R.id.text_sign).equals("爱听爵士"));

        row(p, R.id.spinner_gender);
        ((Spinner) p.findViewById(R.id.spinner_gender)).setSelection(2);
        host.until(() -> mine("gender").equals("女"));

        row(p, R.id.text_age); // the birthday also gives the star sign
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 4, 20);
        ok(date);
        host.until(() -> mine("birthday").equals("1990-05-20") && text(p, R.id.text_age).equals("1990.05.20"));
        assertEquals("金牛座", mine("astro"));
        assertEquals("金牛座", ((Spinner) p.findViewById(R.id.spinner_astro)).getSelectedItem().toString());

        row(p, R.id.spinner_astro);
        ((Spinner) p.findViewById(R.id.spinner_astro)).setSelection(5);
        host.until(() -> mine("astro").equals("双子座"));
        row(p, R.id.spinner_blood);
        ((Spinner) p.findViewById(R.id.spinner_blood)).setSelection(3);
        host.until(() -> mine("blood").equals("AB"));

        row(p, R.id.textViewCity);
        ProvinceCityActivity pc = host.waitFor(ProvinceCityActivity.class);
        ExpandableListView list = pc.getExpandableListView();
        list.expandGroup(2); // 广东 > 深圳
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 1);
        host.waitFor(UpdateuserActivity.class);
        host.until(() -> mine("city").equals("深圳") && text(p, R.id.textViewCity).equals("广东 深圳"));
        assertEquals("中国", mine("country"));
        assertEquals("新一", mine("nickname"));
        System.out.println(host.texts());
    }

    /** Answers the activity's last request to another app (gallery, crop screen) as that app does. */
    static void answer(Activity a, Intent result) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a.getApplication()).getNextStartedActivity();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, result);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotos() throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); // the picture in the gallery
        picture.eraseColor(Color.BLUE);
        File file = new File(host.app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ResolveInfo crop = new ResolveInfo(); // the gallery's crop screen
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery";
        crop.activityInfo.name = "com.android.gallery.CropImage";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
        View s = settings();
        login(s);
        s.findViewById(R.id.layout_account).performClick();
        UpdateuserActivity p = host.waitFor(UpdateuserActivity.class);
        host.until(() -> text(p, R.id.textViewName).equals("小一"));
        for (int menu : new int[] {3, 5}) { // photo_user, photo_bg
            p.findViewById(menu == 3 ? R.id.image_user : R.id.image_bg).performClick();
            p.onContextItemSelected(new RoboMenuItem(menu));
            answer(p, new Intent().setData(Uri.fromFile(file)));
            Intent asked = shadowOf(p).peekNextStartedActivityForResult().intent;
            assertEquals(file.getPath(), asked.getData().getPath());
            Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()),
                    asked.getIntExtra("outputX", 0), asked.getIntExtra("outputY", 0), true);
            answer(p, new Intent().putExtra("data", cropped));
        }
        host.until(() -> mine("usrphoto").endsWith("_1.jpg") && mine("bkgphoto").endsWith("_2.jpg"));
        java.util.Map<?, ?> uploads = ReflectionHelpers.getField(host.server, "uploads");
        Bitmap user = BitmapFactory.decodeByteArray((byte[]) uploads.get(mine("usrphoto")), 0, ((byte[]) uploads.get(mine("usrphoto"))).length);
        Bitmap bg = BitmapFactory.decodeByteArray((byte[]) uploads.get(mine("bkgphoto")), 0, ((byte[]) uploads.get(mine("bkgphoto"))).length);
        assertEquals(200, user.getWidth());
        assertEquals(320, bg.getWidth());
        assertEquals(198, bg.getHeight());
        ImageView shown = p.findViewById(R.id.image_bg); // read back: the server's copy is shown
        host.until(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5) == Color.BLUE);
    }

    @Test
    public void settingsTab() {
        View s = settings();
        System.out.println(host.texts());
        login(s);
        host.run(500);
        System.out.println(host.texts());
    }
}
