/*
 * Base fragment for screens that choose a contact by country. It keeps a static list of supported
 * country codes from the server and a static list of device contacts in those countries; every
 * instance shares both, and they are reloaded only while either is null. onViewCreated binds the
 * country widgets and starts that load. checkCountry and checkCountryByISO test numbers and ISO
 * codes against the list, and checkTransactionFee fills the fee row of a payment dialog.
 */
package com.Belvonex.main.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.InternationalPayment;
import com.Belvonex.main.utils.PhoneUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class HelperFrag extends Fragment {
    public static ArrayList<String> countries;
    protected String selectedCountry = null;
    public static ArrayList<ContactItem> filteredList;


    private Spinner countrySpinner;
    private boolean isFirst = true;
    private boolean isFirstNothing = true;
    private View countrySelect;
    protected EditText search;
    protected View selectedContactView;
    protected ImageView defaultFlag;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        countrySpinner = (Spinner) view.findViewById(R.id.countrySpinner);
        countrySelect = view.findViewById(R.id.countrySelect);
        defaultFlag = (ImageView) view.findViewById(R.id.defaultFlag);
        if (filteredList == null || countries == null) {
            loadCountries();
        }

        countrySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country row passes its tap to selectedContactView. This class never assigns
                // that view, so a subclass has to set it before the row can be tapped.
                selectedContactView.performClick();
            }
        });
    }

    private void loadCountries() {
        // The app id fills the first format slot of the LOAD_COUNTRIES template.
        String url = String.format(Const.LOAD_COUNTRIES, Const.APP_ID);
        Const.showProgress(getActivity());
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    // The response must carry a JSON array of strings under "data". A missing key
                    // or a wrong type throws, the exception is printed below, and filteredList is
                    // left as it was.
                    countries = gson.fromJson(jsonObject.getJSONArray("data").toString(), listType);

                    // filter the contacts by the supported countries off the UI thread
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            filteredList = new ArrayList<>();
                            for (ContactItem contact : PhoneUtil.gContactList) {
                                if (checkCountryByISO(contact.getCountryIso())) {
                                    filteredList.add(contact);
                                }
                            }
                            // Hiding the progress view touches the UI, so it is posted to the main
                            // looper after the filtering loop ends.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Const.hideProgress();
                                }
                            });
                        }
                    });

                    th.start();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Empty hook that subclasses can override to react to a country choice.
     */
    protected void onCountrySelected() {

    }

    public boolean checkCountry(String number) {
        // A number that does not start with 0 is treated as international. For example,
        // "447700900123" becomes "+447700900123", while "07700900123" is parsed as a national
        // number of Const.currentCountryIso.
        if (!number.startsWith("0")) {
            number = "+" + number;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {
            numberProto = phoneUtil.parse(number, Const.currentCountryIso);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        // If parsing fails, numberProto stays null, so no entry matches and the method returns
        // false. A match needs libphonenumber's upper-case region code, such as "GB", to equal a
        // list entry exactly.
        for (String country : countries) {
            if (numberProto != null && country.equals(phoneUtil.getRegionCodeForNumber(numberProto)))
                return true;
        }
        return false;
    }

    public boolean checkCountryByISO(String iso) {
        try {
            for (String country : countries) {
                // Only the list entry is lower-cased, so iso must already be lower-case: "US" in
                // the list matches "us" but not "US". A null countries list throws inside the try,
                // and the method returns false.
                if (country.toLowerCase().equals(iso))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    protected void checkTransactionFee(View dialogView, InternationalPayment currentPayment, String price) {
        View transactionFee = dialogView.findViewById(R.id.transactionFee);

        // A null or empty fee hides the fee row. Otherwise the fee is either a percentage such as
        // "2.5%" or a flat amount.
        if (currentPayment.getTransactionFee() == null || currentPayment.getTransactionFee().isEmpty()) {
            transactionFee.setVisibility(View.GONE);
        }
        else {
            TextView transactionFeeAmount = (TextView) dialogView.findViewById(R.id.transactionFeeAmount);

            if (currentPayment.getTransactionFee().contains("%")) {

                // The trailing % is stripped and the rate is applied to the price. With "2.5%" and
                // a price of "40", 40 × 2.5 / 100 = 1.0, shown as "1.00" plus the denomination
                // currency, with the decimal mark of the default locale. A zero percent hides the
                // row, but the amount is still written.
                float percent = Float.parseFloat(currentPayment.getTransactionFee().substring(0, currentPayment.getTransactionFee().length() - 1));
                if (percent == 0)
                    transactionFee.setVisibility(View.GONE);
                float calculated = Float.parseFloat(price)  * percent / 100f;
                transactionFeeAmount.setText(String.format(Locale.getDefault(), "%.2f", calculated) + " " + currentPayment.getDenominationCurrency());

            } else {
                // A flat fee is shown as given, without reformatting. A value that parses to zero
                // hides the row.
                if (Float.parseFloat(currentPayment.getTransactionFee()) == 0) {
                    transactionFee.setVisibility(View.GONE);
                }

                transactionFeeAmount.setText(currentPayment.getTransactionFee() + " " + currentPayment.getDenominationCurrency());

            }

        }
    }
}
