/*
 * Lets the user choose a payment recipient from a filterable contact list or by typing a number,
 * and returns the number to the caller in the PHONE_NUMBER extra with RESULT_OK. The list holds
 * the items of HelperFrag.filteredList and is shown through FNContactAdapter. Typing filters it
 * and sets a flag icon from the region parsed out of the text, falling back to a globe. A row pick
 * or a confirm also writes the chosen contact into FNTabActivity's payment tab when that tab
 * exists. The static currentItem is reset on creation and set only by a row pick.
 */
package com.Belvonex.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.FNContactAdapter;
import com.Belvonex.main.frag.HelperFrag;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.PhoneUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

public class SelectUserForPayment extends BaseActivity {

    /**
     * Result extra key used by both the list path and the typed-number path.
     */
    public final static String PHONE_NUMBER = "phoneNumber";

    private ListView list;
    private ImageView defaultFlag;
    private ImageView confirm;
    private EditText search;
    /**
     * Static, so other classes can read the last row picked; typed confirmations leave it null.
     */
    public static ContactItem currentItem;
    private View remove;
    private FNContactAdapter tmpContactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_for_payment);

        list = (ListView) findViewById(R.id.list);
        defaultFlag = (ImageView) findViewById(R.id.defaultFlag);
        defaultFlag.setImageResource(R.drawable.globe);
        confirm = (ImageView) findViewById(R.id.confirm);
        remove = findViewById(R.id.remove);
        search = (EditText) findViewById(R.id.search);

        // The adapter gets its own list holding the same items, so changes to its membership do
        // not reach HelperFrag.filteredList.
        List<ContactItem> friends = new ArrayList<>();
        friends.addAll(HelperFrag.filteredList);

        tmpContactsAdapter = new FNContactAdapter(this, friends, false);

        tmpContactsAdapter.notClearFilter = true;
        list.setAdapter(tmpContactsAdapter);

        currentItem = null;

        // Any editor action, such as Done, clicks confirm; returning false lets the default
        // handling go on.
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                confirm.performClick();
                return false;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is a position in the adapter's current filtered rows, so the visible row is
                // the one returned.
                ContactItem item = tmpContactsAdapter.getItem(i);
                currentItem = item;
                if (FNTabActivity.getInstance().paymentTab != null)
                    FNTabActivity.getInstance().paymentTab.currentItem = item;
                Intent intent = new Intent();
                // The contact's raw phone is returned, not the search text.
                intent.putExtra(PHONE_NUMBER, item.getRawPhone());

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The "+" is stripped only for the contact lookup; the extra carries the text as
                // typed, e.g. "+4420" is looked up as "4420" but returned as "+4420".
                String number = search.getText().toString().replace("+", "");
                if (FNTabActivity.getInstance().paymentTab != null)
                    FNTabActivity.getInstance().paymentTab.currentItem = PhoneUtil.findContactByPhone(number);
                intent.putExtra(PHONE_NUMBER, search.getText().toString());

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                if (tmpContactsAdapter != null) {
                    // toFilter is set before the filter runs on the same text.
                    tmpContactsAdapter.toFilter = cs.toString();
                    tmpContactsAdapter.getFilter().filter(cs);
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber nmbProto = null;
                    try {
                        // A "+" is added when missing so the digits are read with the country
                        // calling code in front.
                        nmbProto = phoneUtil.parse(cs.toString().startsWith("+") ? cs.toString() : "+" + cs.toString(), Const.currentCountryIso);
                    } catch (final NumberParseException e) {
                        // On a parse failure nmbProto stays null and the globe icon is shown.
                        System.err.println("NumberParseException was thrown: " + e.toString());
                    }
                    // Null when parsing failed or no region was found; otherwise lowercased to
                    // match checkCountryByISO's comparison.
                    String  regionCode = nmbProto == null || phoneUtil.getRegionCodeForNumber(nmbProto) == null ? null : phoneUtil.getRegionCodeForNumber(nmbProto).toLowerCase();
                    // A flag appears only for regions listed in HelperFrag.countries; any other
                    // case shows the globe.
                    if (regionCode != null && checkCountryByISO(regionCode))
                        defaultFlag.setImageResource(PhoneUtil.getFlag(regionCode));
                    else
                        defaultFlag.setImageResource(R.drawable.globe);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Lowercases each list entry but not iso, so iso must already be lowercase; any exception,
     * such as a null list, gives false.
     */
    public boolean checkCountryByISO(String iso) {
        try {
            for (String item: HelperFrag.countries){
                if (item.toLowerCase().equals(iso)){
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
