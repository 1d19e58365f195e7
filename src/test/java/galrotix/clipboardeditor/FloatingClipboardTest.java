/*
 * Runs FloatingClipboard, the service that shows the editor in an overlay window, through the
 * shared editor test and its own. start passes the text in CONTENTS, as ClipBoard does, and root()
 * takes the last view the window manager holds, so lookups reach the current window even after it
 * is rebuilt. A tapped clip opens a popup menu rather than a dialog, and pick taps the menu row
 * whose item id matches. Share, rate and the switch to the full editor each stop the service after
 * starting their activity.
 */
package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FloatingClipboardTest extends EditorHostBase {
    ServiceController<FloatingClipboard> controller;
    FloatingClipboard service;

    /** Starts the floating editor as ClipBoard does, with the text in CONTENTS. */
    FloatingClipboard start(String contents) {
        // Builds, creates and sends one start command; controller is kept so tests can destroy the
        // service and check what it saves.
        Intent intent = new Intent(app, FloatingClipboard.class).putExtra("CONTENTS", contents);
        controller = Robolectric.buildService(FloatingClipboard.class, intent).create().startCommand(0, 1);
        service = controller.get();
        return service;
    }

    @Override
    void openWith(String contents) {
        start(contents);
    }

    /** The overlay window's view, as the window manager holds it. */
    @Override
    View root() {
        // A theme change adds a new overlay after the old one, so the last view is the live
        // window.
        List<View> views = overlays();
        return views.get(views.size() - 1);
    }

    /**
     * Taps every row of the latest popup's list whose MenuItem id matches; if none matches,
     * nothing is tapped, and the idle still runs.
     */
    void pick(int item) {
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                tapRow(menu, i);
            }
        }
        idle(20);
    }

    @Test
    public void startShowsPassedTextOrClipboardInOverlayWithNotification() {
        setClip("from clipboard");
        start("passed text");
        assertEquals("passed text", text(view(R.id.textView)));
        assertEquals("Floating editor active",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
        // Starting the floating editor stops the clipboard listener, as opening the activity does.
        assertEquals(ClipboardListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        start("ok");
        // A two-letter CONTENTS value falls back to the clipboard, matching the activity's
        // handling of "ab".
        assertEquals("from clipboard", text(view(R.id.textView)));
    }

    /**
     * Saving unchanged text toasts; a changed save writes the clipboard; star adds a saved row;
     * clear empties both; share with empty text shakes, and with text starts a chooser and stops
     * the service.
     */
    @Test
    public void saveClearStarAndShare() {
        start("original");
        click(R.id.save);
        assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
        type(view(R.id.textView), "changed");
        click(R.id.save);
        assertEquals("changed", clip());
        click(R.id.star);
        assertEquals(List.of("changed"), rows((ListView) view(R.id.savedList)));
        click(R.id.clear);
        assertEquals("", clip());
        assertEquals("", text(view(R.id.textView)));
        click(R.id.share);
        assertTrue(shook(view(R.id.layEd1)));
        type(view(R.id.textView), "share me");
        click(R.id.share);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Append adds the clip to the end of the editor text, copy replaces it, and delete removes the
     * row and its id.
     */
    @Test
    public void tappedClipsOfferDeleteAppendCopy() {
        prefs.edit().putBoolean("enableHistory", true).commit();
        storeClip("savedClips", "1", "saved clip", "01/01/20 10:00:00");
        storeClip("historyClips", "2", "old clip", "01/01/20 10:00:00");
        start("abc");
        ListView saved = (ListView) view(R.id.savedList);
        click(R.id.favs);
        tapRow(saved, 0);
        pick(R.id.append);
        assertEquals("abcsaved clip", text(view(R.id.textView)));
        click(R.id.favs);
        tapRow(saved, 0);
        pick(R.id.copy);
        assertEquals("saved clip", text(view(R.id.textView)));
        click(R.id.favs);
        tapRow(saved, 0);
        pick(R.id.delete);
        assertTrue(rows(saved).isEmpty());
        ListView history = (ListView) view(R.id.historyList);
        click(R.id.historyOpen);
        tapRow(history, 0);
        pick(R.id.delete);
        assertTrue(rows(history).isEmpty());
        assertTrue(prefs.getStringSet("historyClips", null).isEmpty());
    }

    /**
     * Notification, history and quick icon each block clearing the listener box while checked, and
     * each shakes in turn until all are off. With the listener off, turning history on shakes the
     * listener box and leaves enableHistory false. Unlike the activity, no confirmation dialog is
     * raised.
     */
    @Test
    public void settingsShakeWhereTheActivityAsks() {
        prefs.edit().putBoolean("enableHistory", true).commit();
        start("abc");
        check(R.id.listener, false);
        assertTrue(shook(view(R.id.showInNotif)));
        check(R.id.showInNotif, false);
        check(R.id.listener, false);
        assertTrue(shook(view(R.id.history)));
        check(R.id.history, false);
        check(R.id.listener, false);
        assertTrue(shook(view(R.id.quickIcon)));
        check(R.id.quickIcon, false);
        check(R.id.listener, false);
        assertFalse(prefs.getBoolean("isListening", true));
        check(R.id.history, true);
        assertTrue(shook(view(R.id.listener)));
        assertFalse(prefs.getBoolean("enableHistory", true));
        check(R.id.quickIcon, true);
        assertFalse(checked(R.id.quickIcon));
        check(R.id.autoSave, true);
        assertTrue(prefs.getBoolean("autoSave", false));
    }

    @Test
    public void darkThemeRebuildsWindowWithItsTextAndBarKeepsTwo() {
        prefs.edit().putBoolean("autoSave", true).commit();
        start("Quarterly report");
        type(view(R.id.textView), "Quarterly report: send to Ana by Thursday");
        ((SeekBar) view(R.id.seekBar)).setProgress(0);
        assertEquals(2, prefs.getInt("maxHistory", 0));
        assertEquals("Max history items: 2", text(view(R.id.seekLabel)));
        View light = root();
        check(R.id.darkTheme, true);
        // Dark theme removes the old window and adds a new one, keeping the box checked and the
        // unsaved text.
        assertNotSame(light, root());
        assertFalse(light.isAttachedToWindow());
        assertEquals(R.style.AppThemeDark, service.getThemeResId());
        assertTrue(checked(R.id.darkTheme));
        assertEquals("Quarterly report: send to Ana by Thursday", text(view(R.id.textView)));
        controller.destroy();
        // With autoSave on, destroying the service writes the editor text to the clipboard.
        assertEquals("Quarterly report: send to Ana by Thursday", clip());
    }

    /**
     * About swaps the about panel and the main container on each click. Rate opens the store page
     * and stops the service. Feedback toasts when no mail app resolves and sends the subject line
     * otherwise.
     */
    @Test
    public void aboutPanelTogglesAndLeadsToRateAndFeedback() {
        start("abc");
        click(R.id.about);
        assertEquals(View.VISIBLE, view(R.id.aboutCont).getVisibility());
        assertEquals(View.GONE, view(R.id.mainContainer).getVisibility());
        click(R.id.about);
        assertEquals(View.GONE, view(R.id.aboutCont).getVisibility());
        click(R.id.rate);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("id=galrotix.clipboardeditor"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(app).checkActivities(true);
        click(R.id.feedback);
        assertEquals("No application installed to handle email", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        click(R.id.feedback);
        assertEquals("Clipboard Editor V1.0 Feedback", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void floatingBoxOpensEditorWithTextAndStops() {
        prefs.edit().putBoolean("isFloating", true).commit();
        start("abc");
        type(view(R.id.textView), "to the editor");
        // Clearing the floating box hands the current text to the full editor in CONTENTS, clears
        // isFloating and stops the service.
        check(R.id.floating, false);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipBoard.class.getName(), editor.getComponent().getClassName());
        assertEquals("to the editor", editor.getStringExtra("CONTENTS"));
        assertFalse(prefs.getBoolean("isFloating", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragStoresPositionCloseStopsDestroyAutoSavesAndRestartsListener() {
        prefs.edit().putBoolean("autoSave", true).commit();
        start("abc");
        View root = view(R.id.root_container);
        touch(root, MotionEvent.ACTION_DOWN, 10, 10);
        touch(root, MotionEvent.ACTION_MOVE, 40, 50);
        touch(root, MotionEvent.ACTION_UP, 40, 50);
        // The stored position matches the drag's offsets, 40 − 10 and 50 − 10, and the window's
        // own x follows.
        assertEquals(30, prefs.getInt("xPositionClip", 0));
        assertEquals(40, prefs.getInt("yPositionClip", 0));
        assertEquals(30, ((WindowManager.LayoutParams) root.getLayoutParams()).x);
        click(R.id.close);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Text typed after close is still saved when the service is destroyed, since autoSave is
        // on.
        type(view(R.id.textView), "edited");
        service.onTaskRemoved(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Removing the task sets an alarm whose intent restarts the floating editor.
        assertEquals(FloatingClipboard.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        controller.destroy();
        assertEquals("edited", clip());
        shadowOf(app).clearStartedServices();
        // The listener is not restarted at once; it has started again within 8000 ms of the
        // destroy.
        idle(8000);
        assertTrue(started(ClipboardListener.class) != null);
    }

    /**
     * Deleting by id removes each clip's "<id>ID" key, as it does in the activity.
     */
    @Test
    public void deletingClipsRemovesTheirIdKey() {
        storeClip("savedClips", "1", "saved", "01/01/20 10:00:00");
        storeClip("historyClips", "2", "history", "01/01/20 10:00:00");
        start("abc").deleteSavedClip("1");
        service.deleteHistoryClip("2");
        assertFalse(prefs.contains("1ID"));
        assertFalse(prefs.contains("2ID"));
    }

    /**
     * With the listener off, checking the notification box is refused by shaking the listener box,
     * leaving the box unchecked and the preference false; the activity asks with a dialog instead.
     */
    @Test
    public void notificationBoxNeedsTheListeningBoxAsItStands() {
        prefs.edit().putBoolean("postToNotification", false).putBoolean("quickIcon", false).commit();
        start("abc");
        check(R.id.listener, false);
        check(R.id.showInNotif, true);
        assertFalse(checked(R.id.showInNotif));
        assertFalse(prefs.getBoolean("postToNotification", true));
        assertTrue(shook(view(R.id.listener)));
    }
}
