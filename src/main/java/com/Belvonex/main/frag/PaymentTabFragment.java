/*
 * Lets the user pick or type a phone number, asks the server which mobile networks and amounts can
 * top it up, and sends the chosen amount. onViewCreated wires the views once. A number typed and
 * confirmed with the done key, a tapped contact or a number returned from SelectUserForPayment
 * each reach loadPayment. loadPayment records the destination, parses the reply into an
 * InternationalPayment and calls initNetworks, which fills the network pager and hands the tickets
 * to initSeeker. The send button then opens either a confirmation dialog, which loads payment
 * methods before it appears, or the web payment screen. Shared fields (destination, networkId,
 * currentTicket, method, cardEnd) carry the selection into the send requests.
 */
package com.Belvonex.main.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.SelectUserForPayment;
import com.Belvonex.main.adapters.FNContactAdapter;
import com.Belvonex.main.custom.CustomMultyPager;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.InternationalPayment;
import com.Belvonex.main.model.ServicesSettings;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends HelperFrag, which supplies search, selectedContactView, defaultFlag, checkCountryByISO
 * and checkCountry; checkTransactionFee and onCountrySelected override hooks declared there.
 */
public class PaymentTabFragment extends HelperFrag {

    /**
     * Number of face images, smile1 to smile5; the seek bar maps tickets onto face indices 0 to 4
     * and uses this count when the ticket list is short.
     */
    private static final int SMILE_COUNT = 5;
    /**
     * Ticket (amount and denomination) chosen on the seek bar, set by initSeeker and
     * onProgressChanged; the confirmation dialog and the card, balance and repeat-payment sends
     * read it, so it stays null until a network has been shown.
     */
    protected InternationalPayment.Network.Ticket currentTicket;
    /**
     * Id of the network on the current pager page; updated on each page change and sent with each
     * payment request.
     */
    protected String networkId;
    /**
     * Inflated on the first onCreateView only and reused afterwards, so the fragment keeps its
     * state when its view is recreated.
     */
    protected View view;
    protected View networksContainer;
    /**
     * -1 until initNetworks sets it to the server's selected network; the scroll buttons and the
     * page listener then keep it in step with the pager.
     */
    protected int currentPage = -1;
    /**
     * Replaced on each initNetworks call; the right scroll button reads its page count.
     */
    FragmentPagerAdapter adapter;
    private Button sendCredits;
    /**
     * True until the first page change or scroll tap; on that first tap the scroll buttons jump
     * the pager to the neighbour and back without animation before the animated move.
     */
    private boolean isFirst = true;
    private boolean loading = false;
    /**
     * Number of the last lookup that succeeded; pressing done again with the same text reshows the
     * networks without a new request.
     */
    private String lastPaymentNumber = null;
    /**
     * Labels for the payment method spinner, rebuilt by loadCreditCards; sendCredits treats an
     * empty list as paying from balance.
     */
    private ArrayList<String> cardsList = new ArrayList<>();
    /**
     * Guards the one-time wiring in onViewCreated, which can run again for the same retained view.
     */
    public boolean isInited = false;
    private Spinner cardSpinner;
    /**
     * destination is the number last passed to loadPayment; method is the type of the selected
     * spinner entry (card, newCard or balance) and cardEnd its label; all three go into the send
     * requests.
     */
    private String destination, method, cardEnd;
    /**
     * Settings for service "4"; their flags choose between the native dialog and the web screens.
     */
    private ServicesSettings payment;
    /**
     * Appended to the app id in the card lookup and to the end of each native send URL.
     */
    private String rohin = "";
    private TextView currency;
    private TextView amountView;
    private TextView min;
    private TextView max;
    private SeekBar seekBar;
    private ListView list;
    private FNContactAdapter tmpContactsAdapter;
    private View currentContactView;
    public ContactItem currentItem;
    private View remove;
    private View listContainer;
    private ImageView smileImg;
    private ImageView confirm;
    private CustomMultyPager pager;
    /**
     * Set by the text watcher: true while the typed number maps to no supported country.
     */
    private boolean countryNotAvailable = true;
    private View networkLoading;
    private View numberNotValid;
    /**
     * Parsed lookup reply; supplies the currencies, transaction fee and network list to the dialog
     * and the seek bar.
     */
    private InternationalPayment currentPayment;

