/*
 * Recent-calls tab with a dialpad that slides in and out. Each newInstance call creates a new
 * fragment, and onCreate registers it with the host FNTabActivity as its recentFragment.
 * updateRecent reloads the recent entries from DBController, sorts them and attaches a new
 * ContactsAdapterT1, falling back to an empty list on any error. showDialpad animates the dialpad
 * container in or out, swaps the toggle icon, enables or disables the call button, and shows or
 * hides the header.
 */
package com.Belvonex.main.frag.template1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.adapters.ContactsAdapterT1;
import com.Belvonex.main.adapters.FNDialAdapter;
import com.Belvonex.main.frag.RecentFragment;
import com.Belvonex.main.utils.DBController;

import java.util.ArrayList;
import java.util.Collections;

public class RecentFragmentT1 extends RecentFragment{

    /**
     * Overwritten by every newInstance call, so it always points to the most recently created
     * instance.
     */
    private static RecentFragmentT1 thiz;

    public RecentFragmentT1() {
    }

    public static RecentFragmentT1 newInstance() {
        thiz = new RecentFragmentT1();
        return thiz;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((FNTabActivity)getActivity()).recentFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_recent_t1, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Touching the number field opens the dialpad; returning false still lets the field handle
        // the touch.
        vTxtNum.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showDialpad(true);
                return false;
            }
        });

        // Refreshes the dial grid; any failure, such as the grid having no adapter yet, is
        // ignored.
        try {
            ((FNDialAdapter) vDialGrid.getAdapter()).notifyDataSetChanged();
            vDialGrid.invalidate();
        } catch (Exception e) {
        }
    }
    @Override
    public void updateRecent() {
        try {
            // Copies the set into a list so it can be sorted; Collections.sort uses the entries'
            // natural ordering.
            recentList = new ArrayList<>(DBController.getInstance().getRecentSet());
            // The total count is read separately and handed to the adapter.
            recentListCount = DBController.getInstance().getRecentCount();
            Collections.sort(recentList);
            contactsAdapter = new ContactsAdapterT1(getActivity(), R.layout.contacts_row, recentList, true);
            contactsAdapter.setRecentListcount(recentListCount);
            lvContacts.setAdapter(contactsAdapter);
        } catch (Exception e) {
            Logger.e(this, e);
            // On failure recentList is reset to empty, but whatever adapter lvContacts already had
            // stays in place.
            recentList = new ArrayList<>();
        }
    }

    @Override
    public void showDialpad(boolean show) {
        // Both animations are loaded on every call, though only one of them is used.
        Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_up);
        Animation bottom_down = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_down_full);
        isDialpadshown = show;
        if (show) {
            dialpadBtn.setImageResource(R.drawable.close_dialpad);
            // The call button is disabled while fewer than six characters are entered: "12345"
            // disables it, while "123456" leaves it unchanged.
            if ((vTxtNum.getText() == null)
                    || (vTxtNum.getText().toString().length() < 6)) {
                vBtnCall.setEnabled(false);
            }
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    ((FNDialAdapter) vDialGrid.getAdapter())
                            .notifyDataSetChanged();
                    vDialGrid.invalidate();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            dialpadContainer.startAnimation(bottomUp);
            dialpadContainer.setVisibility(View.VISIBLE);

            if (vHeader.getVisibility() == View.GONE) {
                showHeader(true);
            }
        } else {
            // Closing the dialpad always re-enables the call button and hides the rates loader.
            ratesloader.setVisibility(View.INVISIBLE);
            vBtnCall.setEnabled(true);
            dialpadBtn.setImageResource(R.drawable.open_dialpad);
            dialpadContainer.startAnimation(bottom_down);
            dialpadContainer.setVisibility(View.GONE);

            // The header is hidden only when no number is typed; a typed number keeps it visible.
            if (vTxtNum.getText().toString().isEmpty()) {
                showHeader(false);
            }
        }

    }
}
