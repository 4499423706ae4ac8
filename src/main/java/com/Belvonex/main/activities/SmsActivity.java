/*
 * Shows the device contacts in a filterable list and, when one is tapped, opens a messaging app
 * addressed to that contact with a referral message prefilled. The message is the stored referLink
 * general property followed directly by the customer's referId. getPrivateUrlFS asks the server,
 * with an MD5-signed request, for a referral URL tied to a phone number and reports through
 * URLAcquireCallback. It passes on the server URL when the error field is "0" and Const.gPublicUrl
 * when offline, on any other error, on a null response or on malformed JSON.
 */
package com.Belvonex.main.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.ContactsAdapter;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsActivity extends AppCompatActivity {

    private ListView lvContacts;
    /**
     * The contact tapped last.
     */
    private ContactItem selectedContact;
    private ContactsAdapter contactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        lvContacts = (ListView) findViewById(R.id.list);

        EditText search = (EditText) findViewById(R.id.search);

        // The adapter gets a new list holding the items of PhoneUtil.gContactList, so changes to
        // its membership do not reach the shared list.
        ArrayList<ContactItem> friends = new ArrayList<ContactItem>();
        friends.addAll(PhoneUtil.gContactList);

        contactsAdapter = new ContactsAdapter(this, R.layout.contacts_row, friends, false);
        contactsAdapter.isSms = true;
        lvContacts.setAdapter(contactsAdapter);

        findViewById(R.id.header).setBackgroundColor(FNskin.defaultBGColor);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // The list is filtered again on each text change.
                if (contactsAdapter != null)
                    contactsAdapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedContact = contactsAdapter.getItem(position);

                // The soft keyboard is hidden from the focused view before the messaging app
                // opens; with no focus nothing is done.
                View v = getCurrentFocus();
                if (v != null){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                sendSMS(selectedContact.getRawPhone());
            }
        });
    }

    public void sendSMS(String phoneNum) {
        try {
            // Intent.setType clears any data set earlier, so the number reaches the messaging app
            // through the address extra, while the MIME type picks the app.
            Uri smsUri = Uri.parse("tel:" + phoneNum);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsUri);
            // The two values are joined with no separator, e.g. "ref=" and "42" give "ref=42".
            String msg = DBController.getInstance().getGeneralProperty("referLink")
                    + DBController.getInstance().getCustomerProperty("referId");
            sendIntent.putExtra("sms_body", msg);
            sendIntent.putExtra("address", phoneNum);
            sendIntent.setType("vnd.android-dir/mms-sms");
            startActivity(sendIntent);

        } catch (Exception e) {
            Toast.makeText(this, "SMS failed, please try again later!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public void getPrivateUrlFS(String phoneNumber, final URLAcquireCallback acquireCallback) {
        if (Const.isConnectedNetwork()) {
            // The hash is the MD5 of phone number plus password, then the MD5 of that digest plus
            // this key; the same key is sent in the URL.
            String key = Const.getKey();
            String hashToIDS = Const.makeMD5Digest(Const.gPhoneNumer + Const.gPassword);
            hashToIDS = Const.makeMD5Digest(hashToIDS + key);

            // The login is the stored phone number, and the target number is sent without its "+".
            String getPrivateURL = String.format("%s/api/getcustomerreferurl?login=%s&key=%s&hash=%s&json=1&phone=%s",
                    "https://voip-server.example", Const.gPhoneNumer, key, hashToIDS, phoneNumber.replace("+", ""));

            Interaction.getInstance().sendRequestA(false, getPrivateURL, null, new Interaction.RequestListener() {
                @Override
                public void onReceived(JSONObject data) {
                    if (data != null) {
                        try {
                            // error is compared as the string "0"; on success the data field is
                            // the URL passed on.
                            if (data.getString("error").equals("0")) {
                                acquireCallback.onURLAcquired(data.getString("data"));
                            } else {
                                // Something went wrong... Fall back to public url !!!
                                acquireCallback.onURLAcquired(Const.gPublicUrl);
                            }
                        } catch (JSONException ex) {
                            // Missing or wrongly typed fields also fall back to the public URL.
                            acquireCallback.onURLAcquired(Const.gPublicUrl);
                        }
                    } else {
                        // Something went wrong... Fall back to public url !!!
                        acquireCallback.onURLAcquired(Const.gPublicUrl);
                    }
                }
            });
        } else {
            // No internet connection !!!
            acquireCallback.onURLAcquired(Const.gPublicUrl);
        }
    }

    /**
     * Receives the resolved referral URL, which is either the private one or the public fallback.
     */
    public interface URLAcquireCallback {
        void onURLAcquired(String url);
    }
}
