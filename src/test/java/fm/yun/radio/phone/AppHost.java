package fm.yun.radio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.common.nettask.GetrecentTask;
import fm.yun.radio.common.nettask.ImageManager;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's part, played in Robolectric: starts the backend stand-in and points the app
 * at it, launches the manifest's launcher activity, runs the main looper and background tasks,
 * starts the activities the app asks for (delivering results and new intents), and tells the
 * host's media player how long the served media are by reading their headers.
 */
public class AppHost {
    public final BackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Object[]> callers = new ArrayList<>(); // {caller activity, request code}
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new IdentityHashMap<>(); // by the app's clock
    private int quiet; // steps the background pool has been idle

    public AppHost() throws Exception {
        freshProcess();
        String url = System.getProperty("yunfm.server");
        int port = url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        server = BackendServer.start(port);
        System.setProperty("yunfm.server", "http://127.0.0.1:" + server.getPort());
        ShadowChoreographer.setPaused(true); // frames come with the clock, as on a 60 Hz display
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaLength(source), 0));
    }

    /** The app's statics as a new process has them: an earlier run in this JVM leaves its own. */
    private static void freshProcess() {
        PhoneApplication.sSessionId = PhoneApplication.NO_LOGIN;
        MusicUtils.getInstance().release();
        MainActivityPhone.mHomeSelect = null;
        GetrecentTask.sUpdateAlert = false;
        ReflectionHelpers.setStaticField(DownloadSong.class, "mDownloadSong", null);
        ReflectionHelpers.setStaticField(ImageManager.class, "sDirRoot", null);
        ReflectionHelpers.setStaticField(ImageManager.class, "sSetUrl", new HashSet<String>()); // downloads left unfinished
    }

    /** Ends the run: the app's background tasks finish first, as a process's do before it ends. */
    public void close() {
        long end = System.currentTimeMillis() + 10000;
        for (quiet = 0; !idle() && System.currentTimeMillis() < end; ) { }
        server.stop();
    }

    /** Runs the app until its background tasks are done and have handed on their answers. */
    public void settle() {
        quiet = 0;
        until(this::idle);
    }

    /** Takes one step; true once the background pool has stayed idle over several steps. */
    private boolean idle() {
        step();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        return quiet >= 5;
    }

    /** Starts the launcher activity, as tapping the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, null, -1);
        return top();
    }

    /** From the launcher past the first start's help pages to the main screen, its tab and downloads loaded. */
    public MainActivityPhone launchToMain() {
        launch();
        waitFor(HelpActivity.class);
        back();
        MainActivityPhone main = waitFor(MainActivityPhone.class);
        until(() -> main.getSupportFragmentManager().getFragments().size() > 0);
        settle(); // the start's downloads stored
        return main;
    }

    /** On the login screen: signs in with the stand-in accounts' password. */
    public void signIn(String email) {
        Activity login = waitFor(UserLoginActivity.class);
        ((TextView) login.findViewById(R.id.edit_name)).setText(email);
        ((TextView) login.findViewById(R.id.edit_code)).setText("123456");
        login.findViewById(R.id.button_login).performClick();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app until the top activity is of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls) {
        until(() -> cls.isInstance(top()));
        return (T) top();
    }

    /** Runs the main looper, the clock and background tasks until the condition holds. */
    public void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; top is " + top() + "; screen: " + texts());
                }
                step();
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the app run for the given time of its clock. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        alarms();
        follow();
    }

    /**
     * The alarm service's part: sends the PendingIntent of each alarm whose time has come. A wall
     * clock (RTC) alarm is due that long after it was set, by the app's clock: the app reads the
     * real wall clock, which the host's clock does not move.
     */
    private void alarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (!alarmsDue.containsKey(a)) {
                alarmsDue.put(a, a.type > AlarmManager.RTC ? a.triggerAtTime
                        : SystemClock.elapsedRealtime() + a.triggerAtTime - System.currentTimeMillis());
            }
            if (alarmsDue.get(a) <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(a);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void follow() {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing()) {
                    finish(i);
                    moved = true;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ShadowActivity.IntentForResult r = shadowOf(stack.get(i).get()).getNextStartedActivityForResult();
                if (r != null) {
                    shadowOf(app).getNextStartedActivity();
                    start(r.intent, stack.get(i).get(), r.requestCode);
                    moved = true;
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                shadowOf(app).getNextStartedActivityForResult(); // the same start, logged twice
                start(next, null, -1);
                moved = true;
            }
        }
    }

    private void finish(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Object[] caller = callers.remove(i);
        boolean wasTop = i == stack.size();
        c.pause().stop().destroy();
        ShadowActivity shadow = shadowOf(c.get());
        if (caller[0] != null && (Integer) caller[1] >= 0) {
            shadowOf((Activity) caller[0]).receiveResult(c.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null) {
            return; // no activity of the app answers it (a browser, the gallery...)
        }
        String name = intent.getComponent().getClassName();
        int mode;
        try {
            mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (Exception e) {
            throw new AssertionError("not in the manifest: " + name);
        }
        boolean reuse = mode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        for (int i = stack.size() - 1; reuse && i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(name)) {
                while (stack.size() > i + 1) {
                    stack.get(stack.size() - 1).get().finish();
                    finish(stack.size() - 1);
                }
                stack.get(i).pause().newIntent(intent).resume();
                return;
            }
        }
        if (!stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // its pending frame first, as on a display
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            callers.add(new Object[] {caller, requestCode});
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the device: the top activity is made anew in the other orientation, as the system does. */
    public void rotate() {
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        stack.get(stack.size() - 1).configurationChange();
    }

    /** Presses the back key on the top activity. */
    public void back() {
        top().onBackPressed();
        step();
    }

    /** The texts the top activity shows, in layout order. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The length in ms a device learns by decoding: read from the WAV header of the media. */
    static int mediaLength(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = String.valueOf(f.get(source));
            try (InputStream in = s.startsWith("http") ? new URL(s).openStream() : new FileInputStream(s)) {
                byte[] h = new byte[44];
                new DataInputStream(in).readFully(h);
                int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
                int size = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (h[43] & 0xff) << 24;
                return (int) (size * 1000L / byteRate);
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read media " + source, e);
        }
    }
}
