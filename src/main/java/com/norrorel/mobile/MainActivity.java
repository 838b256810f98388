package com.norrorel.mobile;

import com.norrorel.update.LsmApkInstaller;

// The launcher activity: one line of text, the state of the last update install.
public class MainActivity extends android.app.Activity {
    private android.widget.TextView text;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new android.widget.TextView(this);
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callers poll status(), so each resume shows the latest outcome.
        text.setText(LsmApkInstaller.status());
    }
}
