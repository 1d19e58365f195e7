package galrotix.clipboardeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Robolectric as the device: the app, its preferences and clipboard, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostBase {
    Application app;
    SharedPreferences prefs;
    ClipboardManager clipboard;

    @Before
    public void setUpHost() {
        // Frames come as the clock moves, as on a device: the editors re-size their panels on
        // every layout pass.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ClipboardSettings", Context.MODE_PRIVATE);
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The launcher's intent for this app, as the manifest gives it. */
    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    void setClip(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    String clip() {
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Stores a clip under the keys the app writes, in the id set "savedClips" or "historyClips". */
    void storeClip(String list, String id, String message, String time) {
        Set<String> ids = new HashSet<>(prefs.getStringSet(list, new HashSet<>()));
        ids.add(id);
        prefs.edit().putString(id + "ID", id).putString(id + "message", message)
                .putString(id + "schedTime", time).putStringSet(list, ids).commit();
    }

    /** The last start of the given service, or null. */
    Intent started(Class<?> service) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /** The overlay windows' views, as the window manager holds them. */
    List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** Lets the clock run frame by frame, as idleFor jumps to its end before running what is due. */
    static void idle(long millis) {
        for (long run = 0; run < millis; run += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void type(View editor, String text) {
        ((TextView) editor).setText(text);
    }

    static boolean shook(View view) {
        return view.getAnimation() != null;
    }

    /** The messages a clip list shows, top to bottom. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((ClipboardItem) list.getAdapter().getItem(i)).getMessage());
        }
        return rows;
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
