package galrotix.clipboardeditor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

/**
 * Shown after a crash: builds a report of device details plus the crash library's error details
 * and activity log, and offers to close or email it.
 */
public class OnError extends AppCompatActivity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The outer context is kept so the email listener can read package info.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);

        String deviceDetails =
                "SDK Version: " + Build.VERSION.SDK_INT + "\nAndroid Version: " + Build.VERSION.RELEASE + "\n";
        String report =
                deviceDetails + CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent())
                        + "\n\n Activity Log: \n" + CustomActivityOnCrash.getActivityLogFromIntent(getIntent());

        Button close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                // Called again after the email intent in the other listener.
                CustomActivityOnCrash.closeApplication(OnError.this, CustomActivityOnCrash.getConfig());
                Intent viewIntent = new Intent(OnError.this, ClipBoard.class);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
            }
        });

        Button email = findViewById(R.id.email);
        email.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                String versionName = "";
                try {
                    PackageManager pm = context.getPackageManager();
                    String packageName = context.getPackageName();
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    // If the lookup fails, versionName stays empty and the subject reads
                    // "Clipboard Editor V Crash Report".
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Intent email = new Intent(Intent.ACTION_VIEW);
                email.setData(Uri.parse("mailto:support@example.com"));
                email.putExtra(Intent.EXTRA_SUBJECT, "Clipboard Editor V" + versionName + " Crash Report");
                email.putExtra(Intent.EXTRA_TEXT, "Here are the details of the crash: \n\n" + report);
                // startActivity throws if no app can handle the mailto intent; the screen then
                // stays, so the app can still be closed.
                try {
                    startActivity(email);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(OnError.this, "No application installed to handle email", Toast.LENGTH_SHORT).show();
                    return;
                }
                CustomActivityOnCrash.closeApplication(OnError.this, CustomActivityOnCrash.getConfig());
            }
        });

    }
}
