/*
 * Checks a voucher code with the server, shows the balance it holds, and redeems it. Tapping
 * redeem with a non-empty code hides the keyboard, swaps the entry area for bottomPart and calls
 * checkCard. A valid reply shows the balance and the confirm layout, and onConfirm then redeems
 * the same code still in the field. An error flag in either reply brings back the entry area and
 * shows a failure dialog, while a successful redemption shows a success dialog. Button colours
 * come from FNskin and are applied again on every resume.
 */
package com.Belvonex.main.activities.myAccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.model.Payment;
import com.Belvonex.main.utils.FNImageLoader;
import com.Belvonex.main.utils.FNskin;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher extends BaseActivity {
    private ImageView paysafeCardImg;
    private Button redeem, confirm, findShops;
    private EditText codeView;
    private Spinner ticketSpinner;
    private TextView yourBalance;
    /**
     * main_content and bottomPart are shown one at a time: main_content while a code is typed,
     * bottomPart from the redeem tap until a reply resets the view.
     */
    private View confirmLayout, main_content, bottomPart;
    private String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);

        paysafeCardImg = (ImageView) findViewById(R.id.paysafeCardImg);
        // The card image is read from the shared FNImageLoader under a fixed key, not from the
        // app's resources.
        paysafeCardImg.setImageBitmap(FNImageLoader.getInstance().getBitmap("services voucher-card-image"));
        redeem = (Button) findViewById(R.id.redeem);
        codeView = (EditText) findViewById(R.id.codeView);
        ticketSpinner = (Spinner) findViewById(R.id.ticketSpinner);
        main_content = findViewById(R.id.main_content);
        confirmLayout = findViewById(R.id.confirmLayout);
        bottomPart = findViewById(R.id.bottomPart);
        yourBalance = (TextView) findViewById(R.id.yourBalance);
        confirm = (Button) findViewById(R.id.confirm);
        findShops = (Button) findViewById(R.id.findShops);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty code starts a check, so an empty field makes the tap do
                // nothing. The text is not trimmed, so a field holding only spaces still passes.
                if (!codeView.getText().toString().isEmpty()) {
                    if (codeView != null) {
                        InputMethodManager imm = (InputMethodManager) Voucher.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(codeView.getWindowToken(), 0);
                    }
                    // The entry area is hidden before the request is sent. checkCard brings it
                    // back only on an error reply, and onConfirm brings it back in every case.
                    main_content.setVisibility(View.GONE);
                    bottomPart.setVisibility(View.VISIBLE);
                    checkCard();
                }
            }
        });
        // applySkin also sets the touch listeners, and each call replaces the previous ones, so
        // running it again in onResume leaves one listener per button.
        applySkin();
    }

    /**
     * Asks the server whether the typed code is valid. The app id is passed as the first format
     * argument of the URL template and the raw code as the second.
     */
    public void checkCard() {
        String url = String.format(Const.CHECK_VOUCHER, Const.APP_ID, codeView.getText().toString());
        // The request does not block. The reply is handled in onReceived, and until then
        // bottomPart stays on screen.
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    // getBoolean throws if "error" is missing or cannot be read as a boolean. That
                    // lands in the catch block and leaves bottomPart showing with no dialog.
                    if (jsonObject.getBoolean("error")) {
                        main_content.setVisibility(View.VISIBLE);
                        bottomPart.setVisibility(View.GONE);
                        unSuccessfulTopUp();
                    } else {
                        // The pin's balance and currency are joined with a space, so balance
                        // "10.00" and currency "EUR" give "10.00 EUR", which fills the you_have
                        // format slot. A missing data, pin, balance or currency key throws before
                        // any view changes.
                        String balance = jsonObject.getJSONObject("data").getJSONObject("pin").getString("balance") + " " + jsonObject.getJSONObject("data").getJSONObject("pin").getString("currency");
                        yourBalance.setText(String.format(getString(R.string.you_have), balance));
                        confirmLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged, so the screen keeps the visibility it had
                    // when the reply arrived.
                    e.printStackTrace();
                }
            }
        });
    }


    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    public void applySkin() {
        // One tinted round_button drawable serves as the resting background for both redeem and
        // confirm.
        Drawable d = getResources().getDrawable(R.drawable.round_button);
        d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        redeem.setBackground(d);
        redeem.setTextColor(FNskin.defaultTextColor);
        // On press the background becomes the untinted round_button, and on release it is tinted
        // again. Returning false lets the touch still reach the click handling.
        redeem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    v.setBackground(d);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(d);

                }
                return false;
            }
        });
        confirm.setBackground(d);
        confirm.setTextColor(FNskin.defaultTextColor);
        confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    v.setBackground(d);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(d);

                }
                return false;
            }
        });
        // findShops rests on gray_stroke and switches to round_button only while pressed.
        d = getResources().getDrawable(R.drawable.gray_stroke);
        findShops.setBackground(d);
        findShops.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    v.setBackground(d);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable d = getResources().getDrawable(R.drawable.gray_stroke);
                    v.setBackground(d);
                }
                return false;
            }
        });
    }

    /**
     * Redeems the code that was just checked, using the same app id and the code still in the
     * field. The code must not be cleared before this call.
     */
    public void onConfirm(View view) {
        // The progress indicator is hidden first thing in the callback, before any parsing, so a
        // JSON failure still removes it.
        Const.showProgress(this);
        String url = String.format(Const.PAY_VOUCHER, Const.APP_ID, codeView.getText().toString());
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                Const.hideProgress();
                try {
                    // The views are reset and the field is cleared before the error flag is read.
                    // The screen therefore returns to its entry state whatever the reply says,
                    // even when reading "error" throws.
                    confirmLayout.setVisibility(View.GONE);
                    main_content.setVisibility(View.VISIBLE);
                    bottomPart.setVisibility(View.GONE);
                    codeView.setText("");
                    if (jsonObject.getBoolean("error")) {
                        unSuccessfulTopUp();
                    } else {
                        successfulTopUp();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the credits_send layout on a transparent window, and a tap anywhere on the dialog's
     * view dismisses it.
     */
    private void successfulTopUp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.credits_send, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Both the tryAgain button and the rest of the dialog's view only dismiss the dialog. Nothing
     * is resent, so the user must type or edit the code again.
     */
    private void unSuccessfulTopUp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.credits_not_send, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    public void onFindShops(View view) {
        Payment payment = new Payment("voucher");
        // The find-shops link is handed to FNPaymentActivity through its static url field, which
        // is set before the start because the Intent carries no extras.
        FNPaymentActivity.url = payment.getFindShopsLink();
        startActivity(new Intent(this, FNPaymentActivity.class));
    }
}
