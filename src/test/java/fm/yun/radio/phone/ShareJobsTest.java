/*
 * Tests sharing the playing station or song from the play screen. play() creates a station from a
 * search hit and opens its play screen; share() picks a menu item and, when logged out, signs in,
 * accepts the import of local stations and picks the item again. Each test then checks the share
 * screen's input rules through toasts, and the result through the server's outbox or the
 * WXAPIFactory.sent list of requests. thumbnail() plays the camera or gallery and the crop screen
 * by answering the activity's requests. setUp clears the static sent list, so each test counts
 * only its own requests.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 15: sharing the playing station or song from the play screen's share menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = newHost();
        // sent is static, so it would otherwise keep requests from earlier tests.
        WXAPIFactory.sent.clear();
    }

    /** A host as for a fresh process: the statics an earlier test left (session, service) go. */
    static AppHost newHost() throws Exception {
        return new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** From the start, logged out: a station made from a search hit plays and its screen opens. */
    static MusicPlayActivity play(AppHost host) {
        MainActivityPhone main = host.launchToMain();
        // Opens the screen for creating a station.
        tap(host, "创建");
        ((EditText) main.findViewById(R.id.edit_enter)).setText("蓝调");
        ListView hits = (ListView) main.findViewById(android.R.id.list);
        // The list is enabled and holds a second row only once the search has answered; row 0 is a
        // header.
        host.until(() -> hits.isEnabled() && hits.getCount() > 1); // header "歌手电台", then the singer
        // Row 1, the singer, is clicked with a freshly built row view.
        hits.performItemClick(hits.getAdapter().getView(1, null, hits), 1, hits.getItemIdAtPosition(1));
        MusicPlayActivity play = host.waitFor(MusicPlayActivity.class);
        // Returns only once the player reports playing.
        host.until(() -> MusicUtils.getInstance().isPlaying());
        return play;
    }

    /** Taps the view showing the text on the top screen. */
    static void tap(AppHost host, String text) {
        View v = find(host.top().getWindow().getDecorView(), text);
        // On failure, the message lists the texts on the top screen.
        assertNotNull(text + " not on " + host.texts(), v);
        v.performClick();
        host.run(300);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // A label that is not clickable gives its parent, taken to be the row holding it.
            return v.isClickable() ? v : (View) v.getParent();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the item of the context menu now showing (the app runs on with the caller's next step). */
    static void pick(AppHost host, String title) {
        // The context menu's items sit in the latest dialog's list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                // Clicked with its position as the id; the method returns at the first match, and
                // the error below is thrown when none matches.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Picks a share menu item; logged out, e-mail, Weibo and QQ zone first open the login screen. */
    <T extends Activity> T share(MusicPlayActivity play, String item, Class<T> screen, boolean loginFirst) {
        play.findViewById(R.id.button_transmit).performClick();
        pick(host, item);
        host.run(300);
        // The login screen must show exactly when loginFirst is true.
        assertEquals(loginFirst, host.top() instanceof UserLoginActivity);
        if (loginFirst) {
            host.signIn("test1@example.com");
            AlertDialog[] ask = new AlertDialog[1]; // the station made while logged out: import it
            // The one-element array lets the lambda hand the dialog out; polling goes on until a
            // dialog with the import title is showing.
            host.until(() -> (ask[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && ask[0].isShowing()
                    && string(R.string.import_local_stations).equals(String.valueOf(shadowOf(ask[0]).getTitle())));
            ask[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.waitFor(MusicPlayActivity.class);
            // The first pick led to login, so the menu is opened and the item picked again.
            play.findViewById(R.id.button_transmit).performClick();
            pick(host, item);
        }
        return host.waitFor(screen);
    }

    String string(int id) {
        return host.app.getString(id);
    }

    /** Waits for the toast (a server's answer comes from a background task). */
    void toast(int id) {
        // Polls because the toast appears only when the server's answer arrives.
        host.until(() -> host.app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void byEmail() {
        MusicPlayActivity play = play(host);
        ShareActivity s = share(play, "通过邮件分享", ShareActivity.class, true);
        assertEquals("分享电台：蓝调乐队", ((TextView) s.findViewById(R.id.text_share_station)).getText().toString());
        EditText name = (EditText) s.findViewById(R.id.edit_share_name), mail = (EditText) s.findViewById(R.id.edit_share_email);
        EditText msg = (EditText) s.findViewById(R.id.edit_msg);
        ((EditText) s.findViewById(R.id.edit_recv_name)).setText("小二");
        // An empty sender name is refused first.
        name.setText("");
        tap(host, "发送");
        toast(R.string.share_name_is_empty);
        name.setText("小一");
        // An address without @ is refused.
        mail.setText("friend.example.com");
        tap(host, "发送");
        toast(R.string.error_email);
        mail.setText("friend@example.com");
        msg.setText(new String(new char[101]).replace('\0', '听'));
        // 101 characters make the counter read "1".
        assertEquals("1", ((TextView) s.findViewById(R.id.textCount)).getText().toString());
        tap(host, "发送");
        toast(R.string.enter_over_100);
        // None of the refused attempts reached the server.
        assertTrue(host.server.outbox.isEmpty());
        msg.setText("好听");
        tap(host, "发送");
        host.until(() -> host.top() == play);
        toast(R.string.share_success);
        assertEquals(1, host.server.outbox.size());
        // The sent line holds the recipient's address, the sender's name, the recipient's name and
        // the message, tab-separated.
        assertTrue(host.server.outbox.get(0), host.server.outbox.get(0).startsWith("share\tfriend@example.com\t小一\t小二\t好听"));
    }

    @Test
    public void emailWithNoStationPlaying() {
        host.launchToMain();
        host.top().startActivity(new Intent(host.app, ShareActivity.class));
        // Opened with no station playing, the share screen closes back to the main screen.
        host.until(() -> host.top() instanceof MainActivityPhone);
        toast(R.string.share_no_station);
    }

    @Test
    public void toWeiboAndRenren() {
        MusicPlayActivity play = play(host);
        WeiboActivity w = share(play, "分享到微博", WeiboActivity.class, true);
        assertEquals("分享电台“蓝调乐队”到微博", ((TextView) w.findViewById(R.id.text_title)).getText().toString());
        // Sharing with no platform chosen is refused.
        tap(host, string(R.string.share));
        toast(R.string.select_platform);
        CheckBox sina = (CheckBox) w.findViewById(R.id.btn_share_sina), renren = (CheckBox) w.findViewById(R.id.btn_share_renren);
        sina.performClick(); // not authorised yet: unchecked until the authorisation answers
        assertFalse(sina.isChecked());
        renren.performClick();
        // Lets the authorisation answer, so that both boxes become checked.
        host.run(300);
        assertTrue(sina.isChecked() && renren.isChecked());
        EditText edit = (EditText) w.findViewById(R.id.edit_weibo);
        // 101 characters are too many.
        edit.setText(new String(new char[101]).replace('\0', '听'));
        tap(host, string(R.string.share));
        toast(R.string.enter_is_too_much);
        edit.setText("好电台");
        tap(host, string(R.string.share));
        host.until(() -> host.top() == play);
        toast(R.string.share_success);
    }

    @Test
    public void toWeixin() {
        MusicPlayActivity play = play(host);
        ShareWeixinActivity w = share(play, "分享到微信", ShareWeixinActivity.class, false);
        assertEquals("蓝调乐队", ((TextView) w.findViewById(R.id.textViewName)).getText().toString());
        // Sets the picture through the camera item; the first share goes to a chat session.
        thumbnail(w, string(R.string.camera_user));
        w.findViewById(R.id.buttonWeixin).performClick();
        host.until(() -> host.top() == play);

        w = share(play, "分享到微信", ShareWeixinActivity.class, false);
        // Switching to the song changes the title to the song's name, a line break, then the
        // station.
        w.findViewById(R.id.radioSong).performClick();
        String song = MusicUtils.getInstance().getMusicInfo().mTitle + "\n蓝调乐队";
        assertEquals(song, ((TextView) w.findViewById(R.id.textViewName)).getText().toString());
        // Sets the picture through the album item; this share goes to the timeline.
        thumbnail(w, string(R.string.photo_user));
        w.findViewById(R.id.buttonFriends).performClick();
        host.until(() -> host.top() == play);

        // The two sends arrive in order: the station as a web page, then the song as music, each
        // with a thumbnail.
        assertEquals(2, WXAPIFactory.sent.size());
        SendMessageToWX.Req station = WXAPIFactory.sent.get(0), music = WXAPIFactory.sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, station.scene);
        assertEquals("蓝调乐队", station.message.title);
        assertTrue(((WXWebpageObject) station.message.mediaObject).webpageUrl.length() > 0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, music.scene);
        assertEquals(song, music.message.title);
        assertTrue(((WXMusicObject) music.message.mediaObject).musicUrl.contains("#wechat_music_url="));
        assertNotNull(station.message.thumbData);
        assertNotNull(music.message.thumbData);
    }

    /** The device's media scanner: Android asks it when a file: address goes to the camera. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return b;
        }

        /**
         * The other provider methods do nothing and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the picture, picks camera or album; the host's camera/gallery and crop app answer. */
    void thumbnail(ShareWeixinActivity w, String source) {
        // Registers the media scanner under the MediaStore authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ImageView image = (ImageView) w.findViewById(R.id.imageView);
        // Kept to prove afterwards that the displayed picture changed.
        Drawable before = image.getDrawable();
        image.performClick();
        pick(host, source);
        ShadowActivity sw = shadowOf(w);
        ShadowActivity.IntentForResult asked = sw.getNextStartedActivityForResult();
        // Pops the application's copy of the same start.
        shadowOf(host.app).getNextStartedActivity(); // the host's own record of it
        // The camera or gallery answers with a media content address.
        Intent photo = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        // a crop app is installed; its answer is an 80x80 bitmap, as asked
        android.content.pm.ResolveInfo crop = new android.content.pm.ResolveInfo();
        // The crop screen is registered before the photo is answered.
        crop.activityInfo = new android.content.pm.ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery";
        crop.activityInfo.name = "com.android.gallery.Crop";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
        sw.receiveResult(asked.intent, Activity.RESULT_OK, photo);
        // The photo's answer must start a crop request that asks for 80 px.
        ShadowActivity.IntentForResult cropAsk = sw.getNextStartedActivityForResult();
        shadowOf(host.app).getNextStartedActivity();
        assertEquals(80, cropAsk.intent.getIntExtra("outputX", 0));
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        // Delivers the cropped bitmap, which must replace the drawable shown before.
        sw.receiveResult(cropAsk.intent, Activity.RESULT_OK, cropped);
        assertNotSame("the picked picture shows", before, image.getDrawable());
    }

    @Test
    public void toQQZone() {
        MusicPlayActivity play = play(host);
        QQZoneShareActivity q = share(play, "分享到QQ空间", QQZoneShareActivity.class, true);
        // Lets the authorisation started on opening finish.
        host.run(300); // authorised on opening
        EditText edit = (EditText) q.findViewById(R.id.edit_weibo);
        // 41 characters already make the counter read "1".
        edit.setText(new String(new char[41]).replace('\0', '听'));
        assertEquals("1", ((TextView) q.findViewById(R.id.textCount)).getText().toString());
        tap(host, string(R.string.share));
        toast(R.string.enter_is_too_much);
        // After the refusal, the share screen stays on top.
        assertTrue(host.top() == q);
        edit.setText("好电台");
        tap(host, string(R.string.share));
        // A short text is shared, and the app returns to the play screen.
        host.until(() -> host.top() == play);
    }
}