    /**
     * Taken from the reply's domesticTopup flag when present; a successful send then shows the PIN
     * dialog instead of the plain confirmation.
     */
    private boolean isDomestic = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call; later calls return the same view, which keeps its
        // listeners.
        if (view == null) {
            view = inflater.inflate(R.layout.payment_tab_frag, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment with the tab activity on every view creation so the activity can
        // reach it.
        FNTabActivity.getInstance().paymentTab = this;

        // Everything in this block runs once per fragment instance; the listeners keep references
        // to the views found here.
        if (!isInited) {
            isInited = true;
            list = (ListView) view.findViewById(R.id.list);

            selectedContactView = view.findViewById(R.id.selectedContactView);
            listContainer = view.findViewById(R.id.listContainer);
            search = (EditText) view.findViewById(R.id.search);
            currentContactView = view.findViewById(R.id.currentContactView);
            // The contact card starts hidden and the number input area visible.
            currentContactView.setVisibility(View.INVISIBLE);
            selectedContactView.setVisibility(View.VISIBLE);
            remove = view.findViewById(R.id.remove);
            networkLoading = view.findViewById(R.id.networkLoading);
            numberNotValid = view.findViewById(R.id.numberNotValid);
            sendCredits = (Button) view.findViewById(R.id.sendCredits);
            networksContainer = view.findViewById(R.id.networksContainer);
            networksContainer.setVisibility(View.GONE);
            smileImg = (ImageView) view.findViewById(R.id.smileImg);
            currency = (TextView) view.findViewById(R.id.currency);
            amountView = (TextView) view.findViewById(R.id.amount);
            min = (TextView) view.findViewById(R.id.min);
            max = (TextView) view.findViewById(R.id.max);
            seekBar = (SeekBar) view.findViewById(R.id.seekBar);
            confirm = (ImageView) view.findViewById(R.id.confirm);

            // The done key starts a lookup for the typed text.
            search.setImeOptions(EditorInfo.IME_ACTION_DONE);
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Same text as the last successful lookup: the networks already loaded are
                    // shown again instead of requesting them.
                    if (lastPaymentNumber != null && lastPaymentNumber.equals(search.getText().toString())) {
                        networksContainer.setVisibility(View.VISIBLE);
                    } else {
                        if (countryNotAvailable) {
                        }
                        loadPayment(search.getText().toString());
                    }
                    // Returning false leaves the editor's default handling of the action in place.
                    return false;
                }
            });
            // The globe stands for no recognised country; tapping the flag opens the contact
            // picker, whose result comes back in onActivityResult with request code 1.
            defaultFlag.setImageResource(R.drawable.globe);
            defaultFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(getActivity(), SelectUserForPayment.class), 1);
                }
            });
            // Service "4" settings, read when send is pressed to choose the native or web flow.
            payment = new ServicesSettings("4");
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same picker as the flag; request code 1 is the only code
                        // onActivityResult handles.
                        startActivityForResult(new Intent(getActivity(), SelectUserForPayment.class), 1);
                        numberNotValid.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the number and hides the lookup state; performClick then shows the
                    // input again and asks for the keyboard through the listener set below.
                    search.setText("");
                    networkLoading.setVisibility(View.GONE);
                    numberNotValid.setVisibility(View.GONE);
                    currentContactView.setVisibility(View.GONE);
                    selectedContactView.setVisibility(View.VISIBLE);
                    selectedContactView.performClick();

                    networksContainer.setVisibility(View.GONE);
                }
            });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Picking a contact swaps the list for a contact card, hides the keyboard and
                    // starts a lookup on the contact's raw number.
                    selectedContactView.setVisibility(View.GONE);
                    currentContactView.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    ContactItem item = tmpContactsAdapter.getItem(position);
                    currentItem = item;
                    // No image URI gives the default avatar; a URI that fails to load falls back
                    // to the same avatar.
                    if (item.getImage() == null || item.getImage().toString().isEmpty()) {
                        ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                    } else {
                        try {
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageURI(item.getImage());
                        } catch (Exception e) {
                            Logger.e(this, "img error Contacts adapter");
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                        }
                    }
                    try {
                        // The flag shows only when the contact has a country code; an error from
                        // PhoneUtil.getFlag is logged and leaves the flag as it was.
                        if (item.getCountryIso() != null) {
                            getView().findViewById(R.id.contactCountryFlag).setVisibility(View.VISIBLE);
                            ((ImageView) getView().findViewById(R.id.contactCountryFlag)).setImageResource(PhoneUtil.getFlag(item.getCountryIso()));
                        } else {
                            getView().findViewById(R.id.contactCountryFlag).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Logger.e(this, e);
                    }

                    if (item.isMobile()) {
                        ((ImageView) getView().findViewById(R.id.phoneType)).setImageResource(R.drawable.number_type_mobi);
                    } else {
                        ((ImageView) getView().findViewById(R.id.phoneType)).setImageResource(R.drawable.number_type_local);
                    }
                    ((TextView) getView().findViewById(R.id.contactName)).setText(item.getName());
                    ((TextView) getView().findViewById(R.id.message)).setText(item.getPhone());
                    // The raw number is looked up, while the formatted phone is what the card
                    // shows.
                    loadPayment(item.getRawPhone());
                }
            });
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // Runs on every edit: the text is parsed as an international number, with a +
                    // added when missing and the current country as default region, and the flag
                    // and invalid-number hint follow the result.
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber numberProto = null;
                    try {
                        numberProto = phoneUtil.parse(cs.toString().startsWith("+") ? cs.toString() : ("+" + cs.toString()), Const.currentCountryIso);
                    } catch (NumberParseException e) {
                        // A parse failure leaves numberProto null, which the else branch below
                        // treats as no country.
                        System.err.println("NumberParseException was thrown: " + e.toString());
                    }
                    String iso = null;
                    if (numberProto != null && phoneUtil.getRegionCodeForNumber(numberProto) != null) {
                        iso = phoneUtil.getRegionCodeForNumber(numberProto).toLowerCase();
                    }
                    // A region counts only if checkCountryByISO accepts it; otherwise the globe
                    // and the invalid hint show and countryNotAvailable is set.
                    if (iso != null && checkCountryByISO(iso)) {
                        defaultFlag.setImageResource(PhoneUtil.getFlag(iso));
                        countryNotAvailable = false;
                        numberNotValid.setVisibility(View.GONE);
                    } else {
                        defaultFlag.setImageResource(R.drawable.globe);
                        countryNotAvailable = true;
                        numberNotValid.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });

            // Tapping the picker area shows the input and asks for the soft keyboard.
            selectedContactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search.setVisibility(View.VISIBLE);
                    numberNotValid.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            pager = (CustomMultyPager) view.findViewById(R.id.pager);
            view.findViewById(R.id.scrollLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves one page left from currentPage rather than from the pager's own
                    // position; the animated move is posted with a 1 ms delay so it runs after the
                    // jumps below.
                    final int pos = currentPage;
                    if (pager.getCurrentItem() > 0) {
                        // On the first tap only, the pager jumps to the neighbour and back without
                        // animation before the animated move is posted.
                        if (isFirst) {
                            pager.setCurrentItem(pos - 1, false);
                            pager.setCurrentItem(pos, false);
                        }
                        isFirst = false;
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pager.setCurrentItem(pos - 1);
                                // currentPage takes whatever page the pager settled on.
                                currentPage = pager.getCurrentItem();
                            }
                        }, 1);
                    }

                }
            });
            view.findViewById(R.id.scrollRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final int pos = currentPage;
                    // ViewPager clamps an index past the last page, and onPageSelected also clamps
                    // currentPage to the last network.
                    if (pager.getCurrentItem() < adapter.getCount()) {
                        if (isFirst) {
                            pager.setCurrentItem(pos + 1, false);
                            pager.setCurrentItem(pos, false);
                        }

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pager.setCurrentItem(pos + 1);
                                currentPage = pager.getCurrentItem();
                            }
                        }, 1);
                        isFirst = false;
                    }

                }
            });
            sendCredits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The setting "1" selects the native confirmation dialog; any other value
                    // opens the web payment page.
                    if (payment.getNativeScreen().equals("1")) {
                        sendCreditsDialog();
                    } else {
                        senCreditsWeb();
                    }

                }
            });
        }

    }

    /**
     * Builds the confirmation dialog but does not show it: it starts the progress indicator, and
     * loadCreditCards shows the dialog once the payment methods arrive.
     */
    private void sendCreditsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.international_topup_dialog, null);
        String number = search.getText().toString();
        // When a contact card is shown, the dialog shows the contact's formatted phone instead of
        // the typed text.
        if (currentContactView.getVisibility() == View.VISIBLE) {
            number = currentItem.getPhone();
        }

        ((TextView) dialogView.findViewById(R.id.number)).setText(number);
        ((TextView) dialogView.findViewById(R.id.receive)).setText(currentTicket.getAmount() + " " + currentPayment.getDestinationCurrency());
        ((TextView) dialogView.findViewById(R.id.amount)).setText(currentTicket.getDenomination() + " " + currentPayment.getDenominationCurrency());
        dialogView.findViewById(R.id.send).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);

        // The fee is computed on the ticket's denomination, the amount charged, not on the amount
        // received.
        checkTransactionFee(dialogView, currentPayment, currentTicket.getDenomination());
        ((Button) dialogView.findViewById(R.id.send)).setTextColor(FNskin.defaultTextColor);
        // Kept in a field so the cards response can fill it after the request returns.
        cardSpinner = (Spinner) dialogView.findViewById(R.id.paymentMethod);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Send closes the dialog and routes by the selected method in sendCredits.
        dialogView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                sendCredits();
            }
        });
        Const.showProgress(getActivity());
        loadCreditCards(alertDialog);

    }

    @Override
    protected void checkTransactionFee(View dialogView, InternationalPayment currentPayment, String amount) {
        View transactionFee = dialogView.findViewById(R.id.transactionFee);
        if (currentPayment.getTransactionFee() == null || currentPayment.getTransactionFee().isEmpty()) {
            transactionFee.setVisibility(View.GONE);

        } else {
            TextView transactionFeeAmount = (TextView) dialogView.findViewById(R.id.transactionFeeAmount);
            if (currentPayment.getTransactionFee().contains("%")) {
                // Drops the last character, the %, before parsing the rate.
                float fee = Float.parseFloat(currentPayment.getTransactionFee().substring(0, currentPayment.getTransactionFee().length() - 1));
                if (fee == 0) {
                    transactionFee.setVisibility(View.GONE);
                }
                float result = Float.parseFloat(amount) * fee / 100;
                // Two decimals in the device locale, so the decimal separator follows the device
                // settings.
                transactionFeeAmount.setText(String.format(Locale.getDefault(), "%.2f", result) + " " + currentPayment.getDenominationCurrency());
            } else {
                if (Float.parseFloat(currentPayment.getTransactionFee()) == 0) {
                    transactionFee.setVisibility(View.GONE);
                }
                transactionFeeAmount.setText(currentPayment.getTransactionFee() + " " + currentPayment.getDenominationCurrency());
            }
        }
    }

    /**
     * Fetches the user's payment methods, fills cardSpinner with one label per recognised entry,
     * then shows the dialog. card entries show their cardEnding, newCard and balance show
     * localized labels, and entries of any other type add no label.
     */
    private void loadCreditCards(final AlertDialog dialog) {
        // The cards request is built from the app id joined with rohin, which starts empty.
        String url = String.format(Const.LOAD_CARDS, Const.APP_ID + rohin);
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(final JSONObject jsonObject) {
                try {
                    // Hides the progress indicator started by sendCreditsDialog.
                    Const.hideProgress();
                    // A fresh list on each response, so labels from an earlier dialog do not pile
                    // up.
                    cardsList = new ArrayList<>();
                    for (int i = 0; i < jsonObject.getJSONObject("data").getJSONArray("cards").length(); i++) {
                        String type = jsonObject.getJSONObject("data").getJSONArray("cards").getJSONObject(i).getString("type");
                        String value = jsonObject.getJSONObject("data").getJSONArray("cards").getJSONObject(i).getString("cardEnding");
                        if (type.equals("card")) {
                            cardsList.add(value);
                        }
                        if (type.equals("newCard")) {
                            cardsList.add(getString(R.string.creditCard));
                        }
                        if (type.equals("balance")) {
                            cardsList.add(getString(R.string.balance));
                        }
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, cardsList);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cardSpinner.setAdapter(dataAdapter);

                    // Selecting a row stores its label as cardEnd and reads the type at the same
                    // index of the raw cards array into method.
                    cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            cardEnd = cardsList.get(position);
                            try {
                                method = jsonObject.getJSONObject("data").getJSONArray("cards").getJSONObject(position).getString("type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // The dialog is shown only after the options arrive; if the request fails
                    // the failure dialog shows instead.
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                // false: the failure dialog's try-again button only closes it.
                unSuccessfulTopUp(false);
            }
        });
    }

    /**
     * Routes the send. An empty list or method balance pays from balance; method newCard opens the
     * web page without a card; otherwise a saved card is charged natively or on the web, as the
     * repeat-payment setting decides.
     */
    private void sendCredits() {
        if (cardsList == null || cardsList.size() == 0 || method.equals("balance")) {
            sendCreditByBalance();
        } else if (cardsList == null || cardsList.size() == 0 || method.equals("newCard")) {

            sendCreditNoCards();
        } else {
            if (payment.getRepeatPaymentNativeScreen().equals("1")) {
                sendCreditsNative();
            } else {
                repeatPaymentWeb();
            }
        }
    }

    private void sendCreditsNative() {
        // SEND_CREDIT is formatted with app id, card label, destination, ticket amount and network
        // id, and rohin is appended.
        String url = String.format(Const.SEND_CREDIT, Const.APP_ID, cardEnd, destination, currentTicket.getAmount(), networkId) + rohin;
        Const.showProgress(getActivity());

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                Const.hideProgress();
                try {
                    // error "false" means success; any other value shows the failure dialog with
                    // retry.
                    if (jsonObject.getString("error").equals("false")) {
                        // Domestic replies carry a pin and instructions for the PIN dialog; a
                        // missing key throws and the catch only prints it.
                        if (isDomestic) {
                            final String pin = jsonObject.getJSONObject("data").getString("pin");
                            final String info = jsonObject.getJSONObject("data").getString("instruction");
                            successfulTopUpPin(pin, info);
                        } else {
                            successfulTopUp();
                        }
                    } else {
                        unSuccessfulTopUp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                // A network failure also shows the failure dialog with retry.
                unSuccessfulTopUp();
            }
        });
    }

    /**
     * Shows the sent confirmation on a transparent window background; a tap anywhere on it closes
     * it.
     */
    private void successfulTopUp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_send, null);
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
     * Shows the PIN from a domestic top-up in the skin colour with its instructions. Tapping the
     * PIN copies it to the clipboard, and share sends it as plain text through ACTION_SEND.
     */
    private void successfulTopUpPin(final String pin, String info) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_send_pin, null);
        ((TextView) dialogView.findViewById(R.id.pinNumber)).setText(pin);
        ((TextView) dialogView.findViewById(R.id.pinNumber)).setTextColor(FNskin.defaultBGColor);

        dialogView.findViewById(R.id.pinNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("pin", pin);
                clipboard.setPrimaryClip(clip);
            }
        });
        ((TextView) dialogView.findViewById(R.id.desc)).setText(info);

        dialogView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pin);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        // Children with their own click listeners take their own taps, so only taps elsewhere
        // close the dialog.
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
     * Opens the web payment screen on the service's main web link; the URL reaches
     * FNPaymentActivity through its static field, which is set before the start.
     */
    public void senCreditsWeb() {
        Intent startWeb = new Intent(getActivity(), FNPaymentActivity.class);
        FNPaymentActivity.url = payment.getWebLink();
        getActivity().startActivity(startWeb);
    }

    /**
     * Opens the repeat-payment page with amount, networkId, phone, cardEnding and currencyName
     * appended as they stand, without URL encoding; amount 10 and network 7 give
     * ?amount=10&networkId=7&phone=... on the link.
     */
    public void repeatPaymentWeb() {
        Intent startWeb = new Intent(getActivity(), FNPaymentActivity.class);

        final StringBuffer url = new StringBuffer(payment.getRepeatPaymentWebLink());
        url.append("?amount=" + currentTicket.getAmount())
                .append("&networkId=" + networkId)
                .append("&phone=" + destination)
                .append("&cardEnding=" + cardEnd)
                .append("&currencyName=" + currentPayment.getDestinationCurrency());

        FNPaymentActivity.url = url.toString();
        getActivity().startActivity(startWeb);
    }

    /**
     * Same page as repeatPaymentWeb but without cardEnding, for paying with a new card.
     */
    public void sendCreditNoCards() {
        Intent startWeb = new Intent(getActivity(), FNPaymentActivity.class);
        final StringBuffer url = new StringBuffer(payment.getRepeatPaymentWebLink());
        url.append("?amount=" + currentTicket.getAmount()).append("&networkId=" + networkId)
                .append("&phone=" + destination)
                .append("&currencyName=" + currentPayment.getDestinationCurrency());
        FNPaymentActivity.url = url.toString();
        getActivity().startActivity(startWeb);
    }

    public void sendCreditByBalance() {
        // Like the card request, but SEND_CREDIT_BALANCE takes the method type where the card
        // label would go.
        final String url = String.format(Const.SEND_CREDIT_BALANCE, Const.APP_ID, method, destination, currentTicket.getAmount(), networkId) + rohin;
        Const.showProgress(getActivity());
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                Const.hideProgress();
                try {
                    // Success handling matches sendCreditsNative; a server error shows the failure
                    // dialog without retry.
                    if (jsonObject.getString("error").equals("false")) {
                        if (isDomestic) {
                            final String pin = jsonObject.getJSONObject("data").getString("pin");
                            final String info = jsonObject.getJSONObject("data").getString("instruction");
                            successfulTopUpPin(pin, info);
                        } else {
                            successfulTopUp();
                        }
                    } else {
                        unSuccessfulTopUp(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // Posts to the UI thread before touching the progress, the dialog and the views.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Const.hideProgress();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        unSuccessfulTopUp(false);
                        // Also resets the number and networks as if remove were tapped.
                        remove.performClick();
                        Logger.e("Connection ERROR ");
                    }
                });
            }
        });
    }


    /**
     * Failure with retry: the try-again button reopens the repeat-payment web page.
     */
    private void unSuccessfulTopUp() {
        unSuccessfulTopUp(true);
    }


    /**
     * Shows the not-sent dialog. With tryAain true the tryAgain button also calls
     * repeatPaymentWeb; otherwise it only closes the dialog. A tap elsewhere closes it too.
     */
    private void unSuccessfulTopUp(final boolean tryAain) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_not_send, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (tryAain) {
                    repeatPaymentWeb();
                }
            }
        });
        dialogBuilder.setView(dialogView);
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The no-title feature must be requested before the content is set, which happens in
        // setContentView below.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        alertDialog.setContentView(dialogView);
        alertDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the skin colours on each resume, so colour changes made elsewhere show on
        // return.
        sendCredits.setBackgroundResource(R.drawable.round_button);
        sendCredits.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        sendCredits.setTextColor(FNskin.defaultTextColor);
    }

    /**
     * Looks the number up with CHECK_FOR_INTER. First it records the number as destination, hides
     * the networks and invalid hint and shows the loader. A reply hides the keyboard and loader:
     * error "true" shows the invalid hint, otherwise the data becomes currentPayment and the
     * networks are built. A network failure only hides the loader.
     */
    private void loadPayment(String number) {
        destination = number;
        networksContainer.setVisibility(View.GONE);
        String url = String.format(Const.CHECK_FOR_INTER, Const.APP_ID, number);
        numberNotValid.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        Logger.d("start loading " + url);
        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Logger.d("done " + jsonObject);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    // isDomestic changes only when domesticTopup is present, so the value from an
                    // earlier lookup stays otherwise.
                    if (jsonObject.getJSONObject("data").has("domesticTopup")) {
                        isDomestic = jsonObject.getJSONObject("data").getBoolean("domesticTopup");
                    }
                    // A domestic reply also asks the user, in a message, to choose the network.
                    if (isDomestic) {
                        Const.showMsgDialog(getActivity(), "Could not auto locate!", "Please choose the correct network");
                    }
                    networkLoading.setVisibility(View.GONE);
                    Logger.d(jsonObject.toString());
                    Gson gson = new Gson();
                    if (jsonObject.getString("error").equals("true")) {
                        numberNotValid.setVisibility(View.VISIBLE);
                    } else {
                        // Remembered so pressing done again with the same text skips the lookup.
                        lastPaymentNumber = number;
                        if (!checkCountry(number)) {

                        }
                        // Gson maps the data object onto InternationalPayment.
                        final InternationalPayment internationalPayment = gson.fromJson(jsonObject.getJSONObject("data").toString(), InternationalPayment.class);
                        Logger.d("" + internationalPayment);
                        currentPayment = internationalPayment;
                        initNetworks(currentPayment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                Logger.e("on error");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkLoading.setVisibility(View.GONE);
                    }
                });

            }
        });

    }

    /**
     * Shows the network pager with one PageFragment per network and opens it on the server's
     * selected network, whose tickets go to the seek bar. Each page change updates currentPage,
     * networkId and the seek bar, and scales the page views: the selected one to full size, the
     * others to 0.7.
     */
    private void initNetworks(final InternationalPayment internationalPayment) {
        networksContainer.setVisibility(View.VISIBLE);
        // PageFragment reads the networks from this static field, so it must be set before the
        // adapter creates pages.
        PageFragment.networks = internationalPayment.getNetworks();
        // A new adapter for each lookup; getItem builds a page from its index alone.
        adapter = new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return internationalPayment.getNetworks().size();
            }

            @Override
            public Fragment getItem(int position) {
                return PageFragment.create(position);
            }
        };
        pager.setAdapter(adapter);
        currentPage = internationalPayment.getSelectedNetworkNum();
        pager.setCurrentItem(currentPage, false);
        // getSelectedNetworkNum must be a valid index, as it picks both the page and the tickets.
        initSeeker(internationalPayment.getNetworks().get(currentPage));
        networkId = internationalPayment.getNetworks().get(currentPage).getId();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                isFirst = false;
                // Change the current page
                currentPage = position;
                // Clamps to the last network so get(currentPage) below stays in range.
                if (currentPage >= internationalPayment.getNetworks().size()) {
                    currentPage = internationalPayment.getNetworks().size() - 1;
                }
                // Enlarge the selected page and shrink the others
                for (int i = 0; i < PageFragment.views.values().size(); i++) {
                    // PageFragment.views is keyed by page index; indices with no view yet are
                    // skipped when shrinking.
                    if (i == position) {
                        PageFragment.views.get(i).setScaleX(1f);
                        PageFragment.views.get(i).setScaleY(1f);
                    } else {
                        if (PageFragment.views.get(i) != null) {
                            PageFragment.views.get(i).setScaleX(0.7f);
                            PageFragment.views.get(i).setScaleY(0.7f);
                        }

                    }
                }
                initSeeker(internationalPayment.getNetworks().get(currentPage));
                networkId = internationalPayment.getNetworks().get(currentPage).getId();


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The first page is enlarged after 200 ms, giving the pager time to create its page views;
        // a view not created yet is left as it is.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PageFragment.views.get(currentPage) != null) {
                    PageFragment.views.get(currentPage).setScaleX(1f);
                    PageFragment.views.get(currentPage).setScaleY(1f);
                }
            }
        }, 200);
    }

    /**
     * Binds a network's tickets to the seek bar: progress is a ticket index from 0 to size - 1.
     * min and max show the first and last amounts in the destination currency, and each move
     * updates the amount, currentTicket and the face. The list needs at least one ticket, since
     * get(0) throws IndexOutOfBoundsException on an empty one.
     */
    private void initSeeker(InternationalPayment.Network network) {
        seekBar.setMax(network.getTickets().size() - 1);
        String minString = currentPayment.getDestinationCurrency() + " " + network.getTickets().get(0).getAmount();
        String maxString = currentPayment.getDestinationCurrency() + " " + network.getTickets().get(network.getTickets().size() - 1).getAmount();
        currency.setText(currentPayment.getDestinationCurrency());
        listContainer.setVisibility(View.GONE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {
                amountView.setText(network.getTickets().get(progress).getAmount());
                currentTicket = network.getTickets().get(progress);
                // Maps the ticket index to a face 0 to 4. One ticket gives 4, and two give 0 then
                // 4. With more tickets, index * 4 / size is rounded: 6 tickets at progress 3 give
                // round(3 * 0.667) = 2, and the last index always gives 4.
                int smileNum = 0;
                if (network.getTickets().size() == 1) {
                    smileNum = 4;
                }
                if (network.getTickets().size() == 2) {
                    if (progress == 0) {
                        smileNum = 0;
                    } else {
                        smileNum = 4;
                    }
                }
                if (network.getTickets().size() > 2) {
                    smileNum = Math.round(progress * (4f / network.getTickets().size()));
                    if (progress == seekbar.getMax()) {
                        smileNum = 4;
                    }
                    // With 3 or 4 tickets this gives the same 4 as the max test above, since max
                    // is size - 1.
                    if (network.getTickets().size() < SMILE_COUNT && progress == network.getTickets().size() - 1) {
                        smileNum = 4;
                    }
                }

                Resources res = getResources();
                // Looks the face up by name, smile1 to smile5, in the app's package.
                int resourceId = res.getIdentifier("smile" + (smileNum + 1), "drawable", getActivity().getPackageName());
                smileImg.setImageResource(resourceId);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        min.setText(minString);
        max.setText(maxString);

        // A selected ticket of 0 or out of range falls back to the first ticket and the first face
        // without moving the bar.
        if (network.getSelectedTicketNum() == 0 ||
                network.getSelectedTicketNum() >= network.getTickets().size()) {
            amountView.setText(network.getTickets().get(0).getAmount());
            currentTicket = network.getTickets().get(0);
            Resources res = getResources();
            int resourceId = res.getIdentifier("smile" + (1), "drawable", getActivity().getPackageName());
            smileImg.setImageResource(resourceId);
        } else {
            amountView.setText(network.getTickets().get(network.getSelectedTicketNum()).getAmount());
            currentTicket = network.getTickets().get(network.getSelectedTicketNum());
            // Setting progress fires onProgressChanged when the bar moves, which sets the face for
            // the preselected ticket.
            seekBar.setProgress(network.getSelectedTicketNum());
        }
    }

    @Override
    protected void onCountrySelected() {
        if (listContainer.getVisibility() == View.GONE) {
            selectedContactView.performClick();
        }
        if (tmpContactsAdapter != null) {
            try {
                tmpContactsAdapter.toFilter = search.getText().toString();
                tmpContactsAdapter.getFilter().filter(search.getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the contact picker; its phoneNumber extra goes into the input and is
        // looked up at once.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String number = data.getStringExtra("phoneNumber");
                search.setVisibility(View.VISIBLE);
                // setText runs the text watcher at once; loadPayment then hides its invalid hint
                // while the lookup runs.
                search.setText(number);
                loadPayment(number);

                // Repeats the watcher's region parse to set the flag, leaving countryNotAvailable
                // as the watcher set it.
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber numberProto = null;
                try {
                    numberProto = phoneUtil.parse(number.startsWith("+") ? number : ("+" + number), Const.currentCountryIso);
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }
                String iso = null;
                if (numberProto != null && phoneUtil.getRegionCodeForNumber(numberProto) != null) {
                    iso = phoneUtil.getRegionCodeForNumber(numberProto).toLowerCase();
                }
                if (iso != null && checkCountryByISO(iso)) {
                    defaultFlag.setImageResource(PhoneUtil.getFlag(iso));
                } else {
                    defaultFlag.setImageResource(R.drawable.globe);
                }
                // When currentItem holds a contact, its card is drawn again with the same avatar
                // and flag fallbacks as the list click.
                if (currentItem != null) {
                    currentContactView.setVisibility(View.VISIBLE);
                    selectedContactView.setVisibility(View.GONE);
                    if (currentItem.getImage() == null || currentItem.getImage().toString().isEmpty()) {
                        ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                    } else {
                        try {
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageURI(currentItem.getImage());
                        } catch (Exception e) {
                            Logger.e(this, "img error Contacts adapter");
                            ((ImageView) getView().findViewById(R.id.localCallImg)).setImageResource(R.drawable.user_contact);
                        }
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
            }
        }
        // super runs after the handling above, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
