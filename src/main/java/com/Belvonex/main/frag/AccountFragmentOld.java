package com.Belvonex.main.frag;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.Belvonex.main.R;
import com.Belvonex.main.utils.FNskin;

/**
 * Only one instance is kept while its activity lives, so the cached view and the selected tab
 * survive when the fragment is shown again.
 */
public class AccountFragmentOld extends BaseFrag {

    private static AccountFragmentOld fragment;
    private View view;
    private FrameLayout tabContainer;
    private int currentTab = -1;
    private View topupTab,servTab;

    public static AccountFragmentOld newInstance() {
        // The first call creates the instance, and every later call returns that same one until
        // it is destroyed.
        if(fragment==null){
            fragment=new AccountFragmentOld();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The kept view belongs to this activity; a later one gets a new instance.
        fragment=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout is kept and reused when the view is recreated
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_account, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if(tabContainer==null) {
            // Reset to -1 so the setTab(0) below is never skipped by the same-tab check.
            currentTab=-1;
            tabContainer=(FrameLayout) view.findViewById(R.id.accTabContainer);
            topupTab=view.findViewById(R.id.topupBtn);
            servTab=view.findViewById(R.id.servBtn);

            // setTab reads getView(), so it may only run after the view exists, as it does here.
            setTab(0);
            applySkin();

            topupTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTab(0);
                }
            });

            servTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTab(1);
                }
            });
        }
    }

    public void setTab(int tab){


        // Selecting the tab that is already shown does nothing, so repeated clicks don't rebuild
        // the child fragment.
        if(tab!=currentTab) {

            // Any other value is still recorded here but changes neither the indicators nor the
            // container.
            currentTab = tab;

            if (tab == 0) {
                getView().findViewById(R.id.servBtnIndicator).setVisibility(View.GONE);
                getView().findViewById(R.id.topupBtnIndicator).setVisibility(View.VISIBLE);

                MyAccTabFragment topupFragment = new MyAccTabFragment();
                // The child back stack is popped before the new child replaces the one in
                // accTabContainer.
                getChildFragmentManager().popBackStack();
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.accTabContainer, topupFragment);
                ft.commit();


            } else
            if (tab == 1) {
                getView().findViewById(R.id.servBtnIndicator).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.topupBtnIndicator).setVisibility(View.GONE);

                getChildFragmentManager().popBackStack();
                PaymentTabFragment servTabFragment=new PaymentTabFragment();
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.accTabContainer, servTabFragment);
                ft.commit();
            }
        }
    }

    private void applySkin(){
        // getView() is null before onCreateView has returned a view, so there is nothing to colour
        // yet.
        if(getView()!=null) {
            getView().findViewById(R.id.tabBtnContainer).setBackgroundColor(FNskin.defaultBGColor);
        }
    }

    @Override
    public void updateInterface() {
        applySkin();
    }
}
