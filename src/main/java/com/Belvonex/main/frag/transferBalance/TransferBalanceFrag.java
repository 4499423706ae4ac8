/*
 * Lets the user pick a destination phone number and move part of their balance to it in fixed
 * steps. A seek bar sized from Const.balance and a step amount from settings sets the amount. The
 * redeem button opens a confirmation dialog, and its send button posts the transfer request, then
 * shows a processing dialog followed by a success or failure dialog. The destination comes from
 * typed text, from a contact matched on an editor action, or from SelectUserForPayment through
 * onActivityResult with request code 1. A list of allowed country ISO codes is fetched from the
 * server; it picks the flag shown for a number and is used to build HelperFrag.filteredList from
 * the device contacts.
 */
package com.Belvonex.main.frag.transferBalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.SelectUserForPayment;
import com.Belvonex.main.activities.services.BuyNumberActivity;
import com.Belvonex.main.frag.HelperFrag;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.InternationalPayment;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class TransferBalanceFrag extends Fragment {
    private InternationalPayment currentPayment;
    private ImageView confirm;
    private View remove;
    private TextView search;
    private View selectedContactView;
    private View currentContactView;
    private ImageView defaultFlag;
    private String lastPaymentNumber;
    private View numberNotValid;
    private View networksContainer;
    private SeekBar toTransfer;
    private TextView maxValue;
    private CheckBox sendMessage;
    private TextView shareAmount;
    private Button redeem;
    /**
     * Balance moved by one seek bar notch, read from the transferBalance settings; every amount
     * shown or deducted here is a whole multiple of it.
     */
    private float step;
    private  AlertDialog processingDialog;
    /**
     * Number of the latest transfer, set at the start of send.
     */
    private String destination;
    /**
     * Country ISO codes allowed for transfers, as returned by loadCountries; null until that
     * response is parsed.
     */
    public ArrayList<String> countries;
    /**
     * Contact matched for the current destination; when set, its raw phone replaces the typed text
     * at redeem time.
     */
    public ContactItem currentItem;
    private TextView currentBalance;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the field below and returned on later calls, so widget
        // contents and listeners carry over when the fragment's view is recreated.
        if (view == null) {
            view = inflater.inflate(R.layout.transfer_balance_frag, container, false);
        }
        return view;
    }

    View view;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs only once per fragment instance: defaultFlag is assigned here, so a later
        // call with the cached view skips the whole block.
        if (defaultFlag == null) {
            defaultFlag = (ImageView) view.findViewById(R.id.defaultFlag);
            defaultFlag.setImageResource(R.drawable.globe);
            currentContactView = view.findViewById(R.id.currentContactView);
            currentContactView.setVisibility(View.INVISIBLE);
            selectedContactView = view.findViewById(R.id.selectedContactView);
            search = (EditText) view.findViewById(R.id.search);
            confirm = (ImageView) view.findViewById(R.id.confirm);
            remove = view.findViewById(R.id.remove);
            numberNotValid = view.findViewById(R.id.numberNotValid);
            networksContainer = view.findViewById(R.id.networksContainer);
            networksContainer.setVisibility(View.GONE);
            toTransfer = (SeekBar)view.findViewById(R.id.toTransfer);

            maxValue = (TextView) view.findViewById(R.id.maxValue);
            sendMessage = (CheckBox) view.findViewById(R.id.checkBox);

            // The parsed balance sets the seek bar range and is reduced in send after each
            // successful transfer.
            Const.balance = Double.parseDouble(Const.balanceStr);
            step = Float.parseFloat(DBController.getInstance().getSettingProperty("transferBalance", "stepAmount"));
            // seek bar position i stands for a transfer of (i + 1) steps
            count = (int)(Const.balance/step);
            // Position 0 already means one step, so the maximum is one less than the number of
            // whole steps that fit. Example: balance 10.50 and step 2 give 5 whole steps, so count
            // is 4 and positions 0 to 4 mean 2.00 to 10.00.
            count = count -1;
            toTransfer.setMax(count);
            shareAmount = (TextView)view.findViewById(R.id.shareAmount);
            redeem = (Button) view.findViewById(R.id.redeem);
            redeem.setBackgroundResource(R.drawable.round_button);
            redeem.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
            redeem.setTextColor(FNskin.defaultTextColor);
            redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The typed text is the fallback destination. A matched or picked contact's
                    // raw phone overrides it, and an empty result opens no dialog.
                    number = search.getText().toString();
                    if (currentItem != null) {
                        number = currentItem.getRawPhone();
                    }
                    if (!number.equals("")) {
                        confirmDialog();
                    }

                }
            });

            minValue = (TextView)view.findViewById(R.id.minValue);
            sendMessage.setText(getString(R.string.shareMessage) + " " + DBController.getInstance().getSettingProperty("transferBalance","notificationMessage"));
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            String dollar = formatter.format((1)*step);
            // The US currency format puts a dollar sign before the digits; substring(1) strips it
            // so only the number appears next to the ISO currency code.
            minValue.setText(dollar.substring(1));
            // (count+1)*step is the largest whole-step amount not above the balance, 10.00 in the
            // example above. It is also the first value shown as the remaining balance.
            dollar = formatter.format((count+1)*step);
            maxValue.setText(dollar.substring(1));
            shareAmount.setText(minValue.getText().toString());
            currentBalance  = (TextView)view.findViewById(R.id.currentBalance);
            currentBalance.setText(maxValue.getText().toString());
            ((TextView)view.findViewById(R.id.balanceCurrency)).setText(Const.generalSettings.getCurrencyIsoCode());
            ((TextView)view.findViewById(R.id.shareCurrency)).setText(Const.generalSettings.getCurrencyIsoCode());
            toTransfer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean finished) {

                    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                    // Position i shares (i+1) steps and leaves (count-i) steps of the whole-step
                    // maximum. With count 4 and step 2, position 1 shows 4.00 shared and 6.00
                    // remaining.
                    String dollar = formatter.format((i+1)*step);
                    shareAmount.setText(dollar.substring(1));
                    dollar = formatter.format((count-i)*step);
                    currentBalance .setText(dollar.substring(1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Starts halfway. With count 4 the position is 2, so 6.00 is shown as shared and 4.00
            // as remaining. The listener is attached first so this call updates both labels.
            toTransfer.setProgress(count/2);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Request code 1 is the one onActivityResult handles; the picked number
                        // comes back in the phoneNumber extra.
                        startActivityForResult(new Intent(getActivity(), SelectUserForPayment.class), 1);

                        numberNotValid.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every trace of the current destination and shows the globe icon, so
                    // the next redeem tap uses only whatever is typed next.
                    search.setText("");
                    currentItem = null;
                    numberNotValid.setVisibility(View.GONE);
                    currentContactView.setVisibility(View.GONE);
                    selectedContactView.setVisibility(View.VISIBLE);
                    // performClick runs whatever click listener selectedContactView has, as if the
                    // user had tapped it.
                    selectedContactView.performClick();
                    networksContainer.setVisibility(View.GONE);
                    defaultFlag.setImageResource(R.drawable.globe);
                }
            });
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any editor action, whatever its actionId, shows the networks panel and tries
                    // to match the typed number to a device contact. Without a match, the previous
                    // currentItem stays in place.
                    networksContainer.setVisibility(View.VISIBLE);
                    ContactItem contactItem = PhoneUtil.findContactByPhone(search.getText().toString());
                    if (contactItem != null) {
                        currentItem = contactItem;
                        currentContactView.setVisibility(View.VISIBLE);
                        selectedContactView.setVisibility(View.GONE);

                        // The contact photo falls back to the generic icon when the URI is missing
                        // or empty, or when loading it throws.
                        if (currentItem.getImage() != null
                                && !currentItem.getImage().toString().isEmpty()) {
                            try {
                                ((ImageView) getView().findViewById(R.id.localCallImg)).setImageURI(currentItem.getImage());
                            } catch (Exception e) {
                                Logger.e(this, "img error Contacts adapter");
                                ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                            }
                        } else {
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                        }
                        try {
                            if (currentItem.getCountryIso() != null) {
                                getView().findViewById(R.id.contactCountryFlag).setVisibility(View.VISIBLE);
                                ((ImageView) getView().findViewById(R.id.contactCountryFlag)).setImageResource(PhoneUtil.getFlag(currentItem.getCountryIso()));
                            } else {
                                getView().findViewById(R.id.contactCountryFlag).setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logger.e(this, e);
                        }
                        if (currentItem.isMobile()) {
                            ((ImageView) getView().findViewById(R.id.phoneType)).setImageResource(R.drawable.number_type_mobi);
                        } else {
                            ((ImageView) getView().findViewById(R.id.phoneType)).setImageResource(R.drawable.number_type_local);
                        }

                        ((TextView) getView().findViewById(R.id.contactName)).setText(currentItem.getName());
                        ((TextView) getView().findViewById(R.id.message)).setText(currentItem.getPhone());

                    }
                    // Returning false lets the default editor action handling run as well.
                    return false;
                }
            });



            defaultFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(getActivity(), SelectUserForPayment.class), 1);

                }
            });
            // Countries are fetched when either the shared filtered contact list or this
            // instance's country list is missing.
            if (HelperFrag.filteredList == null || countries == null) {
                loadCountries();
            }
        }
    }

    /**
     * Seek bar maximum, one less than the number of whole steps in the balance; recomputed in send
     * after each successful transfer.
     */
    private int count;
    /**
     * Destination captured when redeem is tapped; it is shown in the confirm dialog and passed to
     * send.
     */
    private String number;
    private TextView minValue;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the picked number is expected in the phoneNumber extra and is
                // copied into the search field.
                String result = data.getStringExtra("phoneNumber");

                search.setVisibility(View.VISIBLE);
                search.setText(result);


                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                Phonenumber.PhoneNumber phoneNumber = null;
                try {
                    // A leading plus makes libphonenumber read the number in international form;
                    // Const.currentCountryIso serves as the default region. If parsing fails,
                    // phoneNumber stays null and the globe icon is shown.
                    phoneNumber = phoneNumberUtil.parse(result.startsWith("+") ? result : "+" + result, Const.currentCountryIso);
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                String isoCode = null;
                // libphonenumber returns upper-case region codes, so the code is lowered to suit
                // checkCountryByISO, which lowers only the list entries. Example: a number parsed
                // as GB becomes gb and shows its flag only if the list holds gb in any case.
                if (phoneNumber != null && phoneNumberUtil.getRegionCodeForNumber(phoneNumber) != null) {
                    isoCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber).toLowerCase();
                }
                if (isoCode != null && checkCountryByISO(isoCode)) {
                    defaultFlag.setImageResource(PhoneUtil.getFlag(isoCode));
                } else {
                    defaultFlag.setImageResource(R.drawable.globe);
                }
                // The picked contact is read from a static field of SelectUserForPayment, not from
                // the intent. If that field is null, the contact card keeps its previous contents.
                currentItem = SelectUserForPayment.currentItem;
                if (currentItem != null) {
                    currentContactView.setVisibility(View.VISIBLE);

                    selectedContactView.setVisibility(View.GONE);
                    if (currentItem.getImage() != null
                            && !currentItem.getImage().toString().isEmpty()) {
                        try {
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageURI(currentItem.getImage());
                        } catch (Exception e) {
                            Logger.e(this, "img error Contacts adapter");
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                        }
                    } else {
                        ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                    }
                    try {
                        if (currentItem.getCountryIso() != null) {
                            getView().findViewById(R.id.contactCountryFlag).setVisibility(View.VISIBLE);
                            ((ImageView) getView().findViewById(R.id.contactCountryFlag)).setImageResource(PhoneUtil.getFlag(currentItem.getCountryIso()));
                        } else {
                            getView().findViewById(R.id.contactCountryFlag).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Logger.e(this, e);
                    }
                    if (currentItem.isMobile()) {
                        ((ImageView) getView().findViewById(R.id.phoneType)).setImageResource(R.drawable.number_type_mobi);
                    } else {
                        ((ImageView) getView().findViewById(R.id.phoneType)).setImageResource(R.drawable.number_type_local);
                    }

                    ((TextView) getView().findViewById(R.id.contactName)).setText(currentItem.getName());
                    ((TextView) getView().findViewById(R.id.message)).setText(currentItem.getPhone());
                }


                // Shown for every OK result, whether or not a contact was found.
                networksContainer.setVisibility(View.VISIBLE);


            }
        }
        // Called for every request code so other results still reach the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Shows the destination, the chosen amount and the balance string before anything is sent.
     * Change only closes the dialog; send closes it and then calls send with the number captured
     * at redeem time.
     */
    private void confirmDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.transfer_balance_dialog, null);
        String number = this.number;
        String amount = shareAmount.getText().toString();
        String availableBalance = Const.balanceStr;
        ((TextView)dialogView.findViewById(R.id.number)).setText(number);
        ((TextView)dialogView.findViewById(R.id.amount)).setText(amount + " "+Const.generalSettings.getCurrencyIsoCode());
        ((TextView)dialogView.findViewById(R.id.balance)).setText(availableBalance + " "+Const.generalSettings.getCurrencyIsoCode());

        dialogView.findViewById(R.id.send).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        ((Button)dialogView.findViewById(R.id.send)).setTextColor(FNskin.defaultTextColor);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


        dialogView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The field is read when send is tapped, not the local copy taken when the dialog
                // was built.
                send(TransferBalanceFrag.this.number);
            }
        });
        alertDialog.show();

    }

    private void send(String number) {

        this.destination = number;


        // The request carries the app id, the destination, the amount text without its
        // currency sign, and "1" or "0" for whether to send the share message.
        String transferReq = String.format(Const.SHARE_BALANCE,
                Const.APP_ID,
                number,
                shareAmount.getText(),
                sendMessage.isChecked()?"1":"0");


        // The processing dialog is created before the request so both callbacks can close it
        // through processingDialog.
        processing();
        Logger.d("start loading " + transferReq);
        Interaction.getInstance().sendRequestA(false, transferReq, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {

                try {
                    Logger.d("done " + jsonObject);
                    processingDialog.dismiss();
                    // The server reports failure as the string true in error; any other value is
                    // treated as success.
                    if (jsonObject.getString("error").equals("true")) {
                        unSuccessfulTopUp();

                    }else
                    {
                        successfulTopUp();
                        ((BuyNumberActivity) getActivity()).needUpdateHistory = true;
                        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                        // Deducts the amount at the current seek bar position. Example: balance
                        // 10.50, step 2 and position 2 deduct 6.00 and leave 4.50. count then
                        // becomes 2, both labels show 4.00, and count drops to 1 as the new
                        // maximum.
                        Const.balance = Const.balance- ((toTransfer.getProgress()+1)*step);
                        count =(int) (Const.balance/step);

                        String dollar = formatter.format((count)*step);
                        maxValue.setText(dollar.substring(1));
                        ((TextView)TransferBalanceFrag.this.getView().findViewById(R.id.currentBalance)).setText(maxValue.getText().toString());
            // Decremented only after the labels are written, so count again means the seek bar
            // maximum, as in onViewCreated.
            count = count-1;
                        toTransfer.setMax(count );
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                Logger.e("on error");
                // Dialog work is posted to the UI thread here, whereas onReceived updates views
                // directly.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processingDialog.dismiss();
                        unSuccessfulTopUp();
                    }
                });

            }
        });
    }



    /**
     * Linear scan of the country list. Only the list entries are lowered, so the argument must
     * already be lower case. While countries is still null the loop throws, and the catch makes
     * the method return false; a null argument also gives false.
     */
    public boolean checkCountryByISO(String country) {
        try {
            for (String currentCountryISO : countries) {
                if (currentCountryISO.toLowerCase().equals(country)) {
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a progress indicator, fetches the allowed country codes, then filters the device
     * contacts by those codes on a background thread before hiding the progress.
     */
    private void loadCountries() {
        // The request uses the same app id as the transfer request.
        String url = String.format(Const.LOAD_COUNTRIES, Const.APP_ID);

        Const.showProgress(getActivity());
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {

                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<String>>() {
                    }.getType();

                    // The data array is read as a plain list of strings, one ISO code per entry.
                    countries = gson.fromJson(jsonObject.getJSONArray("data").toString(), listType);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The shared list is replaced by an empty one before it is filled.
                            // Filtering runs off the main thread over PhoneUtil.gContactList, and
                            // only hiding the progress is posted back to the main looper.
                            HelperFrag.filteredList = new ArrayList();
                            for (ContactItem contact : PhoneUtil.gContactList) {
                                if (checkCountryByISO(contact.getCountryIso())) {
                                    HelperFrag.filteredList.add(contact);
                                }
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Const.hideProgress();
                                }
                            });
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    public boolean checkCountry(String number) {
        // Numbers starting with 0 are parsed as national numbers in Const.currentCountryIso. Any
        // other number gets a plus and is read in international form; for example, 447 becomes
        // +447.
        number = number.startsWith("0") ? number : "+" + number;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneNumberUtil.parse(number, Const.currentCountryIso);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        for (String currentCountry : countries) {
            // Unlike checkCountryByISO, this comparison is case-sensitive against the upper-case
            // region code, so a list entry matches only in that form. A failed parse always gives
            // false.
            if (phoneNumber != null && currentCountry.equals(phoneNumberUtil.getRegionCodeForNumber(phoneNumber))) {
                return true;
            }
        }
        return false;
    }
    private void successfulTopUp() {
        // Success notice. Its window background is made transparent, and a tap anywhere on its
        // content closes it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_send, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }
    /**
     * Failure notice. Both the tryAgain button and a tap on the content only close it, without
     * resending.
     */
    private void unSuccessfulTopUp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_not_send, null);

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Builds the waiting dialog and stores it in processingDialog so the request callbacks in send
     * can close it. The user can also close it by tapping its content or tryAgain; the request
     * keeps running either way.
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
                processingDialog.dismiss();
            }
        });

        processingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        processingDialog.show();

    }


}
