/*
 * Lets the user check a prepaid card code with the server, pick one of the amounts the server
 * offers for that card, and pay that amount. Tapping redeem hides the keyboard, swaps main_content
 * for bottomPart and calls checkCard. A good reply fills the balance text and ticketSpinner and
 * shows confirmLayout. onConfirm then sends the same code with the amount the spinner last stored
 * in the amount field. Both requests answer with a success or failure dialog. applySkin tints the
 * buttons in onCreate and again in onResume.
 */
package com.Belvonex.main.activities.myAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in three views: main_content (code entry), bottomPart (shown while a card is
 * checked) and confirmLayout (amount choice). The click handlers and response callbacks switch
 * between them.
 */
public class PaySafe extends BaseActivity{

    private Button redeem;
    private ImageView paysafeCardImg;
    private EditText codeView;
    private Spinner ticketSpinner;
    private TextView yourBalance;
    /**
     * Holds the ticket string for the spinner row last selected in checkCard's listener; onConfirm
     * puts it into the payment URL. It stays null until a card check has filled the spinner.
     */
    private String amount;
    private Button confirm;
    private Button findShops;
    private View main_content, confirmLayout, bottomPart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paysafe);
        paysafeCardImg = (ImageView) findViewById(R.id.paysafeCardImg);
        paysafeCardImg.setImageBitmap(FNImageLoader.getInstance().getBitmap("services paysafe-card-image"));

        redeem = (Button) findViewById(R.id.redeem);

        codeView = (EditText) findViewById(R.id.codeView);

        ticketSpinner = (Spinner) findViewById(R.id.ticketSpinner);

        main_content = findViewById(R.id.main_content);
        confirmLayout = findViewById(R.id.confirmLayout);

        yourBalance = (TextView) findViewById(R.id.yourBalance);

        confirm = (Button) findViewById(R.id.confirm);

        findShops = (Button) findViewById(R.id.findShops);

        bottomPart = findViewById(R.id.bottomPart);

        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code does nothing, so no request is sent and the view does not change.
                if (!codeView.getText().toString().isEmpty()) {
                    if (codeView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(codeView.getWindowToken(), 0);
                    }
                    // The entry area is hidden before the request starts. checkCard's error branch
                    // shows it again.
                    main_content.setVisibility(View.GONE);
                    bottomPart.setVisibility(View.VISIBLE);
                    checkCard();
                }
            }
        });

        applySkin();
    }

    public void checkCard(){
        String code = codeView.getText().toString();
        // The app ID and the raw typed code fill the CHECK_SAFECARD template; the code is put in
        // exactly as typed.
        String url = String.format(Const.CHECK_SAFECARD, Const.APP_ID, code);

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject object) {
                try {
                    // An error flag from the server restores the entry view and shows the failure
                    // dialog. A response that fails to parse only logs the stack trace, so
                    // bottomPart stays visible and main_content stays hidden.
                    if (object.getBoolean("error")) {
                        main_content.setVisibility(View.VISIBLE);
                        bottomPart.setVisibility(View.GONE);
                        unSuccessfulTopUp();
                    } else {
                        final ArrayList<String> cardsList = new ArrayList<>();
                        // The display text is the pin's balance, a space, then its currency, e.g.
                        // balance "50" and currency "EUR" give "50 EUR". The you_have string
                        // formats it for yourBalance.
                        String credit = object.getJSONObject("data").getJSONObject("pin").getString("balance") + " "
                                + object.getJSONObject("data").getJSONObject("pin").getString("currency");
                        yourBalance.setText(String.format(getString(R.string.you_have), credit));
                        // Each entry of data.pin.tickets becomes one spinner row, in server order.
                        // An empty array gives an empty spinner, and amount keeps its earlier
                        // value.
                        for (int i = 0; i < object.getJSONObject("data").getJSONObject("pin").getJSONArray("tickets").length(); i++) {
                            cardsList.add(object.getJSONObject("data").getJSONObject("pin").getJSONArray("tickets").getString(i));
                        }
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(PaySafe.this, android.R.layout.simple_spinner_item, cardsList);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ticketSpinner.setAdapter(dataAdapter);
                        ticketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // The row index maps straight into cardsList. Picking the second
                                // row of ["10", "25"] sets amount to "25". A Spinner normally
                                // reports its first row once an adapter is set, so amount is
                                // usually filled without a tap.
                                amount = cardsList.get(i);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // Shown only after the adapter and listener are in place, so the confirm
                        // step always has the spinner data for this card.
                        confirmLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onBackClick(View view){
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    /**
     * Builds the skin look for the three buttons. redeem and confirm get a round_button drawable
     * tinted with FNskin.defaultBGColor, and findShops gets a gray_stroke outline. The touch
     * listeners swap backgrounds to give pressed feedback.
     */
    public void applySkin(){
        // Set styles for button //
        Drawable d = getResources().getDrawable(R.drawable.round_button);
        d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        redeem.setBackground(d);

        redeem.setTextColor(FNskin.defaultTextColor);
        redeem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On press the background becomes an untinted round_button. On release it gets the
                // tinted one back. Other touch actions leave the background as it is.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    view.setBackground(d);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    view.setBackground(d);
                }
                // Returning false lets the touch go on to normal click handling, so the button's
                // click handler still runs.
                return false;
            }
        });

        // confirm uses the same tinted Drawable instance as redeem, not a separate copy.
        confirm.setBackground(d);
        confirm.setTextColor(FNskin.defaultTextColor);
        confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    view.setBackground(d);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    view.setBackground(d);
                }
                return false;
            }
        });


        Drawable d1 = getResources().getDrawable(R.drawable.gray_stroke);
        findShops.setBackground(d1);
        findShops.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On press findShops shows the round_button drawable. On release it goes back to
                // the gray_stroke outline set above.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    view.setBackground(d);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    Drawable d = getResources().getDrawable(R.drawable.gray_stroke);
                    view.setBackground(d);
                }
                return false;
            }
        });

    }

    /**
     * The progress indicator runs until the payment response arrives. The code and the spinner's
     * amount go into the PAY_SAFECARD template with the app ID.
     */
    public void onConfirm(View view) {
        Const.showProgress(this);
        String url = String.format(Const.PAY_SAFECARD, Const.APP_ID, codeView.getText().toString(), amount);
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject object) {
                try {
                    // Whatever the result, the screen goes back to code entry and the code field
                    // is cleared, ready for a new card.
                    confirmLayout.setVisibility(View.GONE);
                    main_content.setVisibility(View.VISIBLE);
                    bottomPart.setVisibility(View.GONE);
                    codeView.setText("");
                    // Progress is hidden before the error flag is read, so a JSONException from
                    // getBoolean does not leave the indicator showing.
                    Const.hideProgress();
                    if (object.getBoolean("error")) {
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
     * Shows the credits_send layout in a dialog; a tap anywhere on that layout closes it. The
     * transparent window background lets the layout's own shape show.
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

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();
    }

    /**
     * Shows the credits_not_send layout. Both the tryAgain button and a tap anywhere else on the
     * layout close the dialog; the entry view was already restored by the caller.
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

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();
    }

    /**
     * The find-shops link comes from a Payment built for "paysafecard". It goes to
     * FNPaymentActivity through its static url field, so that field is set before the activity
     * starts.
     */
    public void onFindShops(View view) {
        Payment payment = new Payment("paysafecard");
        FNPaymentActivity.url = payment.getFindShopsLink();
        startActivity(new Intent(this, FNPaymentActivity.class));
    }
}
