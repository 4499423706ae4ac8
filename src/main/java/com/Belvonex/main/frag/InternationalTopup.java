/*
 * Top-up screen with two toggle tabs: one shows a PaymentTabFragment and the other a RecentTopup
 * list, swapped into the paymentContainer view. The instance, its inflated view and both child
 * fragments are created once and then reused. The fragment registers itself on FNTabActivity each
 * time its view is requested. currentTab starts at -1, so the first onViewCreated or onResume
 * selects the top-up tab, and later calls keep the user's tab.
 */
package com.Belvonex.main.frag;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.Payment;
import com.Belvonex.main.utils.FNskin;

import java.util.ArrayList;

public class InternationalTopup extends BaseFrag {

    /**
     * Single cached instance returned by newInstance, so repeated calls get the same fragment with
     * its tab state.
     */
    private static InternationalTopup fragment;
    private ArrayList<Payment> items;
    private GridView grid;
    private ToggleButton topupTab, recentTab;
    private FrameLayout frameLayout;
    private RecentTopup recentFrag;
    private PaymentTabFragment paymentFrag;
    private View view;
    private FrameLayout tabContainer;
    public int currentTab = -1;

    public static InternationalTopup newInstance() {
        if (fragment == null) {
            fragment = new InternationalTopup();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FNTabActivity.getInstance().internationalTopUp = this;
        // The view is inflated only once and returned again on later calls, so its widgets and tab
        // state survive when the fragment is attached again.
        if (view == null) {
            view = inflater.inflate(R.layout.topup_fragment, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        topupTab = (ToggleButton) view.findViewById(R.id.topupBtn);
        recentTab = (ToggleButton) view.findViewById(R.id.recentTopupBtn);


        frameLayout = (FrameLayout) view.findViewById(R.id.container);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not pop this fragment; it hides the container on the services screen
                // that holds it.
                FNTabActivity.getInstance().servicesFragment.topupFragContainer.setVisibility(View.GONE);
            }
        });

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
        if (currentTab == -1) {
            selectTab(0);
        }
        applySkin();
    }

    @Override
    public void updateData() {
    }

    public void selectTab(int i) {
        // The chosen tab's button is disabled so it cannot be tapped again, and the other button
        // is unchecked and enabled. A value other than 0 or 1 still sets currentTab but changes no
        // fragment.
        currentTab = i;
        Fragment frag = null;
        if (i == 0) {
            recentTab.setChecked(false);
            topupTab.setEnabled(false);
            recentTab.setEnabled(true);
            topupTab.setTextColor(FNskin.defaultTextColor);
            recentTab.setTextColor(Color.BLACK);

            if (paymentFrag == null) {
                paymentFrag = new PaymentTabFragment();
            }
            frag = paymentFrag;
        } else if (i == 1) {
            topupTab.setChecked(false);
            topupTab.setEnabled(true);
            recentTab.setEnabled(false);
            recentTab.setTextColor(FNskin.defaultTextColor);
            topupTab.setTextColor(Color.BLACK);

            if (recentFrag == null) {
                recentFrag = new RecentTopup();
            }
            frag = recentFrag;
        }
        if(frag!=null) {
            // replace removes whatever child is in paymentContainer, so only one of the two cached
            // fragments is shown at a time.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.paymentContainer, frag);
            ft.commit();
        }
    }

    private void applySkin() {
        if (topupTab.isChecked())
            topupTab.setTextColor(FNskin.defaultTextColor);
        if (recentTab.isChecked())
            recentTab.setTextColor(FNskin.defaultTextColor);

        // Tints the tab bar background with the skin colour. SRC_IN keeps the drawable's shape and
        // replaces its colour.
        view.findViewById(R.id.btnContainer).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void updateInterface() {
        applySkin();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentTab == -1) {
            selectTab(0);
        }
    }
}
