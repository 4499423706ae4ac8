/*
 * Shows the numbers the user has bought and lets them cancel one whose status is not 0.
 * loadHistory replaces the numbers list and the adapter together. The click handler reads the
 * tapped row through the adapter and the rows after it through numbers. The activity's
 * needUpdateHistory flag, which BuyNumberFrag sets after a purchase, makes onViewCreated reload
 * when this view is shown again.
 */
package com.Belvonex.main.frag.buyNumber;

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

public class NumbersList extends BaseFrag {
    /**
     * Inflated once and returned again whenever the view is recreated, so listView and its
     * listener stay bound to the same tree.
     */
    private View view;
    private ListView listView;

    private ArrayList<NumberHistory> numbers;
    private FNNumbersHistoryAdapter fnNumbersHistoryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null)
            view = inflater.inflate(R.layout.fragment_numbers_list, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The flag is cleared after the reload so the next showing does not fetch again. On a
        // first creation with the flag set, this reload and the one at the end of setup both send
        // a request.
        if (((BuyNumberActivity) getActivity()).needUpdateHistory) {
            loadHistory();
            ((BuyNumberActivity) getActivity()).needUpdateHistory = false;
        }

        // listView is null only on the first call, so the click listener is attached once.
        if (listView == null) {
            listView = view.findViewById(R.id.numbersList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final String phone = ((NumberHistory) fnNumbersHistoryAdapter.getItem(position)).getPhone();
                    int status = ((NumberHistory) fnNumbersHistoryAdapter.getItem(position)).getStatus();
                    // Rows with status 0 ignore taps. Other rows ask the user to confirm a cancel.
                    if (status != 0) {
                        Const.showDialog(getActivity(), getString(R.string.cancelNumber), getString(R.string.cancelNumberMsg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = String.format(Const.CANCEL_NUMBER, Const.APP_ID, phone, "6");

                                // Before cancelling, the first later row with a nonzero status
                                // becomes the saved SMS number. With statuses [1,0,1], tapping row
                                // 0 saves row 2's phone, and tapping row 2 finds nothing, so an
                                // empty string is saved.
                                boolean nextActiveFound = false;
                                for (int i = position + 1; i < numbers.size(); i++) {
                                    if (numbers.get(i).getStatus() != 0) {
                                        Const.saveSmsNumber(numbers.get(i).getPhone());
                                        nextActiveFound = true;
                                        break;
                                    }
                                }

                                if (!nextActiveFound) {
                                    Const.saveSmsNumber("");
                                }

                                // The history is reloaded on any reply, whatever its content.
                                Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
                                    @Override
                                    public void onReceived(JSONObject jsonObject) {
                                        loadHistory();
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        super.onError(error);
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            // Declining the cancel does nothing.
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

    //---------------------------------------------------------------------------------------------------------Load history
    private void loadHistory() {
        String url = String.format(Const.NUMBERS_HISTORY, Const.APP_ID, "6");
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Gson gson = new Gson();
                    // "data" is read as text and parsed by Gson. numbers and the adapter are
                    // rebuilt from the same list, so the click handler's position and loop both
                    // refer to this result.
                    numbers = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<NumberHistory>>() {
                    }.getType());
                    Logger.e("" + numbers);
                    fnNumbersHistoryAdapter = new FNNumbersHistoryAdapter(getActivity(), numbers);
                    listView.setAdapter(fnNumbersHistoryAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On failure the list keeps its previous adapter and data.
                super.onError(error);
            }
        });
    }
}
