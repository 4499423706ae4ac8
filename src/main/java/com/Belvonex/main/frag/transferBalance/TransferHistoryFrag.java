/*
 * Fragment that fetches transfer history records from the server and shows them in a ListView, in
 * reverse of the server's order. The inflated view is kept in a field and reused, and the ListView
 * is looked up once. The first view setup triggers a request. Later setups request again only when
 * the host BuyNumberActivity has set needUpdateHistory, which this fragment then clears. The
 * response's data array is parsed with Gson, reversed and handed to a new adapter.
 */
package com.Belvonex.main.frag.transferBalance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.services.BuyNumberActivity;
import com.Belvonex.main.adapters.FNTransferHistoryAdapter;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.model.TransferHistory;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class TransferHistoryFrag extends BaseFrag {
    private FNTransferHistoryAdapter historyAdapter;
    /**
     * Parsed records in reverse of the server's order; the list is replaced, not merged, on each
     * successful load.
     */
    private ArrayList<TransferHistory> history;
    private View view;
    private ListView listView;

    public TransferHistoryFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only when no view is cached means the same view is returned when the
        // fragment's view is created again, so the ListView found earlier stays the one in use.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_numbers_list, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Casts the host to BuyNumberActivity, so this fragment only works inside that activity;
        // the flag is cleared after the reload starts, so one update request causes one reload.
        if (((BuyNumberActivity) getActivity()).needUpdateHistory) {
            loadHistory();
            ((BuyNumberActivity) getActivity()).needUpdateHistory = false;
        }

        // A null ListView marks the first setup of this fragment instance; later setups skip the
        // lookup and the initial load.
        if (listView == null) {
            listView = (ListView) view.findViewById(R.id.numbersList);
            loadHistory();
        }
    }


    private void loadHistory() {
        // The app id is formatted into the history URL template.
        String url = String.format(Const.SHARE_HISTORY, Const.APP_ID);

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    Logger.d(response.toString());
                    // Expects a data field holding a JSON array string; a missing field or bad
                    // JSON throws into the catch below, leaving the previous list on screen.
                    history = gson.fromJson(response.getString("data"), new TypeToken<List<TransferHistory>>() {
                    }.getType());
                    // Reverses in place, so the list order is the opposite of the order the server
                    // sent.
                    Collections.reverse(history);
                    historyAdapter = new FNTransferHistoryAdapter(getActivity(), history);
                    listView.setAdapter(historyAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
            }
        });
    }
}
