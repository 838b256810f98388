package com.norrorel.mobile;

import com.norrorel.pip.LsmPip;
import com.norrorel.update.LsmApkInstaller;

// The launcher activity: one line of text, the state of the last update install.
public class MainActivity extends android.app.Activity {
    private android.widget.TextView text;
    // The APK to install, handed in as the file URI of the starting intent; null once handed on.
    private String apk;
    // What install returned: "" once the session is committed, else the error to show.
    private String result = "";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new android.widget.TextView(this);
        setContentView(text);
        // A tap moves the screen into picture-in-picture at once.
        text.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                LsmPip.enter(MainActivity.this);
            }
        });
        // From API 31 the system moves the activity into PiP when the user leaves it.
        LsmPip.setAuto(this, true);
        android.net.Uri data = getIntent().getData();
        apk = data == null ? null : data.getPath();
        // The caller checks canInstall first and lets the user allow installs on the settings page.
        if (apk != null && !LsmApkInstaller.canInstall(this)) LsmApkInstaller.openInstallSettings(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once allowed, also when the user comes back from the settings page, the APK is handed on once.
        if (apk != null && LsmApkInstaller.canInstall(this)) {
            result = LsmApkInstaller.install(this, apk);
            apk = null;
        }
        // Callers poll status(), so each resume shows the latest outcome.
        text.setText(result.isEmpty() ? LsmApkInstaller.status() : result);
    }
}
