package com.ralmetix.countdown;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/** The splash screen: after a short delay it tells the main screen it is done and closes. */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new IniReader(WelcomeActivity.this, getFilesDir().getPath()).setIni("welcome_ok", "1");
                finish();
            }
        }, 2000);
    }
}
