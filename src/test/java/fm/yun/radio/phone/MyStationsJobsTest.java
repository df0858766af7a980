/*
 * Exercises My stations in the phone app under Robolectric: logging test1 in, playing, deleting
 * and editing stations, and managing liked songs and seeds on the edit screen. setUp launches to
 * the main screen, and the tests drive list rows by tap or by long-press plus a context-menu
 * choice. They wait with host.until for the list or dialog state they expect. rows and collect
 * flatten visible texts into one bar-separated string, such as "|A|B|". row matches against that
 * string to find a child, and the assertions compare it whole. Warnings are read through dialog,
 * which gives the showing dialog's title or null.
 */
package fm.yun.radio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.yun.radio.common.MusicPlayServiceBase.PlayState;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.activity.playing.MusicPlayActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;
import fm.yun.radio.phone.modifysta.VarityCreateActivity;
import fm.yun.radio.phone.tabitem.MyRadioFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 11, my stations: the list and playing, the login prompt, deleting and editing a station. */
@RunWith(RobolectricTestRunner.class)
public class MyStationsJobsTest {
    AppHost host;
    MainActivityPhone main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.launchToMain();
        // Runs launch-time work for 1000 ms more before any test acts.
        host.run(1000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    ListView myList() {
        // Found by MyRadioFragment's tag in the support fragment manager. If that fragment is not
        // attached, the lookup gives null and getListView throws.
        return ((MyRadioFragment) main.getSupportFragmentManager().findFragmentByTag(MyRadioFragment.TAG)).getListView();
    }

    /** Logs in through the app's login screen; back on My stations once test1's stations show. */
    ListView login() {
        // The login screen is started straight from main, not through the menu.
        main.startActivity(new Intent(main, UserLoginActivity.class));
        host.signIn("test1@example.com");
        host.waitFor(MainActivityPhone.class);
        ListView list = myList();
        // test1's account must give exactly three rows (liked, 我的爵士, 热歌榜). settle then lets
        // remaining work finish before the rows are read.
        host.until(() -> list.getCount() == 3);
        host.settle();
        return list;
    }

    /** The row showing the text (waits until it shows). */
    View row(ListView list, String text) {
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final. Each poll scans only the drawn children and keeps the last match.
        View[] row = {null};
        host.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The bars make the match whole-field: "|林木|" is not found in "|林木 电台|".
                if (rows(list.getChildAt(i)).contains("|" + text + "|")) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The texts shown, each between bars. */
    static String rows(View v) {
        // Starts with a bar, and collect appends one after each text, so texts A and B give
        // "|A|B|".
        StringBuilder sb = new StringBuilder("|");
        collect(v, sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // An invisible or gone view is skipped with its whole subtree, and an empty TextView adds
        // nothing, so no empty pair of bars appears.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    void tap(ListView list, String text) {
        View row = row(list, text);
        // getPositionForView maps the drawn child back to its adapter position for
        // performItemClick.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        host.run(200);
    }

    /** Long-presses the row and picks the context menu's entry, as a user does. */
    void menu(ListView list, String text, String choice) {
        // The long click must be handled. The context menu is then read from the latest
        // AlertDialog's list, whose items are MenuItems matched by title.
        assertTrue(row(list, text).performLongClick());
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(choice)) {
                shadowOf(items).performItemClick(i);
                host.run(200);
                return;
            }
        }
        throw new AssertionError("no menu entry " + choice);
    }

    /** The title of the dialog showing (the app's warnings are titles). */
    String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The cast assumes the latest dialog is an AlertDialog. String.valueOf turns a null title
        // into "null" rather than null.
        return d != null && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
    }

    void playing(String stationId) {
        // Waits for the play screen and the PLAYING state, then checks the playing station's id
        // and runs 1000 ms more.
        host.waitFor(MusicPlayActivity.class);
        host.until(() -> MusicUtils.getInstance().getPlayState() == PlayState.PLAYING);
        assertEquals(stationId, MusicUtils.getInstance().getMusicStatioinId());
        host.run(1000);
    }

