/*
 * Account tab: it shows the balance, currency symbol and login, and four switches for auto top-up,
 * local, callback and Wi-Fi calls. The switches read their states from Const and write changes
 * back to it. A change needs a network connection, or it is undone. The final states go to the
 * server in one request when the fragment detaches. The fragment registers itself as
 * FNTabActivity.myAccFrag, so updateSettings can be reached from the activity to resync the
 * switches from Const.
 */
package com.Belvonex.main.frag;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.utils.DBController;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class MyAccTabFragment extends Fragment {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Switch autoTopup, enableLocal, enableCallback, enableWifi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.myacc_tab_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView cretitsTv = (TextView) view.findViewById(R.id.credits);
        cretitsTv.setText(Const.balanceStr);
        TextView currencyTv = (TextView) view.findViewById(R.id.currency);
        currencyTv.setText(Const.generalSettings.getCurrencySymbol());

        ((FNTabActivity) getActivity()).myAccFrag = this;

        Button addCredit = (Button) view.findViewById(R.id.addCredit);
        // The button and the invite icon are tinted with secondaryColor through SRC_IN, which
        // keeps each drawable's shape.
        addCredit.getBackground().setColorFilter(getResources().getColor(R.color.secondaryColor), PorterDuff.Mode.SRC_IN);
        addCredit.setTextColor(Color.WHITE);

        addCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding credit switches to the top-up tab of the host activity instead of opening
                // a screen from here.
                FNTabActivity.getInstance().selectTopup();
            }
        });
        ImageView invite = (ImageView) view.findViewById(R.id.invite_icon);
        invite.getDrawable().setColorFilter(getResources().getColor(R.color.secondaryColor), PorterDuff.Mode.SRC_IN);

        TextView userPhone = (TextView) view.findViewById(R.id.userPhone);
        userPhone.setText(Const.getLogin());

        view.findViewById(R.id.inviteFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopupFragment.showInviteDialog(getActivity(), "invite");
            }
        });

        autoTopup = (Switch) view.findViewById(R.id.autoTopup);
        enableCallback = (Switch) view.findViewById(R.id.enableCallback);
        enableLocal = (Switch) view.findViewById(R.id.enableLocal);
        enableWifi = (Switch) view.findViewById(R.id.enableWifi);

        TextView hint = (TextView) view.findViewById(R.id.creditsHint);
        hint.setText(getString(R.string.Credits, Const.appName));

        // The switches start with the values held in Const. updateSettings repeats these four
        // lines to resync them later.
        autoTopup.setChecked(Const.isAutoTopup());
        enableCallback.setChecked(Const.isEnableCB());
        enableLocal.setChecked(Const.isEnableLocal());
        enableWifi.setChecked(Const.isEnableWifi());

        // A server setting of "0" turns a feature off, so its switch is disabled. Callback and
        // local calls are also disabled when Const.isEmail() is true.
        if (Const.generalSettings.getWifiCalls().equals("0"))
            enableWifi.setEnabled(false);

        if (Const.generalSettings.getCallbackCalls().equals("0") || Const.isEmail())
            enableCallback.setEnabled(false);

        if (Const.generalSettings.getLocalCalls().equals("0") || Const.isEmail())
            enableLocal.setEnabled(false);


        autoTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection, the tap is undone by resetting the switch to the stored
                // value, so Const and the screen stay equal. When online, the new state is stored
                // locally and is only sent to the server in onDetach.
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                    autoTopup.setChecked(Const.isAutoTopup());
                } else {
                    // Auto top-up is written directly to the Const field, while the other three
                    // switches go through setters.
                    Const.autoTopup = ((Switch) v).isChecked();
                }
            }
        });

        enableCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                    enableCallback.setChecked(Const.isEnableCB());
                } else {
                    Const.setEnableCB(((Switch) v).isChecked());
                }
            }
        });

        enableLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                    enableLocal.setChecked(Const.isEnableLocal());
                } else {
                    Const.setEnableLocal(((Switch) v).isChecked());
                }
            }
        });

        enableWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                    enableWifi.setChecked(Const.isEnableWifi());
                } else {
                    Const.setEnableWifi(((Switch) v).isChecked());
                }
            }
        });

        view.findViewById(R.id.contactSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The support address comes from the stored general properties, and the body
                // carries system info from Const. The chooser lets the user pick a mail app that
                // handles mailto.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", DBController.getInstance().getGeneralProperty("supportEmail"), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, Const.appName + " support");
                emailIntent.putExtra(Intent.EXTRA_TEXT, Const.getSystemInfo());

                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

    }

    @Override
    public void onDetach() {
        // send the current switch states to the server when leaving the screen
        HashMap<String, String> post = new HashMap<>();
        // Each flag is sent as "1" or "0" from the switches as they are now, so a tap undone while
        // offline sends the old value.
        post.put("autoTopup", autoTopup.isChecked() ? "1" : "0");
        post.put("localCalls", enableLocal.isChecked() ? "1" : "0");
        post.put("callbackCalls", enableCallback.isChecked() ? "1" : "0");
        post.put("wifiCalls", enableWifi.isChecked() ? "1" : "0");
        post.put("pushId", Const.getPushTockn());
        post.put("deviceId", Const.getDeviceId());
        String lang = Locale.getDefault().getLanguage();
        // The app id and the language code fill the two slots of the UPDATE_SETTINGS template.
        String url = String.format(Const.UPDATE_SETTINGS, Const.APP_ID, lang);
        // The request goes out as the fragment detaches, and its response is only logged, so a
        // failed update is neither retried nor shown.
        Interaction.getInstance().sendRequestA(false, url, post, new Interaction.RequestListener() {

            @Override
            public void onReceived(JSONObject jsonObject) {
                Logger.d(MyAccTabFragment.this, "update setting response "+jsonObject.toString());
            }
        });
        super.onDetach();
    }

    public void updateSettings() {
        // Copies the four stored states into the switches, for use when Const changes while this
        // view is shown. It needs onViewCreated to have run, because the switches are null before
        // that.
        autoTopup.setChecked(Const.isAutoTopup());
        enableCallback.setChecked(Const.isEnableCB());
        enableLocal.setChecked(Const.isEnableLocal());
        enableWifi.setChecked(Const.isEnableWifi());
    }
}
