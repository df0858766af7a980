/*
 * Checks the play screen's 彩铃 button under Robolectric. The SIM subscriber id decides whether the
 * module starts, and static paid flags on the ringback and full-song managers decide how each
 * purchase is answered. buy opens the menu, picks an item and waits for the answer dialog with a
 * given title. ok confirms that dialog, so the tests can check the message and whether a download
 * link was opened.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cmsc.cmmusic.common.FullSongManagerInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;

import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 16: China Mobile ringback and full-song download from the play screen's button. */
@RunWith(RobolectricTestRunner.class)
public class YidongJobTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // The host comes from ShareJobsTest.newHost; play screens are opened through
        // ShareJobsTest.play.
        host = ShareJobsTest.newHost();
    }

    @After
    public void tearDown() {
        // The paid flags are static, so they are reset here to keep one test's purchases from
        // leaking into the next.
        RingbackManagerInterface.setPaid(false);
        FullSongManagerInterface.setPaid(false);
        host.close();
    }

    void sim(String imsi) {
        // Sets the subscriber id the telephony manager reports; it must be set before the play
        // screen opens.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
    }

    /** Taps 彩铃 and picks the item; the answer the screen shows, under the given title. */
    AlertDialog buy(MusicPlayActivity play, String item, String title) {
        play.findViewById(R.id.button_yidong).performClick();
        ShareJobsTest.pick(host, item);
        // Polls until the latest dialog is showing with the expected title, so an earlier dialog
        // does not satisfy the wait.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps OK (the next frame delivers it); what it opens is looked at before the host would start it. */
    void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advances the main looper by 100 ms so the click is processed and the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(d.isShowing());
    }

    String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void noChinaMobileSim() {
        sim("460011234567890"); // China Unicom
        MusicPlayActivity play = ShareJobsTest.play(host);
        // The error dialog appears as soon as the screen opens, without a tap.
        host.until(() -> "code 3,msg 非中国移动SIM卡".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog init = ShadowAlertDialog.getLatestAlertDialog(); // shown as the screen opens
        ok(init);
        play.findViewById(R.id.button_yidong).performClick(); // no menu: the error again
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog instance must appear, showing the same error under the 错误 title.
        assertTrue(again != init && again.isShowing());
        assertEquals("错误", String.valueOf(shadowOf(again).getTitle()));
        assertEquals("code 3,msg 非中国移动SIM卡", message(again));
    }

    @Test
    public void ringbackAndDownload() {
        sim("460001234567890");
        MusicPlayActivity play = ShareJobsTest.play(host);
        host.until(() -> "移动模块初始化成功".equals(ShadowToast.getTextOfLatestToast()));
        String id = MusicUtils.getInstance().getMusicInfo().mId; // in the catalogue both search

        AlertDialog ringback = buy(play, "设为移动彩铃", "购买彩铃");
        // Unpaid, the answer carries code 1 and the current song's id.
        assertEquals("code 1, 未付费，未订购彩铃 " + id, message(ringback));
        ok(ringback);
        ok(buy(play, "从移动下载", "下载到手机"));
        assertNull("unpaid: no link to open", shadowOf(host.app).peekNextStartedActivity());

        RingbackManagerInterface.setPaid(true);
        FullSongManagerInterface.setPaid(true);
        ringback = buy(play, "设为移动彩铃", "购买彩铃");
        assertEquals("code 0, 彩铃订购成功 " + id, message(ringback));
        ok(ringback);
        // With both flags paid, the download answer leads to an activity start that can be
        // inspected.
        ok(buy(play, "从移动下载", "下载到手机"));
        Intent open = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link is the yunfm.server property followed by /files/a, the song id and .wav; for an
        // id of 42 it ends in /files/a42.wav.
        assertEquals(System.getProperty("yunfm.server") + "/files/a" + id + ".wav", open.getDataString());
    }
}
