/*
 * First intro page: it inflates the intro layout, gives the header the light skin font and shows a
 * progress indicator while Interaction loads data for the host activity. When the load callback
 * fires, the list is filled from the shared Const.majorRates through FNFirstIntroAdapter, and the
 * indicator is then dismissed.
 */
package com.Belvonex.main.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.FNFirstIntroAdapter;
import com.Belvonex.main.utils.FNskin;

import org.json.JSONObject;

public class FNIntroFragment0 extends Fragment {

    public FNIntroFragment0() {
    }
    TextView textHeader, textIntro1, textIntro2;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_intro0, container, false);

        textHeader = (TextView) rootView.findViewById(R.id.tv_header);
        textIntro1 = (TextView) rootView.findViewById(R.id.intro_txt1);
        textIntro2 = (TextView) rootView.findViewById(R.id.intro_txt2);
        listView = (ListView) rootView.findViewById(R.id.listView);

        textHeader.setTypeface(FNskin.gFontLight);
        Const.showProgress(getActivity());

        // fill the list with the major rates once the data is loaded
        Interaction.getInstance().loadData(getActivity(), new Interaction.RequestListener() {
            // The JSONObject argument is not read. The adapter takes its rows from
            // Const.majorRates, and both the adapter and hideProgress are skipped while that list
            // is still null.
            @Override
            public void onReceived(JSONObject jsonObject) {
                if(Const.majorRates!=null) {
                    FNFirstIntroAdapter adapter = new FNFirstIntroAdapter(getActivity(), R.layout.intro_list_item, Const.majorRates);
                    listView.setAdapter(adapter);
                    Const.hideProgress();
                }
            }
        });

        return rootView;
    }
}
