/*
 * Shows the account tab: the login, the balance and its currency, free credits earned, and buttons
 * that open the support, FAQ, add-credit, invite, free-credit and call setup screens. newInstance
 * hands out one shared instance, and its inflated view is cached, so every onCreateView after the
 * first returns the same hierarchy. onViewCreated wires the listeners and looks up the text and
 * icon views only on the first pass, which it detects by creditsTitle still being null; later
 * passes only refresh the balance. updateInterface reads the balance strings from Const and the
 * currency code from DBController, then tints text and icons with the FNskin colour.
 */
package com.Belvonex.main.frag.template1;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.myAccount.AddCredits;
import com.Belvonex.main.activities.myAccount.CallSetup;
import com.Belvonex.main.activities.myAccount.FreeCredits;
import com.Belvonex.main.activities.myAccount.ShareActivity;
import com.Belvonex.main.activities.myAccount.Support;
import com.Belvonex.main.frag.AccountFragment;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;

public class AccountFragmentT1 extends BaseFrag {
    

    /**
     * Holds the single instance that newInstance returns; it is created on the first call and
     * reused after that.
     */
    private static AccountFragmentT1 fragment;

    public static AccountFragmentT1 newInstance() {
        if (fragment == null) {
            fragment = new AccountFragmentT1();
        }
        return fragment;
    }

    public AccountFragmentT1() {
    }

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates only once and keeps the view, so returning to the tab reuses the same hierarchy
        // and the listeners already bound to it.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_account_t1, container, false);
        }
        return view;
    }

    private TextView myAcc, currency_txt, price_txt, creditsTitle;
    private TextView tvFreeCreditEarned;
    private ImageView supportIco, myAccIco, freeIco;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // Registers this instance with the tab activity, each tab screen that shows it, so it can
        // call updateInterface from outside.
        FNTabActivity.getInstance().accountFragment = this;

        // creditsTitle is set on the first pass, so a non-null value means this cached view is
        // already wired and only the balance text needs refreshing.
        if (creditsTitle != null) {
            updateBalance();
            return;
        }

        creditsTitle = (TextView)view.findViewById(R.id.voice_txt);
        // appCredits is a format pattern, and Const.appName fills its placeholder.
        creditsTitle.setText(String.format(getString(R.string.appCredits),Const.appName));
        view.findViewById(R.id.support).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(
                                new Intent(getActivity(), Support.class));
                    }
                });
        view.findViewById(R.id.info_btn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Checks connectivity first, so when offline an error dialog is shown
                        // instead of opening the FAQ page.
                        if (!Const.isConnectedNetwork()) {
                            Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
                        } else {
                            // The FAQ address comes from the general properties that DBController
                            // stores under the key "faqLink".
                            String url = DBController.getInstance().getGeneralProperty("faqLink");
                            // The URL is passed through a static field on FNPaymentActivity, not
                            // an intent extra, so it has to be set before startActivity.
                            FNPaymentActivity.url = url;
                            startActivity(new Intent(getActivity(), FNPaymentActivity.class));
                        }
                    }
                });
        view.findViewById(R.id.credit_layout).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(
                                new Intent(getActivity(), AddCredits.class));
                    }
                });
        view.findViewById(R.id.invite_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(
                        new Intent(getActivity(), ShareActivity.class));
            }
        });

        view.findViewById(R.id.freeCreditsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FreeCredits.class));
            }
        });
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(
                        new Intent(getActivity(), CallSetup.class));
            }
        });
        currency_txt = (TextView) view.findViewById(R.id.currency_txt);
        price_txt = (TextView) view.findViewById(R.id.price_txt);
        tvFreeCreditEarned = (TextView) view.findViewById(R.id.tvFreeCreditEarned);
        myAcc = (TextView) view.findViewById(R.id.myAcc);
        supportIco = (ImageView) view.findViewById(R.id.supportIco);
        myAccIco = (ImageView) view.findViewById(R.id.myAccIco);
        freeIco = (ImageView) view.findViewById(R.id.freeIco);
        // A login containing "@" is shown as it is; any other login is reformatted by
        // AccountFragment.getFormatedPhone.
        String login = Const.getLogin();
        if (!login.contains("@"))
            login = AccountFragment.getFormatedPhone(login);
        myAcc.setText(login);
        // Must run after the view fields above are assigned, because updateInterface writes to
        // them.
        updateInterface();
    }

    /**
     * Fills the three balance texts from shared values: the currency ISO code from the general
     * properties, and the balance and free-credit strings held in Const. The view fields must
     * already be bound by onViewCreated.
     */
    private void updateBalance() {
        currency_txt.setText(DBController.getInstance().getGeneralProperty("currencyIsoCode"));
        price_txt.setText(Const.balanceStr);
        tvFreeCreditEarned.setText(Const.freeStr);
    }
    /**
     * Public entry point for code holding this fragment: redraws the balance, then re-tints the
     * texts and icons with the current FNskin colour.
     */
    public void updateInterface() {
        updateBalance();
        price_txt.setTextColor(FNskin.defaultBGColor);
        myAcc.setTextColor(FNskin.defaultBGColor);
        tvFreeCreditEarned.setTextColor(FNskin.defaultBGColor);
        FNskin.setColorFilter(supportIco);
        FNskin.setColorFilter(myAccIco);
        FNskin.setColorFilter(freeIco);
    }

}
