/*
 * Runs ClipboardListener, the foreground service that follows the clipboard, under Robolectric.
 * Each start builds a new instance and sends it one start command; the tests then change the
 * clipboard through the base helpers and check the notification text, the stored history and the
 * quick-access icon the window manager holds. They also cover the icon's drag and tap, hiding it
 * while the floating editor runs, and the restart alarm set when the task is swiped away.
 */
package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Set;

public class ClipboardListenerTest extends HostBase {
    ClipboardListener service;

    /**
     * Flags 0 and start id 1; the field is overwritten, so later checks read the newest instance.
     */
    ClipboardListener start() {
        service = Robolectric.buildService(ClipboardListener.class, new Intent(app, ClipboardListener.class))
                .create().startCommand(0, 1).get();
        return service;
    }

    /**
     * Reads the text of the notification the service posts under this id; the tests expect
     * "Clipboard: " followed by the clip.
     */
    String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(14889).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startShowsClipboardInForegroundNotification() {
        setClip("current clip");
        start();
        assertEquals("Clipboard: current clip",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(service).isForegroundStopped());
        // When isListening is off, the next start command takes the service out of the foreground.
        prefs.edit().putBoolean("isListening", false).commit();
        start();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * With maxHistory 2 and two clips already stored, the one-letter clip leaves the set at two
     * ids. After the next clip, id 2 is kept while the oldest, id 1, and its message key are gone.
     * The icon is attached after 20 ms and removed after another 5100 ms.
     */
    @Test
    public void clipChangeJoinsTrimmedHistoryUpdatesNotificationAndShowsIconForFiveSeconds() {
        prefs.edit().putBoolean("enableHistory", true).putInt("maxHistory", 2).commit();
        storeClip("historyClips", "1", "oldest", "01/01/20 10:00:00");
        storeClip("historyClips", "2", "newer", "01/01/21 10:00:00");
        start();
        setClip("a");
        assertEquals(2, prefs.getStringSet("historyClips", null).size());
        setClip("new clip");
        Set<String> history = prefs.getStringSet("historyClips", null);
        assertTrue(history.contains("2"));
        assertFalse(history.contains("1"));
        assertFalse(prefs.contains("1message"));
        assertEquals("Clipboard: new clip", notificationText());
        View icon = overlays().get(0);
        idle(20);
        assertTrue(icon.isAttachedToWindow());
        idle(5100);
        assertFalse(icon.isAttachedToWindow());
    }

    @Test
    public void quickIconTapOpensEditorAndDragStoresPosition() {
        start();
        setClip("first");
        View icon = overlays().get(0).findViewById(R.id.collapsed_iv);
        touch(icon, MotionEvent.ACTION_DOWN, 0, 0);
        touch(icon, MotionEvent.ACTION_MOVE, 25, 35);
        touch(icon, MotionEvent.ACTION_UP, 25, 35);
        // Dragging from (0, 0) to (25, 35) stores those coordinates, and the icon stays on screen.
        assertEquals(25, prefs.getInt("xPositionTrig", 0));
        assertEquals(35, prefs.getInt("yPositionTrig", 0));
        assertTrue(overlays().contains(icon.getRootView()));
        touch(icon, MotionEvent.ACTION_DOWN, 50, 50);
        // A one-pixel move between down and up still counts as a tap: it opens the editor and
        // removes the icon.
        touch(icon, MotionEvent.ACTION_UP, 51, 50);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipBoard.class.getName(), editor.getComponent().getClassName());
        assertTrue(overlays().isEmpty());
        start();
        setClip("second");
        List<View> icons = overlays();
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) icons.get(icons.size() - 1).getLayoutParams();
        // A later icon is placed from the top-left corner at the stored x of 25.
        assertEquals(Gravity.TOP | Gravity.START, placed.gravity);
        assertEquals(25, placed.x);
    }

    @Test
    public void quickIconStaysHiddenWhileFloatingEditorRuns() {
        ActivityManager.RunningServiceInfo floating = new ActivityManager.RunningServiceInfo();
        floating.service = new ComponentName(app, FloatingClipboard.class);
        // Lists FloatingClipboard among the running services so the listener sees it, and then it
        // adds no icon.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(floating));
        start();
        setClip("new clip");
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void swipedTaskSchedulesRestartOneSecondLater() {
        start().onTaskRemoved(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Robolectric's clock stands still, so the alarm set for one second after removal still
        // equals elapsedRealtime() + 1000 when checked.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        assertEquals(ClipboardListener.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationFollowsClipsWithHistoryOff() {
        setClip("old clip");
        start();
        setClip("new clip");
        assertEquals("Clipboard: new clip", notificationText());
        // With history off the notification still follows each clip, but no history set is
        // written.
        assertFalse(prefs.contains("historyClips"));
    }
}
