package galrotix.clipboardeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;

 class DialogUtils {

    /**
     * Builds a dialog from custom_dialog; any null text hides its view, and a null header image
     * falls back to the launcher icon.
     */
    static Dialog createDialog(Context context, Drawable headerImage, String title, String message,
                                       String yesText, String neutralText, String noText) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.custom_dialog);
        try {
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception e) {
        }
        ImageView image = dialog.findViewById(R.id.header);
        if (headerImage == null) {
            image.setImageDrawable(context.getDrawable(R.mipmap.ic_launcher_round));
        } else if (isNotBitmap(headerImage)) {
            // Non-bitmap drawables are copied and mutated so the colour filter does not change
            // other users of the same drawable.
            Drawable nDrawable = Objects.requireNonNull(headerImage.getConstantState()).newDrawable().mutate();
            // Mode.DST keeps the destination pixels, so the white filter leaves the image as it
            // is.
            nDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.DST);
            image.setImageDrawable(nDrawable);
        } else {
            image.setImageDrawable(headerImage);
        }
        TextView titleView = dialog.findViewById(R.id.title);
        titleView.setText(title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }

        TextView messageView = dialog.findViewById(R.id.message);
        try {
            // Html.fromHtml throws on null, so the catch covers a null message and the view is
            // then hidden below.
            messageView.setText(Html.fromHtml(message));
        } catch (Exception e) {
        }
        if (message == null) {
            messageView.setVisibility(View.GONE);
        }

        Button yesButton = dialog.findViewById(R.id.yesButton);
        yesButton.setText(yesText);
        if (yesText == null) {
            yesButton.setVisibility(View.GONE);
        }

        Button noButton = dialog.findViewById(R.id.noButton);
        noButton.setText(noText);
        if (noText == null) {
            noButton.setVisibility(View.GONE);
        }

        Button neutralButton = dialog.findViewById(R.id.neutralButton);
        neutralButton.setText(neutralText);
        if (neutralText == null) {
            neutralButton.setVisibility(View.GONE);
        }
        return dialog;
    }

    /**
     * Checks the type by trying a cast to BitmapDrawable; a ClassCastException means it is not a
     * bitmap.
     */
    private static boolean isNotBitmap(Drawable drawable) {
        boolean isNot;
        try{
            ((BitmapDrawable) drawable).getBitmap();
            isNot = false;
        } catch(ClassCastException e){
            isNot = true;
        }
        return isNot;
    }

    /**
     * Same header handling as createDialog, for use as a custom title view.
     */
    static View createHeaderView(Context context, String title, Drawable headerImage) {
        View headerView = LayoutInflater.from(context).inflate(R.layout.dialog_head, null);
        ImageView image = headerView.findViewById(R.id.header);
        if (headerImage == null) {
            image.setImageDrawable(context.getDrawable(R.mipmap.ic_launcher_round));
        } else if (isNotBitmap(headerImage)) {
            Drawable nDrawable = Objects.requireNonNull(headerImage.getConstantState()).newDrawable().mutate();
            nDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.DST);
            image.setImageDrawable(nDrawable);
        } else {
            image.setImageDrawable(headerImage);
        }
        TextView titleView = headerView.findViewById(R.id.title);
        titleView.setText(title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }
        return headerView;
    }

    static Button getYesButton(Dialog dialog) {
        return dialog.findViewById(R.id.yesButton);
    }

    static Button getNoButton(Dialog dialog) {
        return dialog.findViewById(R.id.noButton);
    }

    static Button getNeutralButton(Dialog dialog) {
        return dialog.findViewById(R.id.neutralButton);
    }
}
