/*
 * Shows the watering layout; this class itself loads no data and wires no handlers.
 */
package it.jalvaza.ambrogino;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watering_layout);
    }

}
