/*
 * Shows one entry read from the shared ini store rather than from Intent extras, so the caller
 * must write the detail_* keys before starting this screen. The left button closes the screen. The
 * right button copies the id, title and date into the modify_* keys and opens AddCountdown for
 * editing. It then finishes, so the user returns from the edit to the main screen and not to this
 * one.
 */
package com.ralmetix.countdown;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** Shows the entry that the main screen stored under detail_*; 修改 opens it in AddCountdown. */
public class DetailCountdownActivity extends Activity {

    IniReader myReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_countdown);
        myReader = new IniReader(this, getFilesDir().getPath());

        // getIni yields an empty string for a missing key, and Color.parseColor throws
        // IllegalArgumentException on an empty or malformed value, so detail_background must hold
        // a colour such as #32B4FA.
        findViewById(R.id.detail_background).setBackgroundColor(Color.parseColor(myReader.getIni("detail_background")));
        ((TextView) findViewById(R.id.detail_title)).setText(myReader.getIni("detail_title"));
        ((TextView) findViewById(R.id.detail_day)).setText(myReader.getIni("detail_day"));
        ((TextView) findViewById(R.id.detail_tip)).setText(myReader.getIni("detail_tip"));
        ((TextView) findViewById(R.id.detail_info)).setText(myReader.getIni("detail_info"));
        ((TextView) findViewById(R.id.detail_nongli)).setText(myReader.getIni("detail_nongli"));
        ((TextView) findViewById(R.id.detail_week)).setText(myReader.getIni("detail_week"));

        findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each setIni reloads and rewrites the whole ini file, so these three keys are
                // stored in three separate passes, all done before the edit screen starts.
                myReader.setIni("modify_id", myReader.getIni("detail_id"));
                myReader.setIni("modify_title", myReader.getIni("detail_title"));
                myReader.setIni("modify_info", myReader.getIni("detail_info"));
                Intent _intent = new Intent();
                _intent.setClass(DetailCountdownActivity.this, AddCountdown.class);
                startActivity(_intent);
                // Finishing here takes this screen off the back stack, so after saving the edit
                // the main screen is on top.
                finish();
            }
        });
    }
}
