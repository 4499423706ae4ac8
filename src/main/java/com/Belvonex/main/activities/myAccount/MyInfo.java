package com.Belvonex.main.activities.myAccount;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.frag.AccountFragment;
import com.Belvonex.main.utils.DBController;

import java.util.Locale;

/**
 * The customer's own details that the app holds: the login, the country and the SIP user name.
 */
public class MyInfo extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        // Must not be null here, as contains is called on it.
        String login = Const.getLogin();
        // An email login is shown as it is, a phone login formatted, as on the account tab.
        if (!login.contains("@"))
            login = AccountFragment.getFormatedPhone(login);
        ((TextView) findViewById(R.id.myLogin)).setText(login);
        // A null country leaves the field empty. Otherwise the ISO code is shown by its country
        // name in the device language: "DE" appears as "Germany" on an English device.
        String iso = Const.getCurrentCountryIso();
        ((TextView) findViewById(R.id.myCountry)).setText(iso == null ? "" : new Locale("", iso).getDisplayCountry());
        ((TextView) findViewById(R.id.mySipUser)).setText(DBController.getInstance().getCustomerProperty("sipUsername"));
    }

    public void onBackClick(View view) {
        finish();
    }
}
