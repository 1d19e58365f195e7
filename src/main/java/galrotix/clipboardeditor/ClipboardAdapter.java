package galrotix.clipboardeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing each ClipboardItem's message, icon and time in the given row layout.
 */
public class ClipboardAdapter extends ArrayAdapter<ClipboardItem> {

    private Context context;
    private int layoutResId;

    ClipboardAdapter(Context context, int layoutResourceId, ArrayList<ClipboardItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        // A new row is inflated only when there is no recycled one; its view lookups are cached in
        // the tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null, true);
            holder = new ViewHolder();
            holder.messageView = row.findViewById(R.id.message);
            holder.pinView = row.findViewById(R.id.pin);
            holder.timeView = row.findViewById(R.id.time);
            row.setTag(holder);
        } else {
            // A recycled row always carries the ViewHolder set when it was inflated.
            holder = (ViewHolder) row.getTag();
        }
        ClipboardItem clip = getItem(position);
        // Every field is set on each call so recycled rows never show the previous item's data.
        holder.messageView.setText(clip.getMessage());
        holder.pinView.setImageDrawable(clip.getIcon());
        holder.timeView.setText(clip.getTime());
        return row;
    }


    private static class ViewHolder {
        TextView messageView;
        ImageView pinView;
        TextView timeView;
    }

}
