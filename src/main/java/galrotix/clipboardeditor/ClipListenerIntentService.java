/*
 * Queues background work that, when run, starts the ClipboardListener service in the foreground
 * and ignores the incoming intent's contents.
 */
package galrotix.clipboardeditor;

import android.content.Context;
import android.content.Intent;
import androidx.core.app.JobIntentService;

public class ClipListenerIntentService extends JobIntentService {
    public static void enqueueClipboardListener(Context context, Intent intent) {
        // JobIntentService expects the same job ID on every enqueue call for this class.
        enqueueWork(context, ClipListenerIntentService.class, 30722, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Intent newServiceIntent = new Intent(getApplicationContext(), ClipboardListener.class);
        newServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // The started service must call startForeground promptly or Android stops it.
            getApplicationContext().startForegroundService(newServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
