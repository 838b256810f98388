package com.norrorel.mobile;

import com.norrorel.pip.LsmPip;
import com.norrorel.update.LsmApkInstaller;

// The launcher activity: one line of text, the state of the last update install.
public class MainActivity extends android.app.Activity {
    private android.widget.TextView text;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callers poll status(), so each resume shows the latest outcome.
        text.setText(LsmApkInstaller.status());
    }
}
