/*
 * Lists the enabled top-up methods in a grid and opens the screen for the one tapped, while
 * showing the current balance and currency. onCreate builds the list from four Payment slugs and
 * keeps each one whose active flag is "1", so a grid position indexes this filtered list, not a
 * fixed order of slugs. A tap checks connectivity, then opens either a native activity or the
 * shared web payment screen, chosen by the method's native-screen flag. For the web screen the
 * link travels through the static FNPaymentActivity.url, which must be set before startActivity.
 * onResume requests a fresh balance and redraws the same two labels.
 */
package com.Belvonex.main.activities.myAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.activities.services.TransferBalance;
import com.Belvonex.main.adapters.FNPaymentAdapter;
import com.Belvonex.main.model.Payment;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddCredits extends BaseActivity {

    /**
     * Holds only active methods, in the fixed order voucher, paysafecard, creditcardMipay,
     * transferBalance; the adapter and the click listener share this list, so their positions line
     * up.
     */
    private ArrayList<Payment> items = new ArrayList<>();
    private FNPaymentAdapter paymentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_credits);

        // A method counts as enabled only when its active flag is the string "1"; any other value
        // leaves it out, so with just paysafecard and transferBalance active they take positions 0
        // and 1.
        Payment pSafe = new Payment("voucher");
        Payment ps = new Payment("paysafecard");
        Payment cc = new Payment("creditcardMipay");
        if (pSafe.getActive().equals("1")) {
            items.add(pSafe);
        }
        if (ps.getActive().equals("1")) {
            items.add(ps);
        }
        if (cc.getActive().equals("1")) {
            items.add(cc);
        }
        Payment balanceTransfer = new Payment("transferBalance");
        if (balanceTransfer.getActive().equals("1")) {
            items.add(balanceTransfer);
        }

        paymentAdapter = new FNPaymentAdapter(this, items);
        GridView grid = (GridView) findViewById(R.id.paymentGrid);
        grid.setAdapter(paymentAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter built on this same list, so it maps straight
                // to a Payment.
                Payment method = items.get(position);
                if (!Const.isConnectedNetwork()) {
                    Const.showErrorDialog(AddCredits.this, AddCredits.this.getString(R.string.connectionError));
                } else {
                    if (method.getSlug().equals("voucher")) {
                        if (method.getNativeScreen().equals("1")) {
                            startActivity(new Intent(AddCredits.this, Voucher.class));
                        } else {
                            // Static hand-off: the web payment activity reads this URL, so it is
                            // assigned before the intent starts.
                            FNPaymentActivity.url = method.getWebLink();
                            startActivity(new Intent(AddCredits.this, FNPaymentActivity.class));

                        }
                    }
                    if (method.getSlug().equals("paysafecard")) {
                        if (method.getNativeScreen().equals("1")) {
                            startActivity(new Intent(AddCredits.this, PaySafe.class));
                        } else {
                            FNPaymentActivity.url = method.getWebLink();
                            startActivity(new Intent(AddCredits.this, FNPaymentActivity.class));

                        }
                    }

                    if (method.getSlug().equals("creditcardMipay")) {
                        if (method.getNativeScreen().equals("1")) {
                            startActivity(new Intent(AddCredits.this, PaySafe.class));
                        } else {
                            FNPaymentActivity.url = method.getWebLink();
                            startActivity(new Intent(AddCredits.this, FNPaymentActivity.class));

                        }
                    }

                    if (method.getSlug().equals("transferBalance")) {
                        if (!method.getNativeScreen().equals("1")) {

                        }
                        startActivity(new Intent(AddCredits.this, TransferBalance.class));
                    }
                }
            }
        });

        // Shows the cached balance string at once; onResume replaces it when the server answers.
        TextView cretitsTv = (TextView) findViewById(R.id.amount);
        cretitsTv.setText(Const.balanceStr);
        TextView currencyTv = (TextView) findViewById(R.id.currency);
        currencyTv.setText(DBController.getInstance().getGeneralProperty("currencyIsoCode"));
        currencyTv.setTextColor(FNskin.defaultBGColor);
        // Open the payment method requested by the launching intent, if any
        if(getIntent().getStringExtra("paymentID") != null){
            try {
                // The extra is a position in the filtered list, not a slug, so "1" with voucher
                // and paysafecard active opens paysafecard. performItemClick runs the listener
                // directly with a null view; a non-numeric value or an out-of-range position
                // throws, and the exception is only logged, leaving the grid shown.
                grid.performItemClick(null,Integer.parseInt(getIntent().getStringExtra("paymentID")),0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }




    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the front, for example after a payment screen closes,
        // the balance is reloaded and the labels are redrawn from Const.balanceStr and the stored
        // currency ISO code.
        Interaction.getInstance().loadBalance(new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                TextView cretitsTv = (TextView) AddCredits.this.findViewById(R.id.amount);
                cretitsTv.setText(Const.balanceStr);
                TextView currencyTv = (TextView) AddCredits.this.findViewById(R.id.currency);
                currencyTv.setText(DBController.getInstance().getGeneralProperty("currencyIsoCode"));
                currencyTv.setTextColor(FNskin.defaultBGColor);
            }
        });
    }


    /**
     * Bound from the layout's back button; closes this screen.
     */
    public void onBackClick(View view) {
        finish();
    }

}
