/*
 * Credit-sharing version of the two-tab screen. It reuses BuyNumberActivity's layout and tab logic
 * but shows TransferBalanceFrag on tab 0 and TransferHistoryFrag on tab 1. It sets the share title
 * and labels in onStart and sets the labels again after every switch.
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
import com.Belvonex.main.frag.transferBalance.TransferBalanceFrag;
import com.Belvonex.main.frag.transferBalance.TransferHistoryFrag;
import com.Belvonex.main.utils.FNskin;

public class TransferBalance extends BuyNumberActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        // Only forwards to the superclass. Views and the first tab selection come from the
        // inherited one-argument onCreate.
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onStart() {
        // Runs after onCreate has found the tab buttons, so the share title and labels replace the
        // layout's defaults here.
        super.onStart();
        ((TextView) (findViewById(R.id.title))).setText(R.string.shareCredit);
        topupTab.setText(R.string.share);
        recentTab.setText(R.string.history);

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

            // The transfer form is created on first selection and kept, so returning to tab 0
            // reuses the same fragment object.
            if (actionFrag == null) actionFrag = new TransferBalanceFrag();

            frag = actionFrag;
        } else if (tab == 1) {
            topupTab.setChecked(false);
            topupTab.setEnabled(true);
            recentTab.setEnabled(false);
            recentTab.setTextColor(FNskin.defaultTextColor);
            topupTab.setTextColor(Color.BLACK);
            if (listFrag == null) listFrag = new TransferHistoryFrag();
            frag = listFrag;
        }
        if (frag != null) {
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.paymentContainer, frag);
            ft.commit();
        }

        // A ToggleButton replaces its text with its on or off text when setChecked changes its
        // state, so the share and history labels are written back here.
        topupTab.setText(R.string.share);
        recentTab.setText(R.string.history);
    }
}
