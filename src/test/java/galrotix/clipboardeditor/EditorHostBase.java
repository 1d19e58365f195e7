package galrotix.clipboardeditor;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

/** The editor's screen, in the activity or the overlay window, and what both must do alike. */
public abstract class EditorHostBase extends HostBase {

    /** Opens the editor with the given text, as the app opens it. */
    abstract void openWith(String contents);

    /** The editor's root view. */
    abstract View root();

    View view(int id) {
        return root().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle(20);
    }

    void check(int id, boolean on) {
        ((CheckBox) view(id)).setChecked(on);
        idle(20);
    }

    boolean checked(int id) {
        return ((CheckBox) view(id)).isChecked();
    }

    @Test
    public void savingTwiceWithFullHistoryKeepsMaxHistoryClips() {
        prefs.edit().putBoolean("enableHistory", true).putInt("maxHistory", 2).commit();
        storeClip("historyClips", "1", "kept", "01/01/20 10:00:00");
        openWith("abc");
        type(view(R.id.textView), "first");
        click(R.id.save);
        type(view(R.id.textView), "second");
        click(R.id.save);
        assertEquals(List.of("second", "kept"), rows((ListView) view(R.id.historyList)));
    }
}
