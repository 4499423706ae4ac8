/*
 * One page of the intro: it inflates fragment_intro2 and sets its four texts to FNskin.gFontLight,
 * which the launcher sets to sans-serif-light in its onCreate.
 */
package com.Belvonex.main.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.utils.FNskin;

public class FNIntroFragment2 extends Fragment {
    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public FNIntroFragment2() {}
    TextView vTxtIntro1, vTxtIntro2, vTxtIntro3, vTxtIntro4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_intro2, container, false);
         vTxtIntro1 = (TextView) rootView.findViewById(R.id.intro_txt1);
        vTxtIntro2 = (TextView) rootView.findViewById(R.id.intro_txt2);
        vTxtIntro3 = (TextView) rootView.findViewById(R.id.intro_txt3);
        vTxtIntro4 = (TextView) rootView.findViewById(R.id.intro_txt4);

        // The face is read from the static each time the view is built, so it must be set before
        // this page is shown.
        vTxtIntro1.setTypeface(FNskin.gFontLight);
        vTxtIntro2.setTypeface(FNskin.gFontLight);
        vTxtIntro3.setTypeface(FNskin.gFontLight);
        vTxtIntro4.setTypeface(FNskin.gFontLight);

        return rootView;
    }
}
