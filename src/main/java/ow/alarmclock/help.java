/*
 * Shows the help layout as the whole screen; MainActivity, open_set_alarm_time and
 * open_set_single_alarm open it from their help menu item.
 */
package ow.alarmclock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Class to open a screen with the help text
 */
public class help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
