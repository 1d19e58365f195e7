/*
 * Runs a dimmed pop-up editor over the current clipboard text, where the user can edit it, write
 * it back to the clipboard, star clips into a saved list and browse a capped history list. Every
 * clip lives in one SharedPreferences file as three keys, id+"ID", id+"message" and
 * id+"schedTime", and the string sets "savedClips" and "historyClips" record which ids belong to
 * which list. Each change writes those keys, then rebuilds savedEntries or historyEntries from
 * them, sorts it and hands it to populateSavedList or populateHistoryList. onCreate stops the
 * ClipboardListener service, chooses the starting text and wires every control. saveAndExit undoes
 * that: it takes off the clip listener, may write the editor back to the clipboard, restarts the
 * service when listening is on, then fades the view out and finishes.
 */
package galrotix.clipboardeditor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Serves as the item-click listener for both the saved and history list views; onItemClick tells
 * them apart by which panel is visible.
 */
public class ClipBoard extends AppCompatActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Name of the single SharedPreferences file that holds every setting and every stored clip.
     */
    public static String PREFS_NAME = "ClipboardSettings";

    //Variables
    LinearLayout favsButton, settingsPanel, savedPanel, settingsButton, historyOpenButton,
            historyCloseButton, settingsCloseButton, savedCloseButton, historyContainer;

    /**
     * These mirror the "isFloating", "enableHistory" and "autoSave" preferences; onCreate reads
     * them, and the checkbox handlers update the field and the preference together.
     */
    boolean isFloating, historyEnabled, autoSave;
    /**
     * Backing list for the saved-clips adapter. It is cleared and refilled from preferences on
     * every change, never edited in place.
     */
    ArrayList<ClipboardItem> savedEntries = new ArrayList<>();
    /**
     * Backing list for the history adapter, rebuilt by refreshClips and deleteHistoryClip and
     * emptied when history is cleared.
     */
    ArrayList<ClipboardItem> historyEntries = new ArrayList<>();
    /**
     * Holds the id set last read by deleteSavedClip; the other methods read "savedClips" into
     * local variables instead.
     */
    Set<String> savedClipIds;
    /**
     * Holds the id set last read by deleteHistoryClip.
     */
    Set<String> historyClipIds;
    /**
     * The editor text as it was when onCreate set it. saveAndExit and the save button compare
     * against it to decide whether anything changed, and it is not reassigned after onCreate.
     */
    String originalText = "";
    /**
     * onCreate overwrites this with the stored preference, whose default there is true, so false
     * here only matters before onCreate runs.
     */
    boolean postToNotification = false;
    RelativeLayout mainContainer;
    TextInputEditText clipText;
    ClipboardAdapter savedAdapter, historyAdapter;
    ClipboardManager clipboardManager;
    ListView savedListView, historyListView;
    SharedPreferences prefs;
    /**
     * Starting text picked in onCreate from a share intent, the "CONTENTS" extra or the clipboard;
     * the save button replaces it with the saved text.
     */
    String initialText = "";
    /**
     * Whether the quick icon is on. Inside onCreate a local CheckBox is also named quickIcon, so
     * the handlers reach this boolean as ClipBoard.this.quickIcon.
     */
    boolean quickIcon = true;

    //Clipboard change listener which updates the history list when the user copies any clipboard items
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener = new
            ClipboardManager.OnPrimaryClipChangedListener() {
                // Runs on every primary clip change while registered, which is from the end of
                // onCreate until saveAndExit or onDestroy takes it off.
                @Override
                public void onPrimaryClipChanged() {
                    // Reloads the history list when history is on and starts the ClipboardListener
                    // service.
                    refreshClips();
                }
            };


    /**
     * Gives the current time in milliseconds modulo Integer.MAX_VALUE, so the id is never
     * negative: 5,000,000,000 ms gives 5,000,000,000 - 4,294,967,294 = 705,032,706. Two calls in
     * the same millisecond return the same id, and saveClip then treats the second clip as the
     * first one.
     */
    public static int newId() {
        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }

    //Deletes a clip from the saved clips list in response to the user pressing the 'NO' button
    public void deleteSavedClip(String id) {

        //Removes id
        prefs.edit().remove(id + "ID").apply();
        // The message and timestamp keys go as well, so nothing of this clip stays in the file.
        prefs.edit().remove(id + "message").apply();
        prefs.edit().remove(id + "schedTime").apply();
        // Cleared first because the loop below appends; without this the adapter would show each
        // clip twice.
        savedEntries.clear();
        // The stored set still contains id at this point, so the loop has to skip it and the set
        // is rewritten afterwards.
        savedClipIds = prefs.getStringSet("savedClips", new HashSet<String>());
        List<String> tempList = new ArrayList<>(savedClipIds);
        // The current time is used as the fallback for any remaining clip that has no stored
        // timestamp.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                Locale.getDefault());
        String date = df.format(new Date());
        for (String ids : tempList) {
            // Skips the clip being deleted, whose keys were removed above and would otherwise come
            // back as an empty entry.
            if (!ids.equals(id)) {
                String storedMessage = prefs.getString(ids + "message", "");
                // Missing timestamps become the current time in the list shown, but they are not
                // written back.
                String sched = prefs.getString(ids + "schedTime", date);
                savedEntries.add(new ClipboardItem(ids, storedMessage, getDrawable(R.drawable.ic_star_black_24dp), sched));
            }
        }
        // Because id is a String, this calls List.remove(Object) and drops that value; it does not
        // remove by index.
        tempList.remove(id);
        // A new HashSet is stored rather than the set getStringSet returned, so preferences
        // receive a fresh instance.
        prefs.edit().putStringSet("savedClips", new HashSet<>(tempList)).apply();
        // The display order comes from ClipboardItem's own comparison, so the list order does not
        // depend on the hash set's iteration order.
        Collections.sort(savedEntries);
        // Builds a fresh adapter over savedEntries, which replaces whatever list view content was
        // there.
        populateSavedList(savedEntries);
    }

    //Saves a clip to the SharedPreferences
    public void saveClip(String id, String message) {

        // The saved clip is stamped with the moment it is saved, and the same string fills in for
        // any other clip missing a timestamp.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                Locale.getDefault());
        String date = df.format(new Date());
        // This toast is shown for every save, whatever the caller shows as well.
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        // Saving an id that already exists overwrites its message and time in place, so the clip
        // keeps a single entry.
        prefs.edit().putString(id + "ID", id).apply();
        prefs.edit().putString(id + "message", message).apply();
        prefs.edit().putString(id + "schedTime", date).apply();
        //Updates saved clip ID's
        Set<String> tempSet = prefs.getStringSet("savedClips", new HashSet<String>());
        List<String> tempList = new ArrayList<>(tempSet);
        // The contains check keeps the id list free of duplicates, so each id gives one
        // ClipboardItem in the loop below.
        if (!tempSet.contains(id)) tempList.add(id);
        // The id set is written before the list is rebuilt, so the stored set and the displayed
        // list hold the same ids.
        prefs.edit().putStringSet("savedClips", new HashSet<>(tempList)).apply();
        // Rebuilds every saved entry from preferences, including the one just written.
        savedEntries.clear();
        for (String ids : tempList) {
            String storedMessage = prefs.getString(ids + "message", "");
            String sched = prefs.getString(ids + "schedTime", date);
            savedEntries.add(new ClipboardItem(ids, storedMessage, getDrawable(R.drawable.ic_star_black_24dp), sched));
        }
        Collections.sort(savedEntries);
        populateSavedList(savedEntries);
    }

    //Adds a clip to the history list
    public void addToHistory(String id, String message, long time) {

        // Formats the time the caller passed in, not the current time; when the caller passes
        // System.currentTimeMillis() the two are the same.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                Locale.getDefault());
        String date = df.format(new Date(time));
        // The keys are written before trimming, so if the new clip falls outside the cap after
        // sorting, the loop below removes its message and time again.
        prefs.edit().putString(id + "ID", id).apply();
        prefs.edit().putString(id + "message", message).apply();
        prefs.edit().putString(id + "schedTime", date).apply();

        // Cap on history length. The seek bar stores it and never lets it go below 2; with nothing
        // stored the cap is 10.
        int histItems = prefs.getInt("maxHistory", 10);

        //Updates history clip ID's
        Set<String> tempSet = prefs.getStringSet("historyClips", new HashSet<String>());
        List<String> tempList = new ArrayList<>(tempSet);
        
        // Collects the ids that survive the cap; they replace the whole "historyClips" set at the
        // end.
        List<String> keptIds = new ArrayList<>();
        ArrayList<ClipboardItem> tempHistoryEntries = new ArrayList<>();

        // A new id is added here once. An id already in the set is picked up by the loop instead,
        // so it never appears twice.
        if (!tempSet.contains(id))
            tempHistoryEntries.add(new ClipboardItem(id, message, getDrawable(R.drawable.ic_star_black_24dp), date));

        // Each stored id, this one too when it is already there, is re-read from its message and
        // schedTime keys, and the current time fills in a missing timestamp.
        for (String ids : tempList) {
            String storedMessage = prefs.getString(ids + "message", "");
            String sched = prefs.getString(ids + "schedTime", date);
            tempHistoryEntries.add(new ClipboardItem(ids, storedMessage, getDrawable(R.drawable.ic_star_black_24dp), sched));
        }
        // Sorting decides which entries survive: the first histItems entries in ClipboardItem's
        // order are kept.
        Collections.sort(tempHistoryEntries);
        int keptCount = 0;
        // Example: with a cap of 3, three stored clips plus a new one make four sorted entries;
        // the first three stay and the fourth loses its message and time keys.
        for (ClipboardItem clipboardItem : tempHistoryEntries) {
            if (keptCount < histItems) {
                keptIds.add(clipboardItem.getId());
                keptCount++;
            } else {
                // Only the message and timestamp keys go; the id+"ID" key of a dropped entry is
                // left in place.
                prefs.edit().remove(clipboardItem.getId() + "message").apply();
                prefs.edit().remove(clipboardItem.getId() + "schedTime").apply();
            }
        }
        // Only the stored set changes here; historyEntries and the list view wait for the caller's
        // refreshClips.
        prefs.edit().putStringSet("historyClips", new HashSet<>(keptIds)).apply();
    }

    //Shows the dialog which appears when a clip is selected from the saved clips or history lists
    public void showClipDialog(final String id, final boolean isHistoryClip) {

        // A saved clip gets the star icon and the clip title; a history clip switches both below.
        String headerTitle = getString(R.string.clip);
        Drawable clipIcon = getDrawable(R.drawable.ic_star_black_24dp);

        if (isHistoryClip) {
            headerTitle = getString(R.string.old_clip);
            clipIcon = getDrawable(R.drawable.ic_history_black_24dp);
        }

        // Per the arguments given, the yes button copies, the neutral button appends and the no
        // button deletes.
        final Dialog dialog = DialogUtils.createDialog(this, clipIcon,
                headerTitle, null, getString(R.string.copy),
                getString(R.string.append),
                getString(R.string.delete));

        // Delete goes to the method matching the list the clip came from, and that method rebuilds
        // the list shown.
        DialogUtils.getNoButton(dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isHistoryClip) {
                    deleteHistoryClip(id);
                } else
                    deleteSavedClip(id);
                dialog.dismiss();
            }
        });

        //Appends the clip to the main clipboard editor
        DialogUtils.getNeutralButton(dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The text is read from preferences by id rather than from the list item. If the
                // message key is missing, "Clip" is used.
                String message = prefs.getString(id + "message", "Clip");
                // Adds the clip to the end of the current editor text, keeping what was already
                // there.
                Objects.requireNonNull(clipText.getText()).append(message);
                // After the append, every side panel is hidden and the editor shown, so the user
                // sees the result.
                savedPanel.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                historyContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        });

        //Sets the clip as the clipboard and in the main clipboard editor
        DialogUtils.getYesButton(dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unlike Append, this replaces the editor text and also sets the system clipboard.
                // While the clip listener is registered, that clipboard change calls refreshClips.
                String message = prefs.getString(id + "message", "Clip");
                clipText.setText(message);
                ClipData clip = ClipData.newPlainText("primary", message);
                clipboardManager.setPrimaryClip(clip);
                savedPanel.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                historyContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        });
        dialog.show();
    }

    //Populates the saved clips list
    public void populateSavedList(ArrayList<ClipboardItem> arr) {

        // The view is looked up and the adapter rebuilt on each call, so whatever list was passed
        // in becomes the whole content.
        savedListView = findViewById
                (R.id.savedList);
        savedAdapter = new ClipboardAdapter(this,
                R.layout.notif_layout_list, arr);
        savedListView.setAdapter(savedAdapter);

        // Routes item clicks to onItemClick, which opens showClipDialog for the tapped entry.
        savedListView.setOnItemClickListener(this);
    }

    //Shows dialog which informs user they will lose their clipboard history
    public void showClearHistoryDialog(final boolean alertClipboardListenerDisabled) {

        // Any exception from finding the views or building the dialog is swallowed, and then no
        // dialog appears.
        try {
            final SeekBar seekBar =
                    findViewById(R.id.seekBar);
            final CheckBox historyBox =
                    findViewById(R.id.history);
            final CheckBox listenerBox =
                    findViewById(R.id.listener);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(DialogUtils.createHeaderView(this, getString(R.string.clear),
                    getDrawable(R.drawable.ic_history_black_24dp)));
            builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // When this dialog was opened by unchecking the listener box, confirming
                    // leaves that box unchecked and stores listening as off; the box is already
                    // unchecked, so its own handler does not run.
                    if (alertClipboardListenerDisabled) {
                        // The listener box is set before the history box below. If the history
                        // box's handler fires, it sees the listener off and takes its direct
                        // clearing branch instead of opening this dialog again.
                        listenerBox.setChecked(false);
                        prefs.edit().putBoolean("isListening", false).apply();
                    }
                    // Every id in the history set loses its three keys, then the set itself is
                    // removed, so nothing of the history is left in preferences.
                    Set<String> tempSet = prefs.getStringSet("historyClips", new HashSet<String>());
                    List<String> tempList = new ArrayList<>(tempSet);
                    for (String clip : tempList) {
                        prefs.edit().remove(clip + "ID").apply();
                        prefs.edit().remove(clip + "message").apply();
                        prefs.edit().remove(clip + "schedTime").apply();
                    }
                    prefs.edit().remove("historyClips").apply();
                    // The shared list is emptied in place, so the adapter built over it next shows
                    // nothing.
                    historyEntries.clear();
                    populateHistoryList(historyEntries);
                    // History is turned off in the view, in the field and in the preference, and
                    // the seek bar is disabled because the cap no longer applies.
                    historyOpenButton.setVisibility(View.GONE);
                    historyEnabled = false;
                    historyBox.setChecked(false);
                    seekBar.setEnabled(false);
                    prefs.edit().putBoolean("enableHistory", false).apply();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    // Cancel puts the history box back to ticked and history back on. Each
                    // setChecked that changes a box's state also runs that box's change handler.
                    historyBox.setChecked(true);
                    historyEnabled = true;
                    seekBar.setEnabled(true);
                    prefs.edit().putBoolean("enableHistory", true).apply();
                    if (alertClipboardListenerDisabled) {
                        // Only when this dialog came from the listener box: ticking it again runs
                        // its handler, which stores "isListening" as true.
                        listenerBox.setChecked(true);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // The buttons are recolored after show(), because AlertDialog only hands out its
            // buttons once the dialog exists.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        } catch (Exception ignored) {
        }
    }

    //Deletes a clip from the history list in response to the user pressing the 'NO' button
    public void deleteHistoryClip(String id) {

        //Removes id
        prefs.edit().remove(id + "ID").apply();
        prefs.edit().remove(id + "message").apply();
        prefs.edit().remove(id + "schedTime").apply();
        // Cleared first because the loop below appends to the shared list.
        historyEntries.clear();
        historyClipIds = prefs.getStringSet("historyClips", new HashSet<String>());
        List<String> tempList = new ArrayList<>(historyClipIds);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                Locale.getDefault());
        String date = df.format(new Date());
        for (String ids : tempList) {
            // The stored set still holds id here, so it is skipped to keep the deleted clip out of
            // the rebuilt list.
            if (!ids.equals(id)) {
                String storedMessage = prefs.getString(ids + "message", "");
                String sched = prefs.getString(ids + "schedTime", date);
                historyEntries.add(new ClipboardItem(ids, storedMessage, getDrawable(R.drawable.ic_history_black_24dp), sched));
            }
        }
        // Removes the String value id from the list, then the remaining ids become the new stored
        // set.
        tempList.remove(id);
        prefs.edit().putStringSet("historyClips", new HashSet<>(tempList)).apply();
        Collections.sort(historyEntries);
        populateHistoryList(historyEntries);
    }

    //Populates history clips list
    public void populateHistoryList(ArrayList<ClipboardItem> arr) {

        // Like populateSavedList, this builds a fresh adapter each time over whatever list is
        // passed in.
        historyListView = findViewById
                (R.id.historyList);
        historyAdapter = new ClipboardAdapter(this,
                R.layout.notif_layout_list, arr);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(this);
    }

    //Shows dialog which notifies user they must enable the clipboard listener for them to carry out a particular action
    public void showListenerRequiredDialog(final boolean post) {

        try {
            final SeekBar seekBar =
                    findViewById(R.id.seekBar);
            final CheckBox historyBox =
                    findViewById(R.id.history);
            final CheckBox listenerBox =
                    findViewById(R.id.listener);
            final CheckBox notifBox =
                    findViewById(R.id.showInNotif);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(DialogUtils.createHeaderView(this, getString(R.string.listner_needed),
                    getDrawable(R.drawable.ic_hearing_black_24dp)));
            builder.setPositiveButton(R.string.proceed,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Proceed for the notification case stores and ticks posting to the
                            // notification; the history case turns history on in the preference,
                            // the field, the history button, the seek bar and the box.
                            if (post) {
                                prefs.edit().putBoolean("postToNotification", true).apply();
                                postToNotification = true;
                                notifBox.setChecked(true);
                            } else {
                                prefs.edit().putBoolean("enableHistory", true).apply();
                                historyOpenButton.setVisibility(View.VISIBLE);
                                historyEnabled = true;
                                seekBar.setEnabled(true);
                                historyBox.setChecked(true);
                            }
                            // Ticking the listener box runs its handler, which stores
                            // "isListening" as true.
                            listenerBox.setChecked(true);
                            refreshClips();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // Unticking the notification box here also runs its handler, which
                            // stores false again without reopening this dialog.
                            if (post) {
                                prefs.edit().putBoolean("postToNotification", false).apply();
                                postToNotification = false;
                                notifBox.setChecked(false);
                                refreshClips();
                            } else {
                                // For history, Cancel hides the history button and turns history
                                // off. The history box's handler then runs with the listener off
                                // and takes its direct clearing branch.
                                historyOpenButton.setVisibility(View.GONE);
                                historyEnabled = false;
                                historyBox.setChecked(false);
                                seekBar.setEnabled(false);
                                prefs.edit().putBoolean("enableHistory", false).apply();
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        } catch (Exception ignored) {

        }
    }

    //Starts voice recognition activity
    public void startVoiceInput(int code) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for recognition in the device's default locale and shows the speech_prompt string
        // while listening.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, code);
        try {
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No application installed to handle speech recognition", Toast.LENGTH_SHORT).show();
            // When no activity can handle the request, a "removeMic" flag is stored in preferences
            // as well as showing the toast.
            prefs.edit().putBoolean("removeMic", true).apply();
        }
    }

    //Saves clip on exit and stops the clipboard editor as necessary
    public void saveAndExit() {

        // The listener is taken off first, so writing the clipboard below does not call back into
        // refreshClips.
        clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        try {
            // A null editor text, or a call made before clipText is assigned, raises here and is
            // swallowed, so nothing is written in that case.
            boolean wasChanged = !(originalText.equals(Objects.requireNonNull(clipText.getText()).toString()));
            // The clipboard is only written when auto-save is on, the editor is not in floating
            // mode and the text differs from what the editor opened with.
            if (autoSave && !isFloating && wasChanged) {
                ClipData clip = ClipData.newPlainText("primary", Objects.requireNonNull(clipText.getText()).toString());
                clipboardManager.setPrimaryClip(clip);
            }
        } catch (Exception ignored) {
        }


        // Defaults to true, as in onCreate, so the service that onCreate stopped is started again
        // when listening is on.
        boolean isListening = prefs.getBoolean("isListening", true);

        if (isListening) {
            Log.d("START_SERVICE", "LISTENING");
            Intent serviceIntent = new Intent(this, ClipboardListener.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startService(serviceIntent);
            } catch (Exception ignored) {
            }
        }

        // The dim is cleared at once and the editor fades over 200 ms. finish runs only when the
        // fade ends.
        final View stopwatchView = findViewById(R.id.stopwatchView);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        stopwatchView.animate().alpha(0.0f).setDuration(200L).withEndAction(new Runnable() {
            @Override
            public void run() {
                stopwatchView.setVisibility(View.GONE);
                finish();
            }
        });
    }

    //Asks the user to grant the draw-over-other-apps permission
    public void showOverlayPermissionDialog() {
        final Dialog hintBox = DialogUtils.createDialog(this, getDrawable(R.mipmap.ic_head_round),
                getString(R.string.additonal_perms_req), getString(R.string.overlay_needed) +
                        "\n" + getString(R.string.press_back),
                getString(R.string.proceed), null, getString(R.string.cancel));
        DialogUtils.getYesButton(hintBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintBox.dismiss();
                Intent manageOverlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getApplicationContext().getPackageName()));
                manageOverlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // onActivityResult only acts on request code 11, so coming back from this screen
                // changes nothing until a control is used again.
                startActivityForResult(manageOverlayIntent, 722);
            }
        });
        DialogUtils.getNoButton(hintBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintBox.dismiss();
            }
        });
        hintBox.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final TextInputEditText clipText =
                findViewById(R.id.textView);
        // Only a successful result for request code 11 is used, and result.get(0) is the
        // recognizer's first match.
        if (resultCode == RESULT_OK && requestCode == 11) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            clipText.setText(result.get(0));
        }
    }

    @Override
    public void onBackPressed() {
        if (mainContainer.getVisibility() == View.GONE) {
            savedPanel.setVisibility(View.GONE);
            settingsPanel.setVisibility(View.GONE);
            historyContainer.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
        } else {
            saveAndExit();
        }
    }


    @Override
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Preferences are opened first because every step below reads from them.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // With the default of true, the ClipboardListener service is stopped while the editor is
        // open; saveAndExit starts it again.
        boolean isListening = prefs.getBoolean("isListening", true);

        if (isListening) {
            Log.d("START_SERVICE", "STOP");
            Intent serviceIntent = new Intent(this, ClipboardListener.class);
            try {
                stopService(serviceIntent);
            } catch (Exception ignored) {
            }
        }

        // Fallback timestamp for saved clips with no stored time when the saved list is loaded
        // near the end of this method.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                Locale.getDefault());
        final String date = df.format(new Date());

        // Settings are read before setTheme, and the theme must be set before setContentView for
        // the layout to use it.
        isFloating = prefs.getBoolean("isFloating", false);
        historyEnabled = prefs.getBoolean("enableHistory", false);
        autoSave = prefs.getBoolean("autoSave", false);
        boolean darkTheme = prefs.getBoolean("isDarkTheme", false);

        if (darkTheme) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeMain);
        }

        Window window = getWindow();
        // FLAG_DIM_BEHIND dims whatever is behind the editor by half (dimAmount 0.5), and
        // FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the window, which onTouchEvent turns
        // into an exit.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.getAttributes().dimAmount = 0.5f;

        setContentView(R.layout.clipboard_view);

        // If there is no platform action bar, requireNonNull throws and the exception is ignored.
        try {
            ActionBar actionBar = getActionBar();
            Objects.requireNonNull(actionBar).setDisplayShowTitleEnabled(false);
        } catch (Exception ignored) {
        }

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        Intent receivedIntent = getIntent();
        String action = receivedIntent.getAction();
        String type = receivedIntent.getType();
        String customContents = "";

        // "CONTENTS" is the same extra name this activity puts on the FloatingClipboard intent
        // below.
        try {
            customContents = receivedIntent.getStringExtra("CONTENTS");
        } catch (Exception ignored) {
        }

        // Order of sources: shared plain text first, then a "CONTENTS" extra longer than two
        // characters, then the first item of the current clipboard. A send of any other type
        // leaves the editor empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // A share without text leaves the editor empty.
                initialText = Objects.toString(receivedIntent.getStringExtra(Intent.EXTRA_TEXT), ""); // Handle text being sent
            }
        } else if (customContents != null && customContents.length() > 2) {
            // Example: a "CONTENTS" value of "ok" is only two characters long, so it is passed
            // over and the clipboard is used instead.
            initialText = customContents; // Handle text being returned
        } else {
            // Each step checks that a clip exists, that it has at least one item and that the item
            // converts to non-null text; otherwise the editor starts empty.
            if (clipboardManager.hasPrimaryClip()) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData.getItemCount() > 0) {
                    CharSequence copiedItem = clipData.getItemAt(0).coerceToText(this);
                    if (copiedItem != null)
                        initialText = copiedItem.toString();
                }
            }
        }

        final View stopwatchView = findViewById(R.id.stopwatchView);
        // In floating mode the editor view is not shown. With overlay permission the text is
        // handed to FloatingClipboard and this activity exits; without it only the permission
        // dialog appears.
        if (isFloating) {
            boolean canDrawOverlay = true;

            // Before API 23 the overlay permission is not checked, so drawing is assumed to be
            // allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    canDrawOverlay = false;
                }
            }

            if (canDrawOverlay) {
                prefs.edit().putBoolean("isFloating", true).apply();
                Intent serviceIntent = new Intent(this, FloatingClipboard.class);
                serviceIntent.putExtra("CONTENTS", initialText);
                // From API 26 a service started while the app may be in the background has to be
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                // saveAndExit runs here before clipText is assigned; its write-back step fails and
                // is swallowed, and the rest of onCreate still runs before the fade calls finish.
                saveAndExit();
            } else {
                showOverlayPermissionDialog();
            }
        } else
            stopwatchView.setVisibility(View.VISIBLE);

        final ImageView closeButton =
                findViewById(R.id.close);
        final ImageView aboutButton =
                findViewById(R.id.about);
        clipText =
                findViewById(R.id.textView);
        // originalText is set to the same starting text, so "changed" later means "differs from
        // what the editor opened with".
        clipText.setText(initialText);
        originalText = initialText;

        stopwatchView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //Consumes touches on the editor so the activity's onTouchEvent(MotionEvent) does not close it
                return true;
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAboutDialog();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAndExit();
            }
        });

        final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        final LinearLayout editLayout =
                findViewById(R.id.layEd1);
        final ImageView shareButton =
                findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text shakes the edit area instead of sharing.
                if (hasText()) {
                    Intent sendIntent = new Intent();
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            Objects.requireNonNull(clipText.getText()).toString());
                    sendIntent.setType("text/plain");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser lets the user pick a target app for the text on every share.
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share text via..");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(shareIntent);
                } else {
                    editLayout.startAnimation(shakeAnimation);
                }
            }
        });

        historyOpenButton =
                findViewById(R.id.historyOpen);
        historyContainer =
                findViewById(R.id.historyCont);
        historyCloseButton =
                findViewById(R.id.historyClose);

        // The history button shows only when history is enabled and the listener is on, because
        // history is collected by the clip listener.
        if (!historyEnabled || !isListening) {
            historyOpenButton.setVisibility(View.GONE);
        }

        final CheckBox darkThemeBox =
                findViewById(R.id.darkTheme);

        darkThemeBox.setChecked(darkTheme);

        darkThemeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new theme is stored, then this activity is started again, because the theme
                // is only applied in onCreate.
                prefs.edit().putBoolean("isDarkTheme", isChecked).apply();
                Intent restartIntent = new Intent(ClipBoard.this, ClipBoard.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);
            }
        });

        // The default here is true, unlike the field's initial value.
        postToNotification = prefs.getBoolean("postToNotification", true);

        final CheckBox showInNotif =
                findViewById(R.id.showInNotif);
        // The stored quick-icon setting only counts while listening is on, so a stored true reads
        // as false when "isListening" is false.
        quickIcon = prefs.getBoolean("quickIcon", true) && isListening;
        final CheckBox quickIcon =
                findViewById(R.id.quickIcon);
        final CheckBox listener =
                findViewById(R.id.listener);
        listener.setChecked(isListening);
        // Ticking always stores listening on. Unticking is refused while posting to the
        // notification or the quick icon is on; the box is ticked again and the blocking box
        // shakes. With both off, history on sends the choice to the clear-history dialog, and
        // history off stores listening off.
        listener.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the check animation so the box snaps straight to its state, which matters
                // when the handler flips it back at once.
                buttonView.jumpDrawablesToCurrentState();
                if (isChecked)
                {
                    prefs.edit().putBoolean("isListening", true).apply();
                    // Re-ticking the box from inside its own handler runs the handler again, with
                    // true, when the state actually changes.
                    listener.setChecked(true);
                }
                else {
                    if (postToNotification) {
                        Animation shake = AnimationUtils.loadAnimation(ClipBoard.this, R.anim.shake);
                        showInNotif.startAnimation(shake);
                        listener.setChecked(true);
                    } else if (!ClipBoard.this.quickIcon) {
                        if (historyEnabled) {
                            showClearHistoryDialog(true);
                        } else {
                            listener.setChecked(false);
                            prefs.edit().putBoolean("isListening", false).apply();
                        }
                    } else {
                        Animation shake = AnimationUtils.loadAnimation(ClipBoard.this, R.anim.shake);
                        quickIcon.startAnimation(shake);
                        listener.setChecked(true);
                    }
                }
                // Runs on every change, including a refused untick, so the service is always
                // started again.
                refreshClips();
            }


        });


        quickIcon.setChecked(ClipBoard.this.quickIcon);
        quickIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.jumpDrawablesToCurrentState();
                // The quick icon can only change while the listener box is ticked; otherwise the
                // listener box shakes and this box is forced back off.
                if (listener.isChecked()) {
                    boolean canDrawOverlay = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getApplicationContext())) {
                            canDrawOverlay = false;
                        }
                    }

                    // Without overlay permission the preference and field are left alone and the
                    // permission dialog opens; the box keeps whatever state the user gave it.
                    if (canDrawOverlay) {
                        prefs.edit().putBoolean("quickIcon", isChecked).apply();
                        ClipBoard.this.quickIcon = isChecked;
                        refreshClips();
                    } else {
                        showOverlayPermissionDialog();
                    }
                } else {
                    Animation shake = AnimationUtils.loadAnimation(ClipBoard.this, R.anim.shake);
                    listener.startAnimation(shake);
                    quickIcon.setChecked(false);
                }

            }
        });


        final SeekBar bar = findViewById(R.id.seekBar);
        final CheckBox history = findViewById(R.id.history);
        // Starts ticked only when history is stored as on and the listener box is ticked.
        history.setChecked(historyEnabled && listener.isChecked());
        history.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.jumpDrawablesToCurrentState();
                // Ticking without the listener opens the listener dialog and returns early; the
                // box stays ticked until that dialog's buttons settle it.
                if (isChecked) {
                    if (!listener.isChecked()) {
                        showListenerRequiredDialog(false);
                        return;
                    }
                    try {
                        historyOpenButton.setVisibility(View.VISIBLE);
                        historyEnabled = true;
                        prefs.edit().putBoolean("enableHistory", true).apply();

                        bar.setEnabled(true);
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    // Unticking while the listener is on goes through the clear-history dialog.
                    // With the listener off, history is wiped directly below without asking.
                    if (listener.isChecked()) {
                        showClearHistoryDialog(false);
                        return;
                    }
                    try {
                        // Same wipe as the dialog's Proceed: every history id loses its three
                        // keys, then the set is removed.
                        Set<String> tempSet = prefs.getStringSet("historyClips", new HashSet<String>());
                        List<String> tempList = new ArrayList<>(tempSet);
                        for (String clip : tempList) {
                            prefs.edit().remove(clip + "ID").apply();
                            prefs.edit().remove(clip + "message").apply();
                            prefs.edit().remove(clip + "schedTime").apply();
                        }
                        prefs.edit().remove("historyClips").apply();
                        prefs.edit().putBoolean("enableHistory", false).apply();
                        historyEntries.clear();
                        Collections.sort(historyEntries);
                        populateHistoryList(historyEntries);
                        historyOpenButton.setVisibility(View.GONE);
                        historyEnabled = false;
                        bar.setEnabled(false);
                    } catch (Exception ignored) {
                        return;
                    }
                }
                // Reached only by the paths that did not return early; it reloads the lists and
                // starts the service again.
                try {
                    refreshClips();
                } catch (Exception ignored) {
                }
            }
        });


        final CheckBox autoSave =
                findViewById(R.id.autoSave);
        // Auto-save only takes effect in saveAndExit, and only outside floating mode.
        autoSave.setChecked(ClipBoard.this.autoSave);
        autoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.jumpDrawablesToCurrentState();
                prefs.edit().putBoolean("autoSave", isChecked).apply();
                ClipBoard.this.autoSave = isChecked;
            }
        });

        final CheckBox floatingToggle =
                findViewById(R.id.floating);
        // Always starts unticked. The handler does not look at isChecked, so any change with
        // overlay permission switches to floating mode and exits.
        floatingToggle.setChecked(false);
        floatingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.jumpDrawablesToCurrentState();
                boolean canDrawOverlay = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        canDrawOverlay = false;
                    }
                }

                if (canDrawOverlay) {
                    buttonView.setChecked(true);
                    prefs.edit().putBoolean("isFloating", true).apply();
                    Intent serviceIntent = new Intent(ClipBoard.this, FloatingClipboard.class);
                    // The current editor text, not the starting text, is handed to the floating
                    // service.
                    serviceIntent.putExtra("CONTENTS", Objects.requireNonNull(clipText.getText()).toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    saveAndExit();
                } else {
                    showOverlayPermissionDialog();
                }
            }
        });

        // This id is fixed for the whole editor session, so every save-button press goes to the
        // same history entry. addToHistory then overwrites that entry's text and time instead of
        // adding another.
        final String id = Integer.toString(newId());
        final ImageView saveButton =
                findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String doneTxt;
                // originalText does not change after onCreate, so a second press with the same
                // edited text still counts as a change and writes again.
                if (!(originalText.equals(Objects.requireNonNull(clipText.getText()).toString()))) {
                    String newText = Objects.requireNonNull(clipText.getText()).toString();
                    initialText = newText;
                    ClipData clip = ClipData.newPlainText("primary", newText);
                    clipboardManager.setPrimaryClip(clip);
                    // Only the clipboard is written when history is off; otherwise the text is
                    // also recorded, and refreshClips shows it in the history list.
                    if (historyEnabled) {
                        addToHistory(id, Objects.requireNonNull(clipText.getText()).toString(), System.currentTimeMillis());
                    }
                    refreshClips();
                    doneTxt = "Saved to clipboard";
                } else {
                    editLayout.startAnimation(shakeAnimation);
                    doneTxt = "Nothing changed";
                }
                Toast.makeText(ClipBoard.this, doneTxt, Toast.LENGTH_SHORT).show();
            }
        });

        // Turning posting off is always allowed; turning it on needs the listener (see the comment
        // inside the handler).
        showInNotif.setChecked(postToNotification);
        showInNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.jumpDrawablesToCurrentState();
                // Only ticking the box asks for the listener, as the history box does, so the
                // dialog's Cancel, which unticks it, does not open the dialog again.
                if (listener.isChecked() || !isChecked) {
                    prefs.edit().putBoolean("postToNotification", isChecked).apply();
                    postToNotification = isChecked;
                    refreshClips();
                } else {
                    showListenerRequiredDialog(true);
                }
            }
        });

        // The notification option is hidden below API 26, though its stored value is still read
        // above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showInNotif.setVisibility(View.GONE);
        }

        final ImageView clearButton =
                findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets an empty plain-text clip as the primary clip, then empties the editor.
                ClipData clip = ClipData.newPlainText("", "");
                clipboardManager.setPrimaryClip(clip);
                clipText.setText("");
                refreshClips();
                Toast.makeText(ClipBoard.this, "Clipboard cleared", Toast.LENGTH_SHORT).show();
            }
        });

        final ImageView voice1 =
                findViewById(R.id.voice1);

        // The microphone button is only shown when some activity can handle speech recognition.
        if (isSpeechAvailable()) {
            voice1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startVoiceInput(11);
                }
            });
        } else {
            voice1.setVisibility(View.GONE);
        }

        mainContainer =
                findViewById(R.id.mainContainer);
        savedCloseButton =
                findViewById(R.id.savedClose);
        savedPanel =
                findViewById(R.id.savedClips);
        settingsCloseButton =
                findViewById(R.id.settingsClose);
        settingsPanel =
                findViewById(R.id.settings);
        settingsButton =
                findViewById(R.id.sets);
        favsButton =
                findViewById(R.id.favs);

        // Each panel button hides the other panels and shows its own. The history container is
        // only touched when history is enabled, because its button is hidden otherwise.
        historyOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContainer.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                savedPanel.setVisibility(View.GONE);
                historyContainer.setVisibility(View.VISIBLE);
            }
        });

        favsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContainer.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                if (historyEnabled)
                    historyContainer.setVisibility(View.GONE);
                savedPanel.setVisibility(View.VISIBLE);
            }
        });

        savedCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedPanel.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                if (historyEnabled)
                    historyContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedPanel.setVisibility(View.GONE);
                mainContainer.setVisibility(View.GONE);
                if (historyEnabled)
                    historyContainer.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.VISIBLE);
            }
        });

        settingsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedPanel.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                if (historyEnabled)
                    historyContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        });

        historyCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedPanel.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.GONE);
                if (historyEnabled)
                    historyContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        });

        final ImageView star =
                findViewById(R.id.star);
        // Each star press saves under a fresh id, so the same text can be starred more than once,
        // unlike the single history id of the save button.
        star.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasText()) {
                    saveClip(Integer.toString(newId()),
                            Objects.requireNonNull(clipText.getText()).toString());
                    Toast.makeText(ClipBoard.this, R.string.clip_saved, Toast.LENGTH_SHORT).show();
                } else
                    editLayout.startAnimation(shakeAnimation);
            }
        });

        final TextView seekLabel = findViewById(R.id.seekLabel);

        // The seek bar and its label start from the stored cap, which is 10 when none is stored.
        int histItems = prefs.getInt("maxHistory", 10);

        final Resources res = getResources();

        seekLabel.setText(String.format(res.getString(R.string.max_history_items), histItems));
        bar.setProgress(histItems);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values of 2 or less snap to 2. Example: dragging to 1 calls setProgress(2),
                // which runs this handler again with 2; the label then reads 2 and 2 is stored.
                // The new cap only applies at the next addToHistory.
                if (progress <= 2) {
                    seekBar.setProgress(2);
                    progress = 2;
                    seekLabel.setText(String.format(res.getString(R.string.max_history_items), progress));
                    prefs.edit().putInt("maxHistory", progress).apply();
                } else {
                    seekLabel.setText(String.format(res.getString(R.string.max_history_items), progress));
                    prefs.edit().putInt("maxHistory", progress).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Loads the saved list once at start-up, using the current time for any clip that has no
        // stored timestamp.
        Set<String> tempSet = prefs.getStringSet("savedClips", new HashSet<String>());
        List<String> tempList = new ArrayList<>(tempSet);
        savedEntries.clear();
        for (String ids : tempList) {
            String storedMessage = prefs.getString(ids + "message", "");
            String sched = prefs.getString(ids + "schedTime", date);
            savedEntries.add(new ClipboardItem(ids, storedMessage, getDrawable(R.drawable.ic_star_black_24dp), sched));
        }
        Collections.sort(savedEntries);
        populateSavedList(savedEntries);
        final ViewTreeObserver vto = mainContainer.getViewTreeObserver();
        if (vto.isAlive()) {
            // On every layout pass, the saved, settings and, when history is on, history panels
            // are sized to the main container's height with 8 dp margins. For example, at a
            // density of 2.0 the margin is 16 px.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int height = mainContainer.getHeight();
                    final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            8, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    params.setMargins(margin, margin, margin, margin);
                    savedPanel.setLayoutParams(params);
                    settingsPanel.setLayoutParams(params);
                    if (historyEnabled) {
                        historyContainer.setLayoutParams(params);
                    }
                }
            });
        }
        // Removing the listener before adding it means it is never registered twice.
        try {
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        } catch (Exception ignored) {
        }
        if (isListening) {
            try {
                clipboardManager.addPrimaryClipChangedListener(clipChangeListener);
            } catch (Exception ignored) {
            }
        }
        // Fills the history list for the first time. It also starts the ClipboardListener service,
        // whatever "isListening" holds.
        refreshClips();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClipboardItem activeItem;
        boolean isHistClip = false;
        if (historyContainer.getVisibility() == View.VISIBLE) {
            isHistClip = true;
            activeItem = historyAdapter.getItem(position);
        } else {
            activeItem = savedAdapter.getItem(position);
        }
        String clipId = activeItem.getId();
        showClipDialog(clipId, isHistClip);
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // In floating mode onCreate registers the clip listener after saveAndExit took it off, so
        // it is taken off here as well.
        clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        saveAndExit();
        return super.onTouchEvent(me);
    }

    //Shows the about dialog with rating and feedback options
    public void showAboutDialog() {
        final Dialog aboutBox = DialogUtils.createDialog(this, getDrawable(R.mipmap.ic_head_round),
                getString(R.string.app_name), getString(R.string.about), getString(R.string.rate_app),
                getString(R.string.email_feedback), getString(R.string.close));
        DialogUtils.getYesButton(aboutBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutBox.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=galrotix.clipboardeditor"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        DialogUtils.getNoButton(aboutBox).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aboutBox.dismiss();
            }
        });
        DialogUtils.getNeutralButton(aboutBox).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the version lookup fails, the subject carries an empty version string.
                String versionName = "";
                try {
                    PackageInfo pInfo = ClipBoard.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("mailto:feedback@mail.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Clipboard Editor V" + versionName + " Feedback");
                // With no e-mail app installed, a toast is shown instead of a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ClipBoard.this, "No application installed to handle email", Toast.LENGTH_SHORT).show();
                }
            }
        });
        aboutBox.show();
    }

    /**
     * A null editor text, or any exception while reading it, counts as length 0, so the method
     * returns false.
     */
    public boolean hasText() {
        int length = 0;
        try {
            length = Objects.requireNonNull(clipText.getText()).length();
        } catch (Exception ignored) {
        }
        return length >= 1;
    }

    /**
     * True when at least one installed activity resolves the speech-recognition intent.
     */
    public boolean isSpeechAvailable() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities.size() != 0;
    }

    /**
     * The history list is rebuilt from preferences only while history is enabled; the service
     * start below runs every time.
     */
    public void refreshClips() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                Locale.getDefault());
        String date = df.format(new Date());
        // Ids in the stored set with no timestamp show the current time, which is not written
        // back.
        if (historyEnabled) {
            Set<String> tempSet = prefs.getStringSet("historyClips", new HashSet<String>());
            List<String> tempList = new ArrayList<>(tempSet);
            historyEntries.clear();
            for (String ids : tempList) {
                String storedMessage = prefs.getString(ids + "message", "");
                String sched = prefs.getString(ids + "schedTime", date);
                historyEntries.add(new ClipboardItem(ids, storedMessage, getDrawable(R.drawable.ic_history_black_24dp), sched));
            }
            Collections.sort(historyEntries);
            populateHistoryList(historyEntries);
        }
        Intent serviceIntent = new Intent(getApplicationContext(), ClipboardListener.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // Errors from starting the service are ignored, so a failed start leaves the editor
            // working.
            startService(serviceIntent);
        } catch (Exception ignored) {
        }
    }
}
