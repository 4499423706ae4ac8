/*
 * Call-modes panel with its own layout, showing local, internet and callback rates for the current
 * rate object. Each rate string is parsed as a float: zero shows the "free" string in red, and any
 * other value shows the string plus the currency symbol in black. With no rate, the flag and all
 * three texts are cleared. selfShow toggles the host activity's callModesView and records the
 * state in isPopUpShown.
 */
package com.Belvonex.main.frag.template1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.frag.CallModesFragment;

public class CallModesFragmentT1 extends CallModesFragment {



    /**
     * Makes a new instance on every call; no shared instance is kept.
     */
    public static CallModesFragmentT1 newInstance() {
        return new CallModesFragmentT1();
    }

    public CallModesFragmentT1() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_callmodes_t1, container, false);
    }



    /**
     * Left empty here, although selfShow still calls show when opening the panel.
     */
    @Override
    public void show() {

    }

    @Override
    public void refreshRates() {
        if (rate != null) {
            // Example: "0.00" parses to 0 and shows the free text in red; "0.05" shows "0.05", a
            // space and the currency symbol in black.
            if (Float.parseFloat(rate.getLocalRate()) == 0) {
                localRate.setTextColor(Color.RED);
                localRate.setText(R.string.free);
            } else {
                localRate.setTextColor(Color.BLACK);
                localRate.setText(rate.getLocalRate() + " "+Const.generalSettings.getCurrencySymbol());
            }
            if (Float.parseFloat(rate.getInetRate()) == 0) {
                inetRate.setTextColor(Color.RED);
                inetRate.setText(R.string.free);
            } else {
                inetRate.setTextColor(Color.BLACK);
                inetRate.setText(rate.getInetRate() + " "+Const.generalSettings.getCurrencySymbol());
            }
            if (Float.parseFloat(rate.getCbRate()) == 0) {
                callBackRate.setTextColor(Color.RED);
                callBackRate.setText(R.string.free);
            } else {
                callBackRate.setTextColor(Color.BLACK);
                callBackRate.setText(rate.getCbRate() + " "+Const.generalSettings.getCurrencySymbol());
            }
        } else {

            contactFlag.setVisibility(View.INVISIBLE);
            // Clears the background and the image as well as hiding the flag, so no old flag is
            // left in place for a later rate.
            contactFlag.setBackground(null);
            contactFlag.setImageDrawable(null);
            callBackRate.setText("");
            inetRate.setText("");
            localRate.setText("");
        }
    }

    @Override
    public void selfShow(FNTabActivity parent, boolean show) {
        // The flag is set before the visibility changes, so anything reading isPopUpShown sees the
        // new state.
        isPopUpShown = show;
        if (show) {
            parent.callModesView.setVisibility(View.VISIBLE);
            getCallModesFragment().show();
        } else {
            parent.callModesView.setVisibility(View.GONE);
        }
    }
}
