/*
 * Checks the app's crash path from end to end: a crash opens OnError, its email button sends a
 * report and ends the process, and its close button finishes the screen and ends the process.
 * trappingExit swaps in a SecurityManager that counts each System.exit and throws, so the test
 * survives the exit, and puts the old manager back afterwards. The test then checks the error
 * intent, the email intent and the number of exits.
 */
package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import cat.ereza.customactivityoncrash.provider.CaocInitProvider;

public class OnErrorTest extends HostBase {
    /**
     * Counts the exits trapped across every trappingExit call in one test.
     */
    int exits;

    /** Runs the action with System.exit trapped: the crash library ends the process through it. */
    @SuppressWarnings("removal")
    void trappingExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exits are stopped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, not a SecurityException, so an action that never
            // exits fails the test.
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void crashOpensOnErrorThatEmailsReportAndClosesApp() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Setting up the crash library's init provider installs its default uncaught-exception
        // handler, which the crash below goes through.
        Robolectric.setupContentProvider(CaocInitProvider.class);
        Robolectric.buildActivity(ClipBoard.class, launcher()).setup();
        try {
            trappingExit(() -> Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        } finally {
            // The old handler is put back so the crash library's handler does not stay in place
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(OnError.class.getName(), error.getComponent().getClassName());
        OnError screen = Robolectric.buildActivity(OnError.class, error).setup().get();
        // With activity checking on, a start that nothing resolves fails, so the first email click
        // finds no mail app, shows a toast and neither exits nor finishes.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.email).performClick();
        assertEquals("No application installed to handle email", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        shadowOf(app).checkActivities(false);
        trappingExit(() -> screen.findViewById(R.id.email).performClick());
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:support@example.com", email.getDataString());
        assertEquals("Clipboard Editor V1.0 Crash Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("SDK Version: 35"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("ClipBoard created\n"));
        assertTrue(report.contains("ClipBoard resumed\n"));
        // Three exits in all: the crash, the email click made once a mail app resolves, and the
        // close click.
        trappingExit(() -> screen.findViewById(R.id.close).performClick());
        assertTrue(screen.isFinishing());
        assertEquals(3, exits);
    }
}
