/*
 * Fetches recent top-up records from the server, keeps only those whose destination matches a
 * phone contact, and shows them in a list. onViewCreated starts loadRecentPayment when a network
 * is available. Its request callback runs parseRecent on a new background thread, which fills
 * recentList and builds recentTopupAdapter, then posts to the main looper to attach that adapter
 * to recentLV and hide the progress indicator. The adapter field is the hand-off between the
 * background step and the UI step.
 */
package com.Belvonex.main.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.RecentTopupAdapter;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.RecentTopupItem;
import com.Belvonex.main.utils.PhoneUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecentTopup extends Fragment {

    private ListView recentLV;
    private ArrayList<RecentTopupItem> recentList;
    private RecentTopupAdapter recentTopupAdapter;
    /**
     * Inflated once and reused, so later onCreateView calls return the same view instead of
     * building a new one.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null)
            view = inflater.inflate(R.layout.fragment_recent_topup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recentLV = (ListView) view.findViewById(R.id.recentList);
        // When offline no request is sent, so the list is left without an adapter.
        if (Const.isConnectedNetwork()) {
            loadRecentPayment();
        }
    }

    /**
     * Scans PhoneUtil.gContactList in order, comparing getRawPhone by exact string equality. The
     * first match wins, so with duplicate numbers the earlier contact is used, and null means no
     * contact has that number.
     */
    private ContactItem findContact(String phone) {
        for (ContactItem contact : PhoneUtil.gContactList) {
            if (contact.getRawPhone().equals(phone)) {
                return contact;
            }
        }
        return null;
    }

    private void loadRecentPayment() {
        // The app id is filled into the request format string.
        String requestUrl = String.format(Const.GET_RECENT_TOPUP, Const.APP_ID);
        Const.showProgress(getActivity());
        Interaction.getInstance().sendRequestA(false, requestUrl, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(final JSONObject jsonObject) {
                // Parsing and contact matching run off the UI thread; views are touched only
                // inside the Handler post on the main looper.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseRecent(jsonObject);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recentLV.setAdapter(recentTopupAdapter);
                                    Const.hideProgress();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Reads the "data" field as a JSON string and lets Gson turn it into a list of RecentTopupItem
     * through the TypeToken. A missing field or malformed JSON throws before the adapter is built,
     * and the exception is caught and printed.
     */
    private void parseRecent(JSONObject jsonObject) {
        try {
            Gson gson = new Gson();
            ArrayList<RecentTopupItem> tempList = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<RecentTopupItem>>() {
            }.getType());
            recentList = new ArrayList<>();
            for (int i = 0; i < tempList.size(); i++) {
                RecentTopupItem recentTopupItem = tempList.get(i);
                // Records with no matching contact are dropped, and matched ones take the
                // contact's image (as a string), phone, name, mobile flag and country ISO. For
                // example, three records of which two match a contact yield two rows.
                ContactItem contact = findContact(recentTopupItem.getDestination());
                if (contact != null) {
                    recentTopupItem.setImage(contact.getImage().toString());
                    recentTopupItem.setPhone(contact.getPhone());
                    recentTopupItem.setName(contact.getName());
                    recentTopupItem.setMobile(contact.isMobile());
                    recentTopupItem.setCountryIso(contact.getCountryIso());
                    recentList.add(recentTopupItem);
                }
            }
            recentTopupAdapter = new RecentTopupAdapter(getActivity(), R.layout.recent_topup_row, recentList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
