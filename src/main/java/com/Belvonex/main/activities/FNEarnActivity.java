/*
 * Information screen for free credits: its text names the app from Const.appName, its count comes
 * from Const.freeStr, and its currency code is the stored general property "currencyIsoCode".
 */
package com.Belvonex.main.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.utils.DBController;

/**
 * Says what free credits are, and how many the customer has.
 */
public class FNEarnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn);
        ((TextView) findViewById(R.id.earnText)).setText(getString(R.string.screens_free_credits_are, Const.appName));
        ((TextView) findViewById(R.id.freeCreditCount)).setText(Const.freeStr);
        ((TextView) findViewById(R.id.freeCreditCurrency)).setText(DBController.getInstance().getGeneralProperty("currencyIsoCode"));
    }

    /**
     * Public, with a single View parameter, which is the form an android:onClick handler in a
     * layout takes; finishing returns to the screen below.
     */
    public void onBackClick(View view) {
        finish();
    }
}
