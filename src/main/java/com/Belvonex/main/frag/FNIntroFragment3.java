/*
 * Last intro page: it sets four intro texts in the light skin font and the start label in the
 * regular font, and makes the start layout act as a button. A tap leaves the intro flow through
 * goHomeActivity, which opens the tabbed main screen and closes the activity hosting these pages.
 */
package com.Belvonex.main.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.utils.FNskin;

public class FNIntroFragment3 extends Fragment {
    public FNIntroFragment3() {}

    RelativeLayout vLytStart;
    TextView vTxtIntro1, vTxtIntro2, vTxtIntro3, vTxtIntro4, vTxtStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_intro3, container, false);
        vLytStart = (RelativeLayout) rootView.findViewById(R.id.start_btn_layout);
        vTxtIntro1 = (TextView) rootView.findViewById(R.id.intro_txt1);
        vTxtIntro2 = (TextView) rootView.findViewById(R.id.intro_txt2);
        vTxtIntro3 = (TextView) rootView.findViewById(R.id.intro_txt3);
        vTxtIntro4 = (TextView) rootView.findViewById(R.id.intro_txt4);
        vTxtStart = (TextView) rootView.findViewById(R.id.start_btn_txt);

        vTxtIntro1.setTypeface(FNskin.gFontLight);
        vTxtIntro2.setTypeface(FNskin.gFontLight);
        vTxtIntro3.setTypeface(FNskin.gFontLight);
        vTxtIntro4.setTypeface(FNskin.gFontLight);
        vTxtStart.setTypeface(FNskin.gFontRegular);

        // The click listener is on the whole RelativeLayout, so a tap on its label or padding also
        // starts the app.
        vLytStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goHomeActivity();
            }
        });

        return rootView;
    }
    public void goHomeActivity() {
        Intent i = new Intent(getActivity(), FNTabActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing FNTabActivity in the task to the front and
        // clears the activities above it. Finishing the host afterwards keeps Back from returning
        // to the intro.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        getActivity().finish();
    }
}
