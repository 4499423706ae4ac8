/*
 * Shows a list of recent top-up records fetched from a server. onViewCreated finds the ListView
 * and calls loadRecentPayment only when Const reports a network connection. loadRecentPayment
 * shows a progress indicator and sends the request. The response is parsed by parseRecent on a new
 * worker thread into recentList and a fresh adapter. A post to the main looper then attaches that
 * adapter and hides the progress indicator, so parsing always finishes before the list is bound.
 */
package com.Belvonex.main.frag.giftGard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.RecentTopupAdapter;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.RecentTopupItem;
import com.Belvonex.main.utils.PhoneUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CardsList extends BaseFrag {

    /**
     * Cached so that a later onCreateView call returns the layout already inflated instead of
     * inflating it again.
     */
    private View view;


    private ListView recentLV;
    /**
     * Both are assigned on the worker thread in parseRecent and read on the main thread only after
     * the post that follows it.
     */
    private ArrayList<RecentTopupItem> recentList;
    private RecentTopupAdapter recentTopupAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null)
            view = inflater.inflate(R.layout.fragment_recent_topup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recentLV = (ListView) view.findViewById(R.id.recentList);

        // Without a connection no request is sent, so the list gets no adapter and stays empty.
        if (Const.isConnectedNetwork())
            loadRecentPayment();

    }


    /**
     * Scans the global contact list in order and returns the first item whose raw phone string
     * equals phone exactly, or null when none matches.
     */
    private ContactItem findContact(String phone) {
        for (ContactItem item : PhoneUtil.gContactList) {
            if (item.getRawPhone().equals(phone))
                return item;
        }
        return null;
    }

    private void loadRecentPayment() {
        // The format fills the URL template with the app id.
        String url = String.format(Const.GET_RECENT_CARDS, Const.APP_ID);
        Const.showProgress(getActivity());

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(final JSONObject jsonObject) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseRecent(jsonObject);
                        // Views may only be changed on the main thread, so the update is posted to
                        // the main looper; the progress indicator stays up until parsing has
                        // ended.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recentLV.setAdapter(recentTopupAdapter);
                                    Const.hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();

            }
        });


    }

    private void parseRecent(JSONObject jsonObject) {
        try {
            Gson gson = new Gson();
            // Gson reads the JSON text under the data key as a list of RecentTopupItem; if that
            // key is absent, getString throws and the catch below leaves the fields as they were.
            ArrayList<RecentTopupItem> tempList = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<RecentTopupItem>>() {
            }.getType());
            recentList = new ArrayList();
            for (int i = 0; i < tempList.size(); i++) {
                RecentTopupItem item = tempList.get(i);
                findContact(item.getDestination());
                item.setName(item.getNetworkName());
                item.setCountryIso(null);

                recentList.add(item);

            }

            recentTopupAdapter = new RecentTopupAdapter(getActivity(), R.layout.recent_topup_row, recentList);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
