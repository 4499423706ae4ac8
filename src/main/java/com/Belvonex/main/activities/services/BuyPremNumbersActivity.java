/*
 * Premium-number version of the two-tab screen. It reuses BuyNumberActivity's layout and tab logic
 * but shows BuyPremNumberFrag on tab 0 and PremNumbersList on tab 1. It sets its own title and tab
 * labels in onStart and again after each tab switch.
 */
package com.Belvonex.main.activities.services;

import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.frag.buyPremNumber.BuyPremNumberFrag;
import com.Belvonex.main.frag.buyPremNumber.PremNumbersList;
import com.Belvonex.main.utils.FNskin;

public class BuyPremNumbersActivity extends BuyNumberActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        // Only forwards to the superclass. The real setup runs in the inherited one-argument
        // onCreate.
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onStart() {
        // The tab buttons were found in onCreate, so relabelling them here is possible.
        super.onStart();
        ((TextView)(findViewById(R.id.title))).setText(R.string.buy_prem_num);
        topupTab.setText(R.string.buyNumber);
        recentTab.setText(R.string.my_numbers);
    }

    @Override
    public void selectTab(int tab) {
        Fragment frag = null;
        currentTab = tab;
        if (tab == 0) {
            recentTab.setChecked(false);
            topupTab.setEnabled(false);
            recentTab.setEnabled(true);
            topupTab.setTextColor(FNskin.defaultTextColor);
            recentTab.setTextColor(Color.BLACK);

            // The premium-number fragment is built only once and reused each time tab 0 is chosen.
            if (actionFrag == null)
            actionFrag = new BuyPremNumberFrag();

            frag = actionFrag;
        } else if (tab == 1) {
            topupTab.setChecked(false);
            topupTab.setEnabled(true);
            recentTab.setEnabled(false);
            recentTab.setTextColor(FNskin.defaultTextColor);
            topupTab.setTextColor(Color.BLACK);
            if (listFrag == null) listFrag = new PremNumbersList();
            frag = listFrag;
        }
        if (frag != null) {
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.paymentContainer, frag);
            ft.commit();
        }

        // Changing a ToggleButton's checked state swaps in its on or off text, so the labels are
        // restored after the setChecked calls above.
        topupTab.setText(R.string.buyNumber);
        recentTab.setText(R.string.my_numbers);
    }
}
