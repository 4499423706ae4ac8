/*
 * Shows the free-credit count and currency and the customer's referral link. The link is built by
 * appending the customer property "referId" to the general property "referLink", both read from
 * DBController; the invite button opens ShareActivity to share it.
 */
package com.Belvonex.main.activities.myAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.utils.DBController;

/**
 * The customer's free credits, and how they are earned: friends who join with the customer's
 * referral link. The link is the one ShareActivity shares.
 */
public class FreeCredits extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views set below are looked up in this layout, so the layout must be set first.
        setContentView(R.layout.activity_free_credits);
        ((TextView) findViewById(R.id.freeCreditCount)).setText(Const.freeStr);
        ((TextView) findViewById(R.id.freeCreditCurrency)).setText(DBController.getInstance().getGeneralProperty("currencyIsoCode"));
        ((TextView) findViewById(R.id.referLink)).setText(DBController.getInstance().getGeneralProperty("referLink") + DBController.getInstance().getCustomerProperty("referId"));
        findViewById(R.id.inviteFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started on top of this screen, so going back from the share screen returns here.
                startActivity(new Intent(FreeCredits.this, ShareActivity.class));
            }
        });
    }

    /**
     * Public with a View parameter, the android:onClick form; it closes only this screen.
     */
    public void onBackClick(View view) {
        finish();
    }
}
