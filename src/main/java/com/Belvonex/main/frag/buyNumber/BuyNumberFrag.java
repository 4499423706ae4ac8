/*
 * Lets the user choose a country and then a number type, lists the phone numbers the server offers
 * for that pair, and buys one after a confirmation dialog. loadTypes fills both spinners from one
 * response. Each spinner shows a prompt at position 0, but countriesIso and types hold no prompt
 * entry, so spinner position p maps to list index p - 1. Picking a country rebuilds the type
 * spinner, and picking a type runs loadNumbers. Each buy button in the list opens
 * sendCreditsDialog, whose confirm button runs buyNumber. buyNumber opens the processing dialog
 * first, and the success and failure dialogs close it before showing themselves.
 */
package com.Belvonex.main.frag.buyNumber;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.services.BuyNumberActivity;
import com.Belvonex.main.adapters.FNNumbersAdapter;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.model.Number;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyNumberFrag extends BaseFrag {
    /**
     * Inflated once and returned again whenever the view is recreated, so the views bound in
     * onViewCreated stay valid across later calls.
     */
    private View view;
    private View typeBtn;
    private View countryBtn;
    private View helpBack1;
    private TextView helpBack1text;
    private View helpBack2;
    private TextView helpBack2text;
    private TextView typeBtnText;
    private Spinner typeSpinner;
    private Spinner countrySpinner;
    private ImageView contactCountryFlag;

    ListView numbersList;
    private boolean isCancel = false;

    /**
     * Labels for the type spinner, with a prompt at index 0; label j + 1 names the entry at index
     * j of types.
     */
    private ArrayList<String> typesStr;
    private AlertDialog processingDialog;
    /**
     * Raw ISO codes in server order without a prompt entry; index is the country spinner position
     * minus one.
     */
    private ArrayList<String> countriesIso;
    /**
     * Types in server order without a prompt entry, indexed by type spinner position minus one.
     */
    private ArrayList<NumberType> types;
    /**
     * Country names for the spinner, with the "Country" prompt at index 0, so it is one longer
     * than countriesIso.
     */
    private ArrayList<String> countries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating only on the first call keeps one view tree for the fragment's whole life.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_buy_number, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The list is looked up on every call, while the block below runs only once.
        numbersList = view.findViewById(R.id.numbersList);

        // types stays null until the first loadTypes call, so view lookups, listeners and the
        // types request run once per fragment instance.
        if (types == null) {
            helpBack2 = view.findViewById(R.id.helpBack2);
            helpBack2text = view.findViewById(R.id.helpBack2text);

            helpBack1 = view.findViewById(R.id.helpBack1);
            helpBack1text = view.findViewById(R.id.helpBack1text);

            countryBtn = view.findViewById(R.id.countryBtn);
            typeBtn = view.findViewById(R.id.typeBtn);
            typeBtnText = view.findViewById(R.id.typeBtnText);

            // Starting state: the step-one hint by the country button is highlighted and the
            // step-two hint by the type button is hidden.
            helpBack2.setBackground(null);
            helpBack2text.setVisibility(View.GONE);

            helpBack1.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
            helpBack1text.setTextColor(FNskin.defaultTextColor);

            typeSpinner = view.findViewById(R.id.typeSpinner);
            countrySpinner = view.findViewById(R.id.countrySpinner);
            contactCountryFlag = view.findViewById(R.id.contactCountryFlag);

            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 is the country prompt. The type choices are cleared, an empty
                    // numbers list replaces any earlier one, and the highlight returns to the
                    // country step.
                    if (i == 0) {
                        contactCountryFlag.setImageResource(R.drawable.globe);
                        ((ArrayAdapter) typeSpinner.getAdapter()).clear();
                        FNNumbersAdapter fnNumbersAdapter = new FNNumbersAdapter(getActivity(), new ArrayList<Number>());
                        numbersList.setAdapter(fnNumbersAdapter);
                        fnNumbersAdapter.setOnBuyListener(new FNNumbersAdapter.CallBack() {
                            @Override
                            public void onClick(Number number, String currency) {
                                sendCreditsDialog(number, currency);
                            }
                        });

                        typeBtn.setBackgroundResource(R.drawable.button_fg_inac);

                        typeBtnText.setVisibility(View.VISIBLE);
                        typeSpinner.setVisibility(View.GONE);

                        helpBack2.setBackground(null);
                        helpBack2text.setVisibility(View.GONE);

                        helpBack1.setBackgroundResource(R.drawable.round_button);
                        helpBack1.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                        helpBack1text.setVisibility(View.VISIBLE);

                        countryBtn.setBackgroundResource(R.drawable.button_fg);

                        numbersList.setVisibility(View.INVISIBLE);
                    } else {
                        // Rebuilds the type labels from types with the localized prompt, replacing
                        // the label list that loadTypes made.
                        typesStr = new ArrayList<>();
                        typesStr.add(getString(R.string.choseType));
                        for (int j = 0; j < types.size(); j++) {
                            typesStr.add(types.get(j).type);
                        }

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, typesStr);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(dataAdapter);

                        // Position minus one skips the prompt: position 3 selects countriesIso
                        // index 2. The code is lowercased for the flag lookup.
                        contactCountryFlag.setImageResource(PhoneUtil.getFlag(countriesIso.get(countrySpinner.getSelectedItemPosition() - 1).toLowerCase()));
                        // If a type is still selected, the list is cleared and the type spinner
                        // goes back to its prompt, so numbers fetched for the earlier country do
                        // not stay on screen.
                        if (typeSpinner.getSelectedItemPosition() > 0) {
                            numbersList.setAdapter(null);
                            typeSpinner.setSelection(0);
                        }

                        // Moves the highlight from the country hint to the type hint and swaps the
                        // static type label for the live spinner.
                        helpBack1.setBackground(null);
                        helpBack1text.setVisibility(View.INVISIBLE);

                        helpBack2.setBackgroundResource(R.drawable.round_button);
                        helpBack2.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                        helpBack2text.setVisibility(View.VISIBLE);
                        helpBack2text.setTextColor(FNskin.defaultTextColor);

                        typeBtnText.setVisibility(View.GONE);
                        typeSpinner.setVisibility(View.VISIBLE);

                        countryBtn.setBackgroundResource(R.drawable.button_fg_selected);
                        typeBtn.setBackgroundResource(R.drawable.button_fg);
                        numbersList.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The type prompt shows an empty list with a buy listener attached, so no
                    // numbers fetched for an earlier type remain.
                    if (i == 0) {
                        FNNumbersAdapter fnNumbersAdapter = new FNNumbersAdapter(getActivity(), new ArrayList<Number>());
                        numbersList.setAdapter(fnNumbersAdapter);
                        fnNumbersAdapter.setOnBuyListener(new FNNumbersAdapter.CallBack() {
                            @Override
                            public void onClick(Number number, String currency) {
                                sendCreditsDialog(number, currency);
                            }
                        });
                    } else {
                        // A real type is chosen, so the hint is hidden and the type button is
                        // marked selected. loadNumbers then reads both spinner positions.
                        helpBack2.setBackground(null);
                        helpBack2text.setVisibility(View.INVISIBLE);

                        typeBtn.setBackgroundResource(R.drawable.button_fg_selected);
                        loadNumbers();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            loadTypes();
        }
    }

    //---------------------------------------------------------------------------------------------------------Buy number confirmation dialog
    private void sendCreditsDialog(Number number, String currency) {
        // Fills the confirmation from the Number: the phone, the price joined to the currency
        // (price 5 with "USD" gives "5 USD"), and getVelocity shown in the transactionFeeAmount
        // field.
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LayoutInflater i = getActivity().getLayoutInflater();
        final View dialogLayout = i.inflate(R.layout.buy_number_dialog, null);

        String phoneNumber = number.getPhone();
        String amount = number.getPrice() + " " + currency;
        String validity = number.getVelocity();

        TextView title = dialogLayout.findViewById(R.id.title);
        title.setText(String.format(getString(R.string.buyNumberTitle), Const.appName));
        TextView numberTxt = dialogLayout.findViewById(R.id.number);
        numberTxt.setText(phoneNumber);
        TextView amountTxt = dialogLayout.findViewById(R.id.amount);
        amountTxt.setText(amount);
        TextView transactionFeeAmountTxt = dialogLayout.findViewById(R.id.transactionFeeAmount);
        transactionFeeAmountTxt.setText(validity);

        dialogLayout.findViewById(R.id.send).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        ((Button) dialogLayout.findViewById(R.id.send)).setTextColor(FNskin.defaultTextColor);

        b.setView(dialogLayout);
        final AlertDialog alertDialog = b.create();

        // "Change" only closes the dialog. "Send" closes it and starts the purchase for this
        // number's phone.
        dialogLayout.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        dialogLayout.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                buyNumber(number.getPhone());
            }
        });

        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------Buy number
    private void buyNumber(final String phone) {
        // The app id and the fixed "6" are passed into the Const.BUY_NUMBER format in the same
        // order as in the other requests on this screen.
        String url = String.format(Const.BUY_NUMBER, Const.APP_ID, phone, "6");
        // The processing dialog is opened before the request so that both result dialogs have
        // processingDialog to dismiss.
        processing();
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    // "error" false with alreadyOwner 1 counts as a failure and offers a retry.
                    // Otherwise the phone is saved as the SMS number and the activity's
                    // needUpdateHistory flag is set, so NumbersList reloads when next shown.
                    if (!jsonObject.getBoolean("error")) {
                        if (jsonObject.has("alreadyOwner") && jsonObject.getInt("alreadyOwner") == 1) {
                            unSuccessfulTopUp(phone);
                        }else {
                            successfulTopUp();
                            Const.saveSmsNumber(phone);
                            ((BuyNumberActivity) getActivity()).needUpdateHistory = true;
                        }

                        // Any non-error response refetches the numbers for the current spinner
                        // choices, which both must still be past their prompts.
                        loadNumbers();
                    } else {
                        unSuccessfulTopUp(phone);
                    }
                } catch (Exception e) {
                    // A missing or mistyped key in the response ends up here and is only printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                // A network failure shows the same retry dialog as a server-side error.
                unSuccessfulTopUp(phone);
            }
        });
    }

    //---------------------------------------------------------------------------------------------------------Successful purchase
    private void successfulTopUp() {
        // An exception from dismissing the processing dialog is printed, so the result dialog is
        // still shown.
        try {
            processingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater i = getActivity().getLayoutInflater();
        final View dialogLayout = i.inflate(R.layout.number_bought, null);

        b.setView(dialogLayout);
        final AlertDialog alertDialog = b.create();

        // A tap anywhere on the layout closes the dialog.
        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------Processing
    private void processing() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater i = getActivity().getLayoutInflater();
        final View dialogLayout = i.inflate(R.layout.number_processing, null);

        b.setView(dialogLayout);
        // Kept in a field so successfulTopUp and unSuccessfulTopUp can close it. Each call
        // replaces the previous one.
        processingDialog = b.create();

        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processingDialog.dismiss();
            }
        });

        // tryAgain sets isCancel and closes the dialog. The running request is not stopped, and
        // its callback still opens a result dialog.
        dialogLayout.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCancel = true;
                processingDialog.dismiss();
            }
        });

        processingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        processingDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------Unsuccessful purchase
    private void unSuccessfulTopUp(final String phone) {
        try {
            processingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater i = getActivity().getLayoutInflater();
        final View dialogLayout = i.inflate(R.layout.credits_not_send, null);

        b.setView(dialogLayout);
        final AlertDialog alertDialog = b.create();

        // Retry closes this dialog and calls buyNumber with the same phone, which opens a new
        // processing dialog and sends a new request.
        dialogLayout.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                buyNumber(phone);
            }
        });

        b.setView(dialogLayout);

        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------Load types
    private void loadTypes() {
        // The request carries the app id, the stored "numbersCategory" setting and the number 6.
        String url = String.format(Const.NUMBERS_TYPES, Const.APP_ID, DBController.getInstance().getSettingProperty("6", "numbersCategory"), 6);
        // The lists are replaced before the request so that a repeated call does not append to old
        // entries.
        countries = new ArrayList<>();
        countriesIso = new ArrayList<>();
        types = new ArrayList<>();

        typesStr = new ArrayList<>();
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Logger.e("" + jsonObject);

                    JSONArray countriesArray = jsonObject.getJSONObject("data").getJSONArray("countries");

                    // The prompt goes only into countries. Example: ["us","de"] gives countries
                    // [prompt, name of US, name of DE] and countriesIso ["us","de"], so position 2
                    // selects "de".
                    countries.add("Country");
                    for (int i = 0; i < countriesArray.length(); i++) {
                        // The code is uppercased only for the name lookup. countriesIso keeps it
                        // as received.
                        countries.add(PhoneUtil.getCountryByIso(countriesArray.getString(i).toUpperCase()));
                        countriesIso.add(countriesArray.getString(i));
                    }

                    // typesStr and types are filled in the same loop, so label j + 1 and types
                    // entry j always describe the same item.
                    typesStr.add("Chose type");
                    JSONArray typesArray = jsonObject.getJSONObject("data").getJSONArray("types");
                    for (int j = 0; j < typesArray.length(); j++) {
                        typesStr.add(typesArray.getJSONObject(j).getString("type"));
                        types.add(new NumberType(typesArray.getJSONObject(j).getInt("serviceId"), typesArray.getJSONObject(j).getString("type")));
                    }

                    // Setting the country adapter lets the selection listener above handle its
                    // initial position.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countries);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countrySpinner.setAdapter(dataAdapter);

                    dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, typesStr);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(dataAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On failure nothing is shown and both spinners keep their previous adapters.
                super.onError(error);
            }
        });
    }

    //---------------------------------------------------------------------------------------------------------Load numbers
    private void loadNumbers() {
        // Requires both spinners past their prompts; at position 0 the index would be -1. The type
        // goes into the request by its label, not by serviceId.
        String code = countriesIso.get(countrySpinner.getSelectedItemPosition() - 1);
        String type = types.get(typeSpinner.getSelectedItemPosition() - 1).type;
        String url = String.format(Const.GET_NUMBERS, Const.APP_ID, code, type, "6");
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Gson gson = new Gson();
                    // "numbers" is read as text and parsed by Gson into Number objects.
                    ArrayList<Number> numbers = gson.fromJson(jsonObject.getJSONObject("data").getString("numbers"), new TypeToken<List<Number>>() {
                    }.getType());
                    Logger.e("" + numbers);
                    FNNumbersAdapter fnNumbersAdapter = new FNNumbersAdapter(getActivity(), numbers);
                    // The response's currency is stored on the adapter, which hands it back with
                    // the chosen Number when a buy button is pressed.
                    fnNumbersAdapter.setCurrency(jsonObject.getJSONObject("data").getString("currency"));
                    numbersList.setAdapter(fnNumbersAdapter);
                    fnNumbersAdapter.setOnBuyListener(new FNNumbersAdapter.CallBack() {
                        @Override
                        public void onClick(Number number, String currency) {
                            sendCreditsDialog(number, currency);
                        }
                    });
                    // The list is shown only after a successful parse. Every selection change
                    // hides it again.
                    numbersList.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //---------------------------------------------------------------------------------------------------------Number type
    private class NumberType {
        /**
         * Pairs a type label with the serviceId read alongside it from the types array.
         */
        public int serviceId;
        public String type;

        public NumberType(int serviceId, String type) {
            this.serviceId = serviceId;
            this.type = type;
        }
    }
}
