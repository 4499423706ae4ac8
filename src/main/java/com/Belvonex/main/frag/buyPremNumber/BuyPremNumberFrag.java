/*
 * Lets the user pick a country and then a number type from lists the server supplies, fetches the
 * premium numbers on offer for that pair, and buys the one chosen. loadTypes fills both spinners
 * once. The country listener rebuilds the type spinner, and the type listener calls loadNumbers.
 * The list adapter's buy callback opens a confirmation dialog that leads to buyNumber. buyNumber
 * shows a processing dialog kept in processingDialog, which successfulTopUp or unSuccessfulTopUp
 * dismiss before showing their own result dialog. Each spinner has a prompt at position 0, so
 * spinner position p maps to index p - 1 in countriesIso and types.
 */
package com.Belvonex.main.frag.buyPremNumber;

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

public class BuyPremNumberFrag extends BaseFrag {
    /**
     * Cached root view, so a recreated fragment view reuses the same hierarchy with its spinners,
     * listeners and loaded data.
     */
    private View view;

    /**
     * Display names with the prompt at index 0, while countriesIso has no prompt, so countries[i +
     * 1] describes countriesIso[i].
     */
    private ArrayList<String> countries;
    private ArrayList<String> countriesIso;
    /**
     * Parsed type entries without a prompt, while typesStr holds their labels preceded by the
     * prompt, so typesStr[i + 1] labels types[i].
     */
    private ArrayList<NumberType> types;
    private ArrayList<String> typesStr;

    private Spinner typeSpinner;
    private Spinner countrySpinner;

    private AlertDialog processingDialog;

    /**
     * Set to true when the processing dialog's tryAgain view is clicked.
     */
    private boolean isCancel = false;

    ListView numbersList;
    private ImageView contactCountryFlag;

