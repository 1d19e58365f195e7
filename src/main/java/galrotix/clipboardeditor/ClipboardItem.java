package galrotix.clipboardeditor;

import android.graphics.drawable.Drawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One history entry; the natural order sorts by time stamp, newest first.
 */
public class ClipboardItem implements Comparable<ClipboardItem> {
    private String message;
    private Drawable icon;
    private String time;
    private String id;

    ClipboardItem(String id, String message, Drawable icon, String time) {
        this.id = id;
        this.icon = icon;
        this.message = message;
        this.time = time;
    }

    /**
     * Reads the "dd/MM/yy HH:mm:ss" text back into epoch ms with the default locale; unparseable
     * text gives 0, so it sorts as oldest.
     */
    private long parseTime() {
        long time = 0;
        SimpleDateFormat datePattern = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault());
        try {
            Date date = datePattern.parse(getTime());
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    // Newest first
    @Override
    public int compareTo(ClipboardItem o) {
        // The arguments are swapped so larger, later times come first.
        return Long.compare(o.parseTime(), parseTime());
    }

    public Drawable getIcon() {
        return icon;
    }

    String getMessage() {
        return message;
    }

    String getTime() {
        return time;
    }

    String getId() { return id;}

}
