package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ClipBoardTest {
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void opensWithClipboardText() {
        Context app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "hello clip"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ClipBoard activity = Robolectric.buildActivity(ClipBoard.class, launcher).setup().get();
        assertEquals("hello clip", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }
}
