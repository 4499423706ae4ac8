/*
 * Opens a screen with the est layout and at once shows an error dialog with the text "ERROR"
 * through Const's helper.
 */
package com.Belvonex.main.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;

public class estA extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_est);
        
        Const.showErrorDialog(this, "ERROR");
    }
}
