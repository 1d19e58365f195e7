/*
 * Builds the launcher activity from whatever class the manifest's launch intent names. It then
 * runs a few frames so layout settles and draws the window's decor view into a bitmap. print walks
 * the view tree depth first and skips any view that is hidden or has no size, together with
 * everything under it.
 */
package galrotix.clipboardeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here (not a test): puts -Dclip on the clipboard, starts
 * the manifest's launcher activity with the launcher's intent, prints what the screen shows and
 * saves it as a PNG (-Dpng, default target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends HostBase {

    @Test
    public void start() throws Exception {
        setClip(System.getProperty("clip", "Hello, clipboard"));
        Intent launcher = launcher();
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Frames are paused in the host, so this steps 16 ms at a time: 0, 16, 32 and 48, which
        // makes four frames and 64 ms.
        idle(50);

        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // EditText and CompoundButton are both TextViews, so they must be tested before the plain
        // TextView branch or they would print as bare text.
        if (view instanceof EditText) {
            System.out.println(indent + "Editor: " + ((EditText) view).getText());
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            System.out.println(indent + (box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent grows by one space for each level of nesting.
                print(group.getChildAt(i), indent + " ");
            }
        }
    }
}
