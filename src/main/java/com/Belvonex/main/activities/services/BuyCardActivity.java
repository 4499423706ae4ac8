/*
 * Gift-card version of the two-tab screen. It keeps BuyNumberActivity's layout, listeners and
 * start-up selection, but fills tab 0 with BuyCardFrag and tab 1 with CardsList. It relabels the
 * title and tabs in onStart, and relabels the tabs again after every tab switch.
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
import com.Belvonex.main.frag.giftGard.BuyCardFrag;
import com.Belvonex.main.frag.giftGard.CardsList;
import com.Belvonex.main.utils.FNskin;

public class BuyCardActivity extends BuyNumberActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onStart() {
        // onStart runs after onCreate has found the tab buttons, so they can be relabelled here.
        super.onStart();
        ((TextView) (findViewById(R.id.title))).setText(R.string.giftCardsTitle);
        topupTab.setText(R.string.newCard);
        recentTab.setText(R.string.myCards);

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

            // Each fragment is created on first selection and reused on later switches.
            if (actionFrag == null) actionFrag = new BuyCardFrag();

            frag = actionFrag;
        } else if (tab == 1) {
            topupTab.setChecked(false);
            topupTab.setEnabled(true);
            recentTab.setEnabled(false);
            recentTab.setTextColor(FNskin.defaultTextColor);
            topupTab.setTextColor(Color.BLACK);
            if (listFrag == null) listFrag = new CardsList();
            frag = listFrag;
        }
        if (frag != null) {
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.paymentContainer, frag);
            ft.commit();
        }

        // A ToggleButton shows its on or off text when its checked state changes, so the labels
        // are set again after the setChecked calls above.
        topupTab.setText(R.string.newCard);
        recentTab.setText(R.string.myCards);
    }
}
