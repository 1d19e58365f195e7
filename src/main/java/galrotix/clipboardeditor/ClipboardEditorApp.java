package galrotix.clipboardeditor;

import android.app.Application;

import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * The app's start. Turns on the crash library's activity tracking before the first activity is
 * created, so that OnError's report carries the activity log.
 */
public class ClipboardEditorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CaocConfig.Builder.create().trackActivities(true).apply();
    }
}
