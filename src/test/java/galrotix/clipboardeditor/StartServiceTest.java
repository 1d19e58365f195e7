/*
 * Checks the two ways the clipboard listener service gets started: the boot receiver and the
 * enqueued work service.
 */
package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartServiceTest extends HostBase {

    @Test
    public void bootStartsListenerOnlyWhenListening() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The first receiver matched for the boot action must be StartService.
        assertEquals(StartService.class, shadowOf(app).getReceiversForIntent(boot).get(0).getClass());
        app.sendBroadcast(boot);
        // Lets the main looper deliver the broadcast and run the service start.
        idle(20);
        assertNotNull(started(ClipboardListener.class));
        // Cleared so that the second check sees only starts made after this point.
        shadowOf(app).clearStartedServices();
        // With no value stored, the first boot started the listener; only a stored false stops it.
        prefs.edit().putBoolean("isListening", false).commit();
        app.sendBroadcast(boot);
        idle(20);
        assertNull(started(ClipboardListener.class));
    }

    @Test
    public void enqueuedWorkStartsListener() {
        Intent work = new Intent();
        ClipListenerIntentService.enqueueClipboardListener(app, work);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id the service enqueues its work under.
        assertEquals(30722, jobs.getAllPendingJobs().get(0).getId());
        // onHandleWork is called directly rather than through the scheduler.
        Robolectric.buildService(ClipListenerIntentService.class).create().get().onHandleWork(work);
        assertNotNull(started(ClipboardListener.class));
    }
}
