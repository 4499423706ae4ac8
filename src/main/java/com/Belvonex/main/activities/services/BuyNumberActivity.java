/*
 * Hosts a two-tab screen in which tab 0 shows an action fragment and tab 1 a list fragment, both
 * placed in paymentContainer. Each fragment is created on first selection and cached for later
 * switches. currentTab starts at -1, and onCreate and onResume each select tab 0 only while it
 * still holds that value. Subclasses keep this layout and these listeners, and override selectTab
 * to supply their own fragments and labels.
 */
package com.Belvonex.main.activities.services;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.Belvonex.main.R;
import com.Belvonex.main.frag.buyNumber.BuyNumberFrag;
import com.Belvonex.main.frag.buyNumber.NumbersList;
import com.Belvonex.main.utils.FNskin;

public class BuyNumberActivity extends AppCompatActivity {

    /**
     * -1 means no tab has been selected. selectTab stores whatever value it is given.
     */
    int currentTab = -1;
    /**
     * Cached fragments for tab 0 and tab 1. They are kept across switches rather than created
     * again.
     */
    Fragment actionFrag;
    Fragment listFrag;
    ToggleButton topupTab, recentTab;
    private FrameLayout frameLayout;
    public boolean needUpdateHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_number);
        topupTab = (ToggleButton) findViewById(R.id.topupBtn);
        recentTab = (ToggleButton) findViewById(R.id.recentTopupBtn);
        frameLayout = (FrameLayout) findViewById(R.id.container);

        topupTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        recentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        // A new instance always has -1 here, so tab 0 is selected on creation. A subclass's
        // selectTab override is the one that runs.
        if (currentTab == -1) selectTab(0);
        applySkin();
    }

    /**
     * Selecting tab 0 disables the topup button and enables the recent one, so the active tab
     * cannot be tapped again. Tab 1 does the reverse. Any other value still sets currentTab but
     * leaves frag null, so no transaction runs.
     */
    public void selectTab(int tab) {
        Fragment frag = null;
        currentTab = tab;
        if (tab == 0) {
            recentTab.setChecked(false);
            topupTab.setEnabled(false);
            recentTab.setEnabled(true);
            topupTab.setTextColor(FNskin.defaultTextColor);
            recentTab.setTextColor(Color.BLACK);

            if (actionFrag == null) actionFrag = new BuyNumberFrag();

            frag = actionFrag;
        } else if (tab == 1) {
            topupTab.setChecked(false);
            topupTab.setEnabled(true);
            recentTab.setEnabled(false);
            recentTab.setTextColor(FNskin.defaultTextColor);
            topupTab.setTextColor(Color.BLACK);
            if (listFrag == null) listFrag = new NumbersList();
            frag = listFrag;
        }
        if (frag != null) {
            getFragmentManager().popBackStack();
            // replace removes whatever fragment is in paymentContainer. commit is asynchronous, so
            // the new fragment appears after the current work on the main thread.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.paymentContainer, frag);
            ft.commit();
        }
    }


    private void applySkin() {

        // Only a checked tab gets the skin text colour. SRC_IN then fills the container's
        // background shape with the skin background colour.
        if (topupTab.isChecked())
            topupTab.setTextColor(FNskin.defaultTextColor);

        if (recentTab.isChecked())
            recentTab.setTextColor(FNskin.defaultTextColor);


        ((LinearLayout) (findViewById(R.id.btnContainer))).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate has already set currentTab through selectTab, so this acts only if that did not
        // happen.
        if (currentTab == -1) selectTab(0);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }
}
