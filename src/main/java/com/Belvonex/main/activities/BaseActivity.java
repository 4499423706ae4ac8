package com.Belvonex.main.activities;

import android.support.v7.app.AppCompatActivity;

import com.Belvonex.main.Const;

/**
 * Common base of the app's plain screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Interaction shows its error dialogs on Const.ctx, so it follows the screen in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than on create, so going back to an earlier screen points
        // Const.ctx at it again.
        Const.ctx = this;
    }
}
