/*
 * Activity for the settings screen: it inflates a frame layout and places a MainSettingsFragment
 * in its settings container.
 */
package org.hr.verc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.hr.damageid.R;

public class AppSettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);
        getSupportFragmentManager().beginTransaction().replace(
                R.id.settings_container, new MainSettingsFragment()).commit();
    }

}
