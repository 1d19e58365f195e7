package galrotix.clipboardeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Starts ClipboardListener when a broadcast arrives, unless listening has been turned off in
 * settings.
 */
public class StartService extends BroadcastReceiver {

    /**
     * Must match ClipboardListener.prefsName so both read the same isListening flag.
     */
    public static String prefsName = "ClipboardSettings";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences onOff = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean isListening = onOff.getBoolean("isListening", true);
        // Defaults to true, as in ClipboardListener, so listening is on before any setting is
        // saved.
        if (isListening) {
            Log.d("START_SERVICE", "LISTENING");
            Intent myIntent = new Intent(context, ClipboardListener.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a background start must use startForegroundService; the service
                    // then calls startForeground in onStartCommand.
                    context.startForegroundService(myIntent);
                } else {
                    context.startService(myIntent);
                }
            } catch (Exception e) {
                Log.e("START_SERVICE", "The listener could not be started", e);
            }
        }
    }
}