    private View helpBack2, helpBack1;
    private TextView helpBack2text, helpBack1text;
    private View countryBtn;
    private View typeBtn;
    private TextView typeBtnText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only once keeps the view onViewCreated wired up, and that method skips
        // rewiring once types is set.
        if (view == null) view = inflater.inflate(R.layout.fragment_buy_prem_number, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        numbersList = (ListView) view.findViewById(R.id.numbersList);
        // types is only assigned in loadTypes, so null means listeners and lookups have not been
        // set up yet; later calls only look up numbersList again.
        if (types == null) {

            helpBack2 = view.findViewById(R.id.helpBack2);
            helpBack2text = (TextView) view.findViewById(R.id.helpBack2text);
            helpBack1 = view.findViewById(R.id.helpBack1);
            helpBack1text = (TextView) view.findViewById(R.id.helpBack1text);
            countryBtn = view.findViewById(R.id.countryBtn);
            typeBtn = view.findViewById(R.id.typeBtn);
            typeBtnText = (TextView) view.findViewById(R.id.typeBtnText);
            // Initial step indicator: the step 2 hint is hidden and step 1 is tinted with the skin
            // colours.
            helpBack2.setBackground(null);
            helpBack2text.setVisibility(View.GONE);
            helpBack1.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
            helpBack1text.setTextColor(FNskin.defaultTextColor);


            typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
            countrySpinner = (Spinner) view.findViewById(R.id.countrySpinner);


            contactCountryFlag = (ImageView) view.findViewById(R.id.contactCountryFlag);


            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the country prompt: the flag returns to the globe, the type
                    // spinner is emptied, the list gets an empty adapter that still carries the
                    // buy callback, and the screen is put back at step 1.
                    if (position == 0) {
                        contactCountryFlag.setImageResource(R.drawable.globe);
                        ((ArrayAdapter) typeSpinner.getAdapter()).clear();
                        FNNumbersAdapter fnNumbersAdapter = new FNNumbersAdapter(getActivity(), new ArrayList<com.Belvonex.main.model.Number>());
                        numbersList.setAdapter(fnNumbersAdapter);
                        fnNumbersAdapter.setOnBuyListener(new FNNumbersAdapter.CallBack() {
                            @Override
                            public void onClick(com.Belvonex.main.model.Number number, String currency) {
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

                        // Hidden rather than gone, so the list keeps its place in the layout.
                        numbersList.setVisibility(View.INVISIBLE);

                    } else {
                        // Rebuilds the type labels from types with the prompt first, e.g. types
                        // [A, B] gives ["choose type", A, B]; the new adapter shows them in the
                        // type spinner.
                        typesStr = new ArrayList<>();
                        typesStr.add(getString(R.string.choseType));
                        for (int i = 0; i < types.size(); i++) {
                            typesStr.add(types.get(i).type);
                        }
                        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, typesStr);
                        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(typeAdapter);
                        // Spinner position minus one indexes countriesIso, e.g. position 3 takes
                        // countriesIso[2]; the code is lowercased before PhoneUtil.getFlag looks
                        // up the flag.
                        contactCountryFlag.setImageResource(PhoneUtil.getFlag(countriesIso.get(countrySpinner.getSelectedItemPosition() - 1).toLowerCase()));
                        // If a type from the previous country is still selected, the list is
                        // cleared and the type spinner is sent back to the prompt, so stale
                        // numbers are not shown.
                        if (typeSpinner.getSelectedItemPosition() > 0) {
                            numbersList.setAdapter(null);
                            typeSpinner.setSelection(0);
                        }



                        // Moves the highlight from step 1 to step 2 and shows the type spinner in
                        // place of its placeholder text.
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
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Type prompt: an empty adapter with the buy callback clears the list.
                    if (position == 0) {
                        FNNumbersAdapter fnNumbersAdapter = new FNNumbersAdapter(getActivity(), new ArrayList<com.Belvonex.main.model.Number>());
                        numbersList.setAdapter(fnNumbersAdapter);
                        fnNumbersAdapter.setOnBuyListener(new FNNumbersAdapter.CallBack() {
                            @Override
                            public void onClick(com.Belvonex.main.model.Number number, String currency) {
                                sendCreditsDialog(number, currency);
                            }
                        });
                    } else {
                        helpBack2.setBackground(null);
                        helpBack2text.setVisibility(View.INVISIBLE);
                        typeBtn.setBackgroundResource(R.drawable.button_fg_selected);
                        // Only reached for a real type, and the type spinner only has entries
                        // after a real country is chosen, so both positions minus one are valid
                        // indexes in loadNumbers.
                        loadNumbers();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Runs once, on first setup; it fills the lists and adapters that both listeners read.
            loadTypes();

        }
    }

    /**
     * Builds the confirmation dialog for one number, showing its type, phone, price with currency
     * and velocity (in the fee field). "change" only closes it, while "send" closes it and starts
     * the purchase.
     */
    private void sendCreditsDialog(final com.Belvonex.main.model.Number number, String currency) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.buy_number_dialog, null);
        final String phoneNumber = number.getPhone();
        // Price and currency are joined with a space, e.g. price 5 and currency "USD" give "5
        // USD".
        String amount = number.getPrice() + " " + currency;
        String velocity = number.getVelocity();

        ((TextView) dialogView.findViewById(R.id.receive)).setText(number.getNumberType());
        ((TextView) dialogView.findViewById(R.id.title)).setText(String.format(getString(R.string.buyNumberTitle), Const.appName));
        ((TextView) dialogView.findViewById(R.id.number)).setText(phoneNumber);
        ((TextView) dialogView.findViewById(R.id.amount)).setText(amount);
        ((TextView) dialogView.findViewById(R.id.transactionFeeAmount)).setText(velocity);
        // The send button is tinted and coloured with the current skin values so it matches the
        // step indicators.
        dialogView.findViewById(R.id.send).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        ((Button) dialogView.findViewById(R.id.send)).setTextColor(FNskin.defaultTextColor);

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                buyNumber(number.getPhone());
            }
        });
        alertDialog.show();

    }

    /**
     * Sends the purchase request for one phone. processing() runs before the request because both
     * result paths dismiss processingDialog.
     */
    private void buyNumber(final String phone) {
        String url = String.format(Const.BUY_NUMBER, Const.APP_ID, phone, "8");
        processing();
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    // An error flag of false with alreadyOwner equal to 1 still shows the failure
                    // dialog; otherwise the number is saved as the SMS number and the history
                    // fragment is told to reload. In both cases the offer list is reloaded.
                    if (!jsonObject.getBoolean("error")) {
                        if (jsonObject.has("alreadyOwner")
                                && jsonObject.getInt("alreadyOwner") == 1) {
                            unSuccessfulTopUp(phone);
                        } else {
                            successfulTopUp();
                            Const.saveSmsNumber(phone);
                            ((BuyNumberActivity) getActivity()).needUpdateHistory = true;
                        }
                        loadNumbers();
                    } else {
                        unSuccessfulTopUp(phone);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                // A network failure shows the same failure dialog, whose tryAgain repeats the
                // purchase for this phone.
                unSuccessfulTopUp(phone);
            }
        });
    }

    /**
     * Closes the processing dialog and shows the "number bought" dialog, which closes on any tap
     * on its view.
     */
    private void successfulTopUp() {
        // Wrapped so that any exception from dismissing, for example a null processingDialog, does
        // not stop the result dialog from showing.
        try {
            processingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.number_bought, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();


        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // A transparent window background leaves only the layout's own shape visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Creates and shows the waiting dialog and stores it in processingDialog so the result
     * handlers can close it. Each call replaces the stored dialog, so a retry from the failure
     * dialog gets a fresh one.
     */
    private void processing() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.number_processing, null);
        dialogBuilder.setView(dialogView);
        processingDialog = dialogBuilder.create();


        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processingDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancel = true;
                processingDialog.dismiss();
            }
        });
        processingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        processingDialog.show();
    }

    /**
     * Closes the processing dialog and shows the failure dialog. Tapping the view closes it, and
     * tryAgain closes it and calls buyNumber again with the same phone.
     */
    private void unSuccessfulTopUp(final String phone) {
        try {
            processingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_not_send, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        dialogView.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                buyNumber(phone);
            }
        });
        dialogBuilder.setView(dialogView);

        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The window feature is requested before show, since it must be set before the dialog's
        // content is created.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Fetches countries and types for the category stored as the "numbersCategory" setting and
     * fills both spinners. All four lists are recreated first, and the global progress indicator
     * is hidden on success, on parse failure and on network error.
     */
    private void loadTypes() {
        String url = String.format(Const.NUMBERS_TYPES, Const.APP_ID,
                DBController.getInstance().getSettingProperty("8", "numbersCategory"), 8);
        countries = new ArrayList<>();
        countriesIso = new ArrayList<>();
        types = new ArrayList<>();
        typesStr = new ArrayList<>();
        Const.showProgress(getActivity());
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Logger.e("" + jsonObject);
                    // data.countries is an array of ISO codes, e.g. ["de", "fr"], which gives
                    // countries [prompt, name of DE, name of FR] and countriesIso ["de", "fr"];
                    // codes are uppercased only for the name lookup.
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("countries");
                    countries.add(getString(R.string.country));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        countries.add(PhoneUtil.getCountryByIso(jsonArray.getString(i).toUpperCase()));
                        countriesIso.add(jsonArray.getString(i));
                    }
                    typesStr.add(getString(R.string.choseType));
                    jsonArray = jsonObject.getJSONObject("data").getJSONArray("types");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each type object supplies a "type" label and a "serviceId"; the label
                        // goes to both typesStr and types, so the two lists stay aligned.
                        typesStr.add(jsonArray.getJSONObject(i).getString("type"));
                        types.add(new NumberType(jsonArray.getJSONObject(i).getInt("serviceId"), jsonArray.getJSONObject(i).getString("type")));
                    }

                    ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                            countries);
                    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countrySpinner.setAdapter(countryAdapter);
                    ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, typesStr);
                    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(typeAdapter);


                    Const.hideProgress();
                } catch (Exception e) {
                    Const.hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                Const.hideProgress();
            }
        });
    }

    /**
     * Requests the numbers for the selected country code and type label. Both spinners must be
     * past their prompts, or the minus-one indexes become -1.
     */
    private void loadNumbers() {
        String iso = countriesIso.get(countrySpinner.getSelectedItemPosition() - 1);
        String type = types.get(typeSpinner.getSelectedItemPosition() - 1).type;

        String url = String.format(Const.GET_NUMBERS, Const.APP_ID, iso, type, "8");
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    // The error flag is compared as the string "true"; after showing the server
                    // message, parsing still goes on, and a response without data ends in the
                    // catch.
                    if (jsonObject.getString("error").equals("true")) Const.showErrorDialog(getActivity(), jsonObject.getString("message"));
                    Gson gson = new Gson();
                    // data.numbers is read as a string and parsed by Gson into Number objects.
                    // data.currency is handed to the adapter, which passes it back with the chosen
                    // number to sendCreditsDialog.
                    ArrayList<com.Belvonex.main.model.Number> numbers = gson.fromJson(jsonObject.getJSONObject("data").getString("numbers"),
                            new TypeToken<List<com.Belvonex.main.model.Number>>() {
                            }.getType());
                    Logger.e("" + numbers);
                    FNNumbersAdapter fnNumbersAdapter = new FNNumbersAdapter(getActivity(), numbers);

                    fnNumbersAdapter.setCurrency(jsonObject.getJSONObject("data").getString("currency"));

                    numbersList.setAdapter(fnNumbersAdapter);
                    fnNumbersAdapter.setOnBuyListener(new FNNumbersAdapter.CallBack() {
                        @Override
                        public void onClick(com.Belvonex.main.model.Number number, String currency) {
                            sendCreditsDialog(number, currency);
                        }
                    });
                    // The list is shown only after a successful parse; both spinner listeners hide
                    // it again on any change.
                    numbersList.setVisibility(View.VISIBLE);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A server type entry. type is the label shown in the spinner and is also the value sent as
     * the type parameter when loading numbers.
     */
    private class NumberType {
        public NumberType(int serviceId, String type) {
            this.serviceId = serviceId;
            this.type = type;
        }

        public int serviceId;
        public String type;
    }
}