    @Test
    public void myStationsListAndPlay() {
        ListView list = login();
        // the liked station pinned first, then by name; only the own station has the edit button
        assertEquals("|红心 电台|我的爵士 电台|编辑|热歌榜 电台|最近大家都在听的歌|", rows(list));
        tap(list, "我的爵士 电台");
        playing("1001");
        assertTrue(host.texts().contains("正在收听：我的爵士"));
        host.back();
        host.waitFor(MainActivityPhone.class);
        // Back on the list, image_playing is shown on the row of the station that was playing.
        assertTrue(row(list, "我的爵士 电台").findViewById(R.id.image_playing).isShown());
        tap(list, "红心 电台");
        // The liked station's id is "-1".
        playing("-1");
        assertTrue(host.texts().contains("夜色爵士")); // test1's liked song
    }

    @Test
    public void loginPromptWhenLoggedOut() {
        // logged out with a station made on this device: the prompt offers to keep it in an account
        main.onClickEditCreate(null);
        host.until(() -> main.findViewById(R.id.edit_enter) != null);
        ((EditText) main.findViewById(R.id.edit_enter)).setText("林木");
        ListView hits = (ListView) main.findViewById(android.R.id.list);
        tap(hits, "林木");
        playing("1100"); // the new station
        host.back();
        host.waitFor(MainActivityPhone.class);
        ListView list = myList();
        row(list, "林木 电台");
        View prompt = main.findViewById(R.id.layout_login_prompt);
        assertTrue(prompt.isShown());
        prompt.findViewById(R.id.prompt_login).performClick();
        host.signIn("test1@example.com");
        // Signing in with a station made on this device asks whether to import it. Accepting adds
        // it to test1's three stations for four rows and hides the prompt.
        host.until(() -> main.getString(R.string.import_local_stations).equals(dialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(MainActivityPhone.class);
        host.until(() -> list.getCount() == 4);
        assertFalse(prompt.isShown());
    }

    @Test
    public void deleteStation() {
        ListView list = login();
        tap(list, "我的爵士 电台");
        playing("1001");
        host.back();
        host.waitFor(MainActivityPhone.class);
        assertFalse(row(list, "红心 电台").performLongClick()); // the pinned row has no menu
        menu(list, "我的爵士 电台", main.getString(R.string.delete));
        // After the delete the list drops from three rows to two.
        host.until(() -> list.getCount() == 2);
        host.settle();
        assertEquals("|红心 电台|热歌榜 电台|最近大家都在听的歌|", rows(list));
        host.until(() -> MusicUtils.getInstance().getPlayState() == PlayState.NONE); // it was playing
    }

    @Test
    public void editNameAndDescription() {
        ListView list = login();
        row(list, "我的爵士 电台").findViewById(R.id.imageButtonDetail).performClick();
        StationModifyActivity edit = host.waitFor(StationModifyActivity.class);
        host.until(() -> edit.findViewById(R.id.editTextName) != null);
        EditText name = (EditText) edit.findViewById(R.id.editTextName);
        assertEquals("我的爵士", name.getText().toString());
        // An empty name must stop the save with the station_name_is_null warning. The next save,
        // with a name and a description, returns to main, where the row shows both.
        name.setText("");
        edit.findViewById(R.id.buttonSave).performClick();
        host.run(200);
        assertEquals(main.getString(R.string.station_name_is_null), dialog());
        name.setText("夜晚爵士");
        ((EditText) edit.findViewById(R.id.editTextDescribe)).setText("睡前听");
        edit.findViewById(R.id.buttonSave).performClick();
        host.waitFor(MainActivityPhone.class);
        row(list, "夜晚爵士 电台");
        assertTrue(rows(list).contains("|夜晚爵士 电台|睡前听|编辑|"));
    }

    /** Opens the edit screen of 我的爵士 from the context menu, on the given tab; its list. */
    ListView editTab(ListView list, int tab) {
        // Opens the edit screen through the context menu rather than the row's edit button, then
        // switches to the given tab and waits until its list exists.
        menu(list, "我的爵士 电台", main.getString(R.string.mystation_modify_name));
        StationModifyActivity edit = host.waitFor(StationModifyActivity.class);
        host.until(() -> edit.findViewById(R.id.editTextName) != null);
        edit.findViewById(tab).performClick();
        host.until(() -> edit.findViewById(android.R.id.list) != null);
        return (ListView) edit.findViewById(android.R.id.list);
    }

    @Test
    public void likedAndDislikedSongs() {
        ListView list = login();
        tap(list, "我的爵士 电台");
        playing("1001");
        MusicPlayActivity play = (MusicPlayActivity) host.top();
        play.findViewById(R.id.button_next).performClick(); // past the liked 夜色爵士
        host.until(() -> host.texts().contains("雨天慢步"));
        host.run(1000);
        // The dislike goes to 雨天慢步, the song playing after next.
        play.findViewById(R.id.button_bad).performClick();
        host.run(1000);
        host.back();
        ListView liked = editTab(list, R.id.buttonLike);
        row(liked, "雨天慢步");
        assertEquals("|夜色爵士|蓝调乐队|雨天慢步|蓝调乐队|", rows(liked)); // under the like and dislike headers
        menu(liked, "夜色爵士", "删除");
        // Waits on the adapter's count, not on the drawn rows, before settle lets the list redraw.
        host.until(() -> liked.getAdapter().getCount() == 3);
        host.settle();
        assertEquals("|雨天慢步|蓝调乐队|", rows(liked));
    }

    /** The liked list still shows when the phone is locked for a moment while it loads. */
    @Test
    public void likedListAfterBriefLock() {
        ListView list = login();
        menu(list, "我的爵士 电台", main.getString(R.string.mystation_modify_name));
        StationModifyActivity edit = host.waitFor(StationModifyActivity.class);
        host.until(() -> edit.findViewById(R.id.editTextName) != null);
        edit.findViewById(R.id.buttonLike).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit); // locked while the list loads
        host.settle();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(edit); // unlocked
        host.until(() -> edit.findViewById(android.R.id.list) != null);
        ListView liked = (ListView) edit.findViewById(android.R.id.list);
        row(liked, "夜色爵士");
        assertEquals("|夜色爵士|蓝调乐队|", rows(liked));
    }

    /** From the seed list: the add row, a search, a tap on the hit. */
    void addSeed(ListView seeds, String query) {
        // Opens the add screen from the seed list's add row, types the query and taps the hit with
        // the same text. Where this leads depends on whether the seed is accepted.
        tap(seeds, "添加新种子");
        VarityCreateActivity add = host.waitFor(VarityCreateActivity.class);
        ((EditText) add.findViewById(R.id.edit_enter)).setText(query);
        tap(add.getListView(), query);
    }

    @Test
    public void seedsAddedBySearch() {
        ListView seeds = editTab(login(), R.id.buttonVarity);
        addSeed(seeds, "林木");
        host.waitFor(StationModifyActivity.class);
        row(seeds, "林木");
        // The new seed follows 蓝调乐队, ahead of the add row and the ＞ row.
        assertEquals("|蓝调乐队|林木|添加新种子|＞|", rows(seeds));
        addSeed(seeds, "林木");
        // The same singer a second time brings a duplicate warning instead of a return to the edit
        // screen.
        host.until(() -> "你已经添加过这个种子".equals(dialog()));
        host.back(); // the search screen stays
        // Three more singers bring the seeds to five.
        for (String singer : new String[] {"夏小雨", "铁轨乐团", "陈晓"}) {
            addSeed(seeds, singer);
            host.waitFor(StationModifyActivity.class);
            row(seeds, singer);
        }
        tap(seeds, "添加新种子"); // five seeds: full
        assertEquals("种子数量已达到最大", dialog());
        // The full warning keeps the edit screen on top instead of opening the add screen.
        assertTrue(host.top() instanceof StationModifyActivity);
    }

    @Test
    public void seedsRemoved() {
        ListView seeds = editTab(login(), R.id.buttonVarity);
        addSeed(seeds, "林木");
        host.waitFor(StationModifyActivity.class);
        menu(seeds, "蓝调乐队", main.getString(R.string.delete));
        // Once 蓝调乐队 is removed, the count is 2, and the rows show 林木 and the add row.
        host.until(() -> seeds.getCount() == 2);
        host.settle();
        assertEquals("|林木|添加新种子|＞|", rows(seeds));
        menu(seeds, "林木", main.getString(R.string.delete));
        // Deleting the only seed is refused with a warning, and the list stays as it was.
        host.until(() -> "不能删除最后一个种子".equals(dialog()));
        assertEquals("|林木|添加新种子|＞|", rows(seeds));
    }
}
