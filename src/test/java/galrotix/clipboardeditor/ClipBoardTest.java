/*
 * Drives the main editor activity through Robolectric. It checks which text the editor opens with,
 * how save, clear, share and star act on the clipboard and the stored preferences, how the saved
 * and history panels handle a tapped clip, and how the settings boxes refuse or ask before
 * changing one another. open builds and fully sets up a new ClipBoard on every call and overwrites
 * controller and activity, so root() and view() always look inside the most recently opened
 * screen. The inherited EditorHostBase test runs here too: openWith passes its text in the
 * CONTENTS extra.
 */
package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClipBoardTest extends EditorHostBase {
    ActivityController<ClipBoard> controller;
    ClipBoard activity;

    /**
     * setup() runs create, start and resume, so the returned activity is already on screen; each
     * call replaces the fields that the view helpers read.
     */
    ClipBoard open(Intent intent) {
        controller = Robolectric.buildActivity(ClipBoard.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * The first test shows that with this intent and nothing shared, the editor shows the
     * clipboard's current text.
     */
    ClipBoard open() {
        return open(launcher());
    }

    @Override
    void openWith(String contents) {
        open(new Intent().putExtra("CONTENTS", contents));
    }

    @Override
    View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Casts to the AppCompat AlertDialog so the standard BUTTON_POSITIVE or BUTTON_NEGATIVE button
     * can be fetched and clicked, then idles briefly so whatever the click posts has run before
     * the caller asserts.
     */
    static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle(20);
    }

    /**
     * The opening text comes from the shared EXTRA_TEXT first, then CONTENTS, then the clipboard.
     */
    @Test
    public void opensWithSharedTextElseContentsElseClipboard() {
        setClip("from clipboard");
        assertEquals("from clipboard", text(open().findViewById(R.id.textView)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared");
        // Confirms that the manifest routes a plain-text ACTION_SEND to this activity, so other
        // apps can share into it.
        assertEquals(ClipBoard.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        assertEquals("shared", text(open(send).findViewById(R.id.textView)));
        // A share with no EXTRA_TEXT opens empty and does not fall back to the clipboard, so the
        // save that follows has nothing changed to write.
        assertEquals("", text(open(new Intent(Intent.ACTION_SEND).setType("text/plain")).findViewById(R.id.textView)));
        click(R.id.save);
        assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
        // While the editor is open it stops the clipboard listener service.
        assertEquals(ClipboardListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A two-letter CONTENTS value is passed over in favour of the clipboard, but a
        // three-letter one is used.
        assertEquals("from clipboard", text(open(new Intent().putExtra("CONTENTS", "ab")).findViewById(R.id.textView)));
        assertEquals("abc", text(open(new Intent().putExtra("CONTENTS", "abc")).findViewById(R.id.textView)));
        assertEquals(View.VISIBLE, view(R.id.stopwatchView).getVisibility());
        // The mic button is hidden here, where no speech recogniser has been registered, unlike in
        // micFillsEditorWithFirstResult.
        assertEquals(View.GONE, view(R.id.voice1).getVisibility());
    }

    @Test
    public void saveWritesChangedTextToClipboardAndHistory() {
        prefs.edit().putBoolean("enableHistory", true).commit();
        setClip("old");
        open();
        click(R.id.save);
        assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
        // Saving unchanged text both toasts and shakes the editor's layout.
        assertTrue(shook(view(R.id.layEd1)));
        type(view(R.id.textView), "new text");
        click(R.id.save);
        assertEquals("Saved to clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("new text", clip());
        // With history on, a changed save also adds the new text as the first history row.
        assertEquals(List.of("new text"), rows((ListView) view(R.id.historyList)));
    }

    @Test
    public void clearEmptiesClipboardAndEditor() {
        setClip("something");
        open();
        click(R.id.clear);
        assertEquals("", clip());
        assertEquals("", text(view(R.id.textView)));
        assertEquals("Clipboard cleared", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sharing wraps an ACTION_SEND carrying the editor text in a chooser; with empty text nothing
     * is started and the editor shakes instead.
     */
    @Test
    public void shareSendsTextThroughChooserAndShakesWhenEmpty() {
        setClip("share me");
        open();
        click(R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
        type(view(R.id.textView), "");
        click(R.id.share);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shook(view(R.id.layEd1)));
    }

    /**
     * Starring puts the current text at the top of the saved list, above the clip stored earlier;
     * empty text adds no row.
     */
    @Test
    public void starSavesClipNewestFirstAndShakesWhenEmpty() {
        storeClip("savedClips", "1", "older", "01/01/20 10:00:00");
        setClip("star me");
        open();
        click(R.id.star);
        assertEquals("Clip saved", ShadowToast.getTextOfLatestToast());
        ListView saved = (ListView) view(R.id.savedList);
        assertEquals(List.of("star me", "older"), rows(saved));
        type(view(R.id.textView), "");
        click(R.id.star);
        assertTrue(shook(view(R.id.layEd1)));
        assertEquals(2, rows(saved).size());
    }

    /**
     * The saved and history dialogs share one layout under different titles: yes copies the clip
     * into the editor and clipboard, neutral appends it to the editor text, and no deletes it.
     */
    @Test
    public void tappedClipsCopyAppendAndDelete() {
        prefs.edit().putBoolean("enableHistory", true).commit();
        storeClip("savedClips", "1", "saved clip", "01/01/20 10:00:00");
        storeClip("historyClips", "2", "old clip", "01/01/20 10:00:00");
        setClip("x");
        open();
        ListView saved = (ListView) view(R.id.savedList);
        ListView history = (ListView) view(R.id.historyList);
        // Opens the saved panel before tapping a row, as a user would.
        click(R.id.favs);
        tapRow(saved, 0);
        assertEquals("Clip", text(dialog().findViewById(R.id.title)));
        dialog().findViewById(R.id.yesButton).performClick();
        assertEquals("saved clip", text(view(R.id.textView)));
        assertEquals("saved clip", clip());
        // After a copy the main container is visible again, so the panel has closed.
        assertEquals(View.VISIBLE, view(R.id.mainContainer).getVisibility());
        click(R.id.historyOpen);
        tapRow(history, 0);
        assertEquals("History clip", text(dialog().findViewById(R.id.title)));
        dialog().findViewById(R.id.neutralButton).performClick();
        // Append joins the history clip to the end of the current text with no separator.
        assertEquals("saved clipold clip", text(view(R.id.textView)));
        click(R.id.historyOpen);
        tapRow(history, 0);
        dialog().findViewById(R.id.noButton).performClick();
        assertTrue(rows(history).isEmpty());
        click(R.id.favs);
        tapRow(saved, 0);
        dialog().findViewById(R.id.noButton).performClick();
        assertTrue(rows(saved).isEmpty());
        // Deleting the last saved clip leaves the stored id set empty rather than removing it.
        assertTrue(prefs.getStringSet("savedClips", null).isEmpty());
    }

    /**
     * Rows are ordered by their stored time, newest first, and saving past the limit drops the
     * oldest.
     */
    @Test
    public void historyPanelListsNewestFirstTrimmedToTheBar() {
        prefs.edit().putBoolean("enableHistory", true).commit();
        storeClip("historyClips", "1", "oldest", "01/01/20 10:00:00");
        storeClip("historyClips", "2", "newer", "01/01/21 10:00:00");
        open();
        ListView history = (ListView) view(R.id.historyList);
        assertEquals(List.of("newer", "oldest"), rows(history));
        ((SeekBar) view(R.id.seekBar)).setProgress(1);
        assertEquals(2, ((SeekBar) view(R.id.seekBar)).getProgress());
        assertEquals("Max history items: 2", text(view(R.id.seekLabel)));
        type(view(R.id.textView), "newest");
        click(R.id.save);
        assertEquals(List.of("newest", "newer"), rows(history));
        // Trimming the oldest clip also removes that clip's message key from the preferences.
        assertFalse(prefs.contains("1message"));
    }

    /**
     * Each dependent box (notification, quick icon) blocks turning the listener off while it is
     * checked, and none can be turned on while the listener is off.
     */
    @Test
    public void settingsDarkThemeAutoSaveAndListenerGuards() {
        open();
        check(R.id.autoSave, true);
        assertTrue(prefs.getBoolean("autoSave", false));
        // Clearing the listener box while the notification box is on is refused: the blocking box
        // shakes and the listener stays checked.
        check(R.id.listener, false);
        assertTrue(shook(view(R.id.showInNotif)));
        assertTrue(checked(R.id.listener));
        check(R.id.showInNotif, false);
        assertFalse(prefs.getBoolean("postToNotification", true));
        check(R.id.listener, false);
        assertTrue(shook(view(R.id.quickIcon)));
        assertTrue(checked(R.id.listener));
        check(R.id.quickIcon, false);
        // Without overlay permission, toggling the quick icon box opens the permission dialog and
        // writes no quickIcon preference.
        assertEquals(app.getString(R.string.additonal_perms_req), text(dialog().findViewById(R.id.title)));
        assertFalse(prefs.contains("quickIcon"));
        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays are allowed the toggle goes through, and turning it off stores false.
        check(R.id.quickIcon, true);
        check(R.id.quickIcon, false);
        assertFalse(prefs.getBoolean("quickIcon", true));
        // With both dependents off, the listener box can finally be cleared.
        check(R.id.listener, false);
        assertFalse(prefs.getBoolean("isListening", true));
        check(R.id.quickIcon, true);
        // Now that the listener is off, turning the quick icon on is refused by shaking the
        // listener box.
        assertTrue(shook(view(R.id.listener)));
        assertFalse(checked(R.id.quickIcon));
        check(R.id.darkTheme, true);
        // The dark theme box restarts the activity; opening the started intent shows it picks up
        // the dark style.
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipBoard.class.getName(), reopen.getComponent().getClassName());
        assertEquals(R.style.AppThemeDark, open(reopen).getThemeResId());
    }

    /**
     * With the listener off, the notification and history boxes ask before turning it on, and
     * turning history off asks before the stored history is cleared.
     */
    @Test
    public void settingsHistoryAndNotificationAskForTheListener() {
        prefs.edit().putBoolean("isListening", false).putBoolean("postToNotification", false)
                .putBoolean("quickIcon", false).commit();
        storeClip("historyClips", "1", "old clip", "01/01/20 10:00:00");
        open();
        check(R.id.showInNotif, true);
        Dialog asked = dialog();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checked(R.id.showInNotif));
        // The same dialog is still the latest after the answer, so a refusal raises no second
        // dialog.
        assertSame(asked, dialog());
        assertFalse(asked.isShowing());
        assertFalse(prefs.getBoolean("postToNotification", true));
        check(R.id.history, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("enableHistory", false));
        // Accepting history also turns listening on and checks the listener box, since history
        // needs the listener.
        assertTrue(prefs.getBoolean("isListening", false));
        assertTrue(checked(R.id.listener));
        assertEquals(View.VISIBLE, view(R.id.historyOpen).getVisibility());
        check(R.id.history, false);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining the confirmation puts the history box back on.
        assertTrue(checked(R.id.history));
        check(R.id.history, false);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("enableHistory", true));
        // Confirming removes the history id set along with each clip's message key.
        assertFalse(prefs.contains("historyClips"));
        assertFalse(prefs.contains("1message"));
    }

    /**
     * With isFloating set and overlays allowed, opening hands the clipboard text to
     * FloatingClipboard in CONTENTS and ends the activity after a short delay.
     */
    @Test
    public void floatingAtStartHandsTextToFloatingEditorAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("isFloating", true).commit();
        setClip("float me");
        open();
        assertEquals("float me", started(FloatingClipboard.class).getStringExtra("CONTENTS"));
        idle(500);
        assertTrue(activity.isFinishing());
        controller.destroy();
        shadowOf(app).clearStartedServices();
        setClip("after it closed");
        // Once the activity is destroyed, a clipboard change no longer starts the listener
        // service.
        assertNull(started(ClipboardListener.class));
    }

    /**
     * Without overlay permission the floating box starts nothing and instead offers the system
     * overlay settings for this package.
     */
    @Test
    public void floatingBoxWithoutOverlayPermissionLeadsToItsSettings() {
        open();
        check(R.id.floating, true);
        assertNull(started(FloatingClipboard.class));
        dialog().findViewById(R.id.yesButton).performClick();
        // The settings screen is started for a result, so the activity is told when the user
        // returns.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:galrotix.clipboardeditor", settings.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        check(R.id.floating, false);
        assertTrue(prefs.getBoolean("isFloating", false));
        // After the permission is granted, the next toggle stores isFloating and starts the
        // floating editor with the editor's text, which is empty here since no clip was set.
        assertEquals("", started(FloatingClipboard.class).getStringExtra("CONTENTS"));
    }

    @Test
    public void micFillsEditorWithFirstResult() {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "speech";
        recogniser.activityInfo.name = "speech.Recogniser";
        // Registers an activity for ACTION_RECOGNIZE_SPEECH so that a recogniser resolves and the
        // mic button has something to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        open();
        click(R.id.voice1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("spoken words", "spoken word")));
        // Only the first of the returned matches replaces the editor text.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("spoken words", text(view(R.id.textView)));
    }

    /**
     * The about dialog's yes button opens the store page, neutral sends feedback by email, and no
     * closes it.
     */
    @Test
    public void aboutOffersRateFeedbackAndClose() {
        open();
        click(R.id.about);
        dialog().findViewById(R.id.yesButton).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=galrotix.clipboardeditor", rate.getDataString());
        click(R.id.about);
        dialog().findViewById(R.id.neutralButton).performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertTrue(feedback.getDataString().startsWith("mailto:"));
        assertEquals("Clipboard Editor V1.0 Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // With activity checking on, starting an unresolvable intent throws
        // ActivityNotFoundException; the activity catches it and shows a toast instead.
        shadowOf(app).checkActivities(true);
        dialog().findViewById(R.id.neutralButton).performClick();
        assertEquals("No application installed to handle email", ShadowToast.getTextOfLatestToast());
        Dialog about = dialog();
        about.findViewById(R.id.noButton).performClick();
        assertFalse(about.isShowing());
    }

    /**
     * Back from the settings panel returns to the main container instead of leaving. Close saves
     * the edited text when autoSave is on, starts the listener again and finishes after a delay.
     */
    @Test
    public void exitAutoSavesRestartsListenerAndFinishes() {
        prefs.edit().putBoolean("autoSave", true).commit();
        setClip("orig");
        open();
        click(R.id.sets);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.mainContainer).getVisibility());
        assertEquals(View.GONE, view(R.id.settings).getVisibility());
        type(view(R.id.textView), "edited");
        shadowOf(app).clearStartedServices();
        click(R.id.close);
        assertEquals("edited", clip());
        assertTrue(started(ClipboardListener.class) != null);
        idle(500);
        assertTrue(activity.isFinishing());
        // A bare ACTION_DOWN at (1, 1) that reaches the activity's own onTouchEvent also ends it
        // after the same delay.
        open().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(500);
        assertTrue(activity.isFinishing());
    }

    /**
     * Deleting a clip by id also removes its "<id>ID" key, in both the saved and the history
     * store.
     */
    @Test
    public void deletingClipsRemovesTheirIdKey() {
        storeClip("savedClips", "1", "saved", "01/01/20 10:00:00");
        storeClip("historyClips", "2", "history", "01/01/20 10:00:00");
        open().deleteSavedClip("1");
        activity.deleteHistoryClip("2");
        assertFalse(prefs.contains("1ID"));
        assertFalse(prefs.contains("2ID"));
    }

    /**
     * With history on, clearing the listener box asks first, because listening is what keeps
     * history; confirming stores isListening false.
     */
    @Test
    public void confirmingClearHistoryFromListenerBoxStopsListening() {
        prefs.edit().putBoolean("enableHistory", true).putBoolean("postToNotification", false)
                .putBoolean("quickIcon", false).commit();
        open();
        check(R.id.listener, false);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("isListening", true));
    }
}
