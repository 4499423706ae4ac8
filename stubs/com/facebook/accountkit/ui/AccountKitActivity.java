package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

/**
 * Stand-in for AccountKit's sign-in screen (AccountKit sign-in stand-in): a phone field after the
 * configured country code, or an e-mail field for LoginType.EMAIL, with confirm and cancel.
 * Confirm returns (RESULT_OK) in extra "account_kit_log_in_result" an AccountKitLoginResult with
 * an authorization code that AccountKit issued for the country code + typed number, or the typed
 * e-mail; an empty field is refused with an error on the field. Cancel returns a cancelled result.
 * Views are made in code; FIELD_ID, CONFIRM_ID and CANCEL_ID find them.
 */
public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    private static final String RESULT_EXTRA = "account_kit_log_in_result";

    public static final int FIELD_ID = View.generateViewId();
    public static final int CONFIRM_ID = View.generateViewId();
    public static final int CANCEL_ID = View.generateViewId();

    public enum ResponseType {
        CODE
    }

    private AccountKitConfiguration configuration;
    private EditText field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        field = new EditText(this);
        field.setId(FIELD_ID);
        if (configuration.loginType == LoginType.EMAIL) {
            field.setHint("E-mail address");
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            layout.addView(field);
        } else {
            field.setHint("Phone number");
            field.setInputType(InputType.TYPE_CLASS_PHONE);
            LinearLayout row = new LinearLayout(this);
            TextView countryCode = new TextView(this);
            countryCode.setText(configuration.defaultCountryCode);
            row.addView(countryCode);
            row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(row);
        }

        Button confirm = new Button(this);
        confirm.setId(CONFIRM_ID);
        confirm.setText("Confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        layout.addView(confirm);

        Button cancel = new Button(this);
        cancel.setId(CANCEL_ID);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, true));
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    private void confirm() {
        String typed = field.getText().toString().trim();
        boolean email = configuration.loginType == LoginType.EMAIL;
        if (typed.isEmpty()) {
            field.setError(email ? "Enter your e-mail address" : "Enter your phone number");
            return;
        }
        String signedIn = (email || configuration.defaultCountryCode == null)
                ? typed : configuration.defaultCountryCode + typed;
        // Issues a code at once with no SMS or e-mail confirmation, unlike AccountKit, which
        // verifies the number or address first.
        finishWith(RESULT_OK, new AccountKitLoginResult(AccountKit.issueCode(signedIn), false));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        setResult(resultCode, new Intent().putExtra(RESULT_EXTRA, result));
        finish();
    }
}
