/*
 * Shows the balance and currency, a grid of two fixed tiles, "Free" and "Invite", and a static
 * invite dialog. A "Free" tap opens FNEarnActivity when online, an "Invite" tap opens the dialog,
 * and any other slug opens FNPaymentActivity with the tile's web link through its static url field
 * when online. The separate advert and invite buttons start the same two actions. showInviteDialog
 * builds a dialog with a single SMS option that closes it and opens SmsActivity.
 */
package com.Belvonex.main.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNEarnActivity;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.activities.SmsActivity;
import com.Belvonex.main.adapters.FNPaymentAdapter;
import com.Belvonex.main.adapters.FNStringAdapter;
import com.Belvonex.main.model.Payment;
import com.Belvonex.main.utils.DBController;

import java.util.ArrayList;
import java.util.List;

public class TopupFragment extends Fragment {

    private FNPaymentAdapter paymentAdapter;
    private GridView grid;
    private ArrayList<Payment> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topup_tab_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView cretitsTv = (TextView) view.findViewById(R.id.credits);
        // The balance string is read once when the view is created; nothing here refreshes it
        // later.
        cretitsTv.setText(Const.balanceStr);

        TextView currencyTv = (TextView) view.findViewById(R.id.currency);
        currencyTv.setText(DBController.getInstance().getGeneralProperty("currencyIsoCode"));

        view.findViewById(R.id.inviteFriends).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteDialog(getActivity(), "invite");
            }
        });

        view.findViewById(R.id.advert).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FNEarnActivity.class));

            }
        });

        ((TextView) view.findViewById(R.id.creditsHint)).setText(getString(R.string.Credits, Const.appName));
        grid = (GridView) view.findViewById(R.id.payments);

        Payment free = new Payment();
        free.setSlug("Free");
        free.setIconDescription(getString(R.string.freeFromAd));
        free.setIconTitle("Advertisement");

        Payment invite = new Payment();
        invite.setSlug("Invite");
        invite.setIconDescription(getString(R.string.inviteFriend));
        invite.setIconTitle("Invite friend");

        items = new ArrayList<Payment>();
        // Both tiles are inserted at index 0, so the later one comes first: [invite], then [free,
        // invite], making "Free" position 0 and "Invite" position 1.
        items.add(0, invite);
        items.add(0, free);

        paymentAdapter = new FNPaymentAdapter(getActivity(), items);
        grid.setAdapter(paymentAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
                // Tiles are told apart by slug; the offline case shows a connection error instead
                // of starting anything.
                if (items.get(pos).getSlug().equals("Free")) {
                    if (!Const.isConnectedNetwork()) {
                        Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                    } else
                        startActivity(new Intent(getActivity(), FNEarnActivity.class));
                } else if (items.get(pos).getSlug().equals("Invite")) {
                    showInviteDialog(getActivity(), "invite");
                } else {
                    // Web tiles also need a network; offline taps show the same connection error.
                    if (Const.isConnectedNetwork()) {
                        FNPaymentActivity.url = items.get(pos).getWebLink();
                        startActivity(new Intent(getActivity(), FNPaymentActivity.class));
                    } else {
                        Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                    }
                }
            }
        });

    }

    /**
     * Static so any Activity can show it, with the title shown as given. The dialog has no title
     * bar and is cancelled by a touch outside it.
     */
    public static void showInviteDialog(final Activity context, String title) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup);
        dialog.setCanceledOnTouchOutside(true);

        TextView vTitle = (TextView) dialog.findViewById(R.id.invite_friend_txt);
        vTitle.setText(title);

        TextView sub1 = (TextView) dialog.findViewById(R.id.subtitle);
        sub1.setText(R.string.invite_description);

        TextView sub2 = (TextView) dialog.findViewById(R.id.subtitle2);
        sub2.setText(R.string.invite_description_2);

        // The list holds one entry, the SMS label, so position 0 is the only choice.
        List<String> list = new ArrayList<String>();
        list.add(context.getResources().getString(R.string.sms));

        ListView vInviteList = (ListView) dialog.findViewById(R.id.invite_list);
        vInviteList.setAdapter(new FNStringAdapter(context, list));
        vInviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                // Dismissed first, so the dialog closes even when the public URL check below
                // returns without opening anything.
                dialog.dismiss();

                if (Const.gPublicUrl.equals(""))
                    return;

                if (pos == 0) {
                    Intent smsIntent = new Intent(context, SmsActivity.class);
                    context.startActivity(smsIntent);
                }
            }
        });

        dialog.show();
    }
}
