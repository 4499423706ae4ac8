/*
 * Shows the user's numbers from the history endpoint and lets them cancel any entry whose status
 * is not 0. Before sending the cancel request, it saves the next active number after the tapped
 * one as the SMS number; the history is reloaded when the reply arrives. A flag on
 * BuyNumberActivity, set after a purchase, makes the next onViewCreated fetch the history again.
 */
package com.Belvonex.main.frag.buyPremNumber;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.services.BuyNumberActivity;
import com.Belvonex.main.adapters.FNNumbersHistoryAdapter;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.model.NumberHistory;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PremNumbersList extends BaseFrag {
    /**
     * Cached root view, reused when the fragment view is recreated.
     */
    private View view;
    private ListView listView;
    private FNNumbersHistoryAdapter fnNumbersHistoryAdapter;
    /**
     * The last parsed history, in the same order as the adapter's items, so adapter positions
     * index it directly.
     */
    private ArrayList<NumberHistory> numbers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null)
            view = inflater.inflate(R.layout.fragment_numbers_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Set after a successful purchase; the history is reloaded and the flag cleared, so each
        // purchase triggers one refresh.
        if (((BuyNumberActivity) getActivity()).needUpdateHistory) {
            loadHistory();
            ((BuyNumberActivity) getActivity()).needUpdateHistory = false;
        }
        // listView is null only on first setup, so the click listener and the initial load happen
        // once.
        if (listView == null) {
            listView = (ListView) view.findViewById(R.id.numbersList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final String phone = ((NumberHistory) fnNumbersHistoryAdapter.getItem(position)).getPhone();
                    int status = ((NumberHistory) fnNumbersHistoryAdapter.getItem(position)).getStatus();

                    // Entries with status 0 are ignored; any other status asks for confirmation
                    // before cancelling.
                    if (status != 0) {
                        Const.showDialog(getActivity(), getString(R.string.cancelNumber), getString(R.string.cancelNumberMsg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String url = String.format(Const.CANCEL_NUMBER, Const.APP_ID, phone, "8");
                                        // Searches forward from the tapped entry for the next one
                                        // with a status other than 0 and saves its phone. For
                                        // statuses [1, 1, 0, 1], tapping index 0 saves index 1's
                                        // phone, while tapping index 3 finds none and saves an
                                        // empty value.
                                        boolean nextActiveFound = false;
                                        for (int i = position + 1; i < numbers.size(); i++) {
                                            if (numbers.get(i).getStatus() != 0) {
                                                Const.saveSmsNumber(numbers.get(i).getPhone());
                                                nextActiveFound = true;
                                                break;
                                            }
                                        }
                                        if (!nextActiveFound) Const.saveSmsNumber("");
                                        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
                                            @Override
                                            public void onReceived(JSONObject jsonObject) {

                                                // Any reply reloads the history so the cancelled
                                                // entry's new status is shown.
                                                loadHistory();
                                            }

                                            @Override
                                            public void onError(VolleyError volleyError) {
                                                super.onError(volleyError);

                                            }
                                        });
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                    }

                }
            });
            loadHistory();
        }
    }

    /**
     * Fetches the history and replaces both numbers and the adapter; setPrem(true) marks the
     * adapter for premium entries. On parse or network failure the current list stays as it was.
     */
    private void loadHistory() {
        String url = String.format(Const.NUMBERS_HISTORY, Const.APP_ID, "8");
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Gson gson = new Gson();
                    numbers = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<NumberHistory>>() {
                    }.getType());
                    Logger.e("" + numbers);
                    fnNumbersHistoryAdapter = new FNNumbersHistoryAdapter(getActivity(),numbers);
                    fnNumbersHistoryAdapter.setPrem(true);
                    listView.setAdapter(fnNumbersHistoryAdapter);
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
