/*
 * Shows a fixed explanation of the camera and location permissions on the
 * activity_permission_explanation layout, next to a grant button.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DataAccessRationaleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_explanation);

        TextView explanationText = findViewById(R.id.permissionExplanationText);
        // The text is built in code rather than read from string resources, so it is always shown
        // in English whatever the device locale.
        String explanation = "We need the following permissions: \n\n" +
                "1. Camera: To take photos and record videos.\n" +
                "2. Location: To provide location-specific content.\n\n" +
                "You can skip any permission, but some features may not work properly.";
        explanationText.setText(explanation);

        // The grant button currently does nothing
        Button grantButton = findViewById(R.id.grantPermissionButton);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
