/*
 * Lets a user pick a country, browse the card networks offered there, choose an amount on a seek
 * bar and buy a card whose PIN is then shown. onViewCreated wires the views once and calls
 * loadCountries to fill the spinner. Picking a country calls loadCards, which parses the server
 * data with Gson and passes it to initCards to build the network pager and to initSeeker for the
 * chosen network's amounts. The fields currentPayment, currentPage and currentTicket are shared by
 * all of these and are read later by the confirmation dialog and the purchase request, so a
 * country must have loaded first. The network list and page views are also shared through static
 * fields on PageFragment.
 */
package com.Belvonex.main.frag.giftGard;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.custom.CustomMultyPager;
import com.Belvonex.main.frag.PageFragment;
import com.Belvonex.main.model.InternationalPayment;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the whole purchase flow. Views are looked up once and kept in fields, and the flow moves
 * from the get-card button to amount selection, then the confirmation dialog, then the result
 * dialog.
 */
public class BuyCardFrag extends Fragment {

    private Spinner countrySpinner;
    /**
     * Country codes exactly as the server returns them; entry i belongs to spinner position i + 1,
     * because position 0 is the placeholder.
     */
    private ArrayList<String> countries;
    /**
     * Spinner labels: "Country" at index 0, then one display name per code in countries, so it is
     * always one longer once loaded.
     */
    private ArrayList<String> countriesNames;
    private ImageView contactCountryFlag;
    private View helpBack1;
    View countryBtn;
    private TextView helpBack1text;
    private CustomMultyPager pager;
    /**
     * Index of the shown pager page, and so of the network in currentPayment; buyCard and
     * buyCardDialog read the network from it.
     */
    private int currentPage;
    private FragmentPagerAdapter adapter;
    /**
     * Set by loadCards before initCards runs, because initSeeker reads the currencies from this
     * field rather than from its argument.
     */
    private InternationalPayment currentPayment;
    private TextView min;
    private TextView max;
    private TextView amountView;
    private SeekBar seekBar;
    /**
     * Number of face images; smileNum runs from 0 to SMILE_COUNT - 1, and the drawable names
     * "smile1" to "smile5" are derived from it.
     */
    private int SMILE_COUNT = 5;
    private ImageView smileImg;
    private TextView currency;
    private boolean isFirst;
    private View getCard;
    private ProgressBar progressBar;
    private View networksContainer;

    /**
     * Kept equal to the id of the network on the current page; it is refreshed in initCards and on
     * each page change.
     */
    private String networkId;
    /**
     * Ticket the seek bar currently points at; set in initSeeker and on every progress change, and
     * read when confirming and buying.
     */
    private InternationalPayment.Network.Ticket currentTicket;

    /**
     * Cached root view, so the fragment returns the same view tree, with its state, each time its
     * view is recreated.
     */
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only on the first call; later calls hand back the cached tree, which keeps the
        // spinner selection and pager contents.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_buy_card, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // countrySpinner is null only on the first pass, so the listeners are attached and the
        // countries requested just once, matching the cached view.
        if (countrySpinner == null) {
            countrySpinner = (Spinner) view.findViewById(R.id.countrySpinner);
            contactCountryFlag = (ImageView) view.findViewById(R.id.contactCountryFlag);
            networksContainer = view.findViewById(R.id.networksContainer);
            pager = (CustomMultyPager) view.findViewById(R.id.pager);

            // The network pager stays hidden until initCards has data to show.
            networksContainer.setVisibility(View.GONE);
            helpBack1 = view.findViewById(R.id.helpBack1);
            helpBack1text = (TextView) view.findViewById(R.id.helpBack1text);
            helpBack1.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
            countryBtn = view.findViewById(R.id.countryBtn);

            // Cancel returns the screen to its starting state: the get-card button shows again,
            // the networks and amounts hide, and the country button gets its default look.
            cancel = view.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCard.setVisibility(View.VISIBLE);
                    networksContainer.setVisibility(View.GONE);
                    selectAmountLayout.setVisibility(View.GONE);
                    // Going back to the placeholder row fires onItemSelected with position 0,
                    // which the listener ignores, so no request is sent.
                    countrySpinner.setSelection(0);
                    contactCountryFlag.setImageResource(R.drawable.globe);
                    helpBack1.setBackgroundResource(R.drawable.round_button);
                    helpBack1.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    helpBack1text.setVisibility(View.VISIBLE);
                    countryBtn.setBackgroundResource(R.drawable.round_silver);
                }
            });

            smileImg = (ImageView) view.findViewById(R.id.smileImg);
            currency = (TextView) view.findViewById(R.id.currency);
            amountView = (TextView) view.findViewById(R.id.amount);
            min = (TextView) view.findViewById(R.id.min);
            max = (TextView) view.findViewById(R.id.max);
            seekBar = (SeekBar) view.findViewById(R.id.seekBar);
            getCard = view.findViewById(R.id.getCard);
            getCard.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            // The first button only reveals the amount controls; nothing is bought until getBtn is
            // pressed and confirmed.
            getCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAmountLayout.setVisibility(View.VISIBLE);
                    getCard.setVisibility(View.GONE);

                }
            });

            getBtn = view.findViewById(R.id.getBtn);
            getBtn.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
            // Opens the confirmation dialog, which reads currentPayment and currentTicket, so
            // these must already be set by a loaded country.
            getBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyCardDialog();
                }
            });

            // Hidden until the get-card button is tapped.
            selectAmountLayout = view.findViewById(R.id.selectAmountLayout);
            selectAmountLayout.setVisibility(View.GONE);

            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 is the "Country" placeholder, so countries are offset by one
                    if (position != 0) {
                        // For example, position 3 reads countries.get(2); the flag is looked up
                        // with the lower-case code, and the original code goes to loadCards.
                        contactCountryFlag.setImageResource(PhoneUtil.getFlag(countries.get(countrySpinner.getSelectedItemPosition() - 1).toLowerCase()));
                        loadCards(countries.get(countrySpinner.getSelectedItemPosition() - 1));
                        helpBack1.setBackground(null);
                        helpBack1text.setVisibility(View.INVISIBLE);
                        countryBtn.setBackgroundResource(R.drawable.button_fg_selected);
                        // Shown until the loadCards response or error hides it again.
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            loadCountries();
        }
    }

    /**
     * Requests the country list for this app id and fills both lists from the "data" array. The
     * lists are replaced before the request goes out, so they stay empty until the answer arrives.
     */
    private void loadCountries() {
        String url = String.format(Const.CARDS_COUNTRIES, Const.APP_ID);

        countries = new ArrayList<>();
        countriesNames = new ArrayList<>();

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Logger.e(jsonObject + "");

                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    // The placeholder goes in first, which gives every country name its one-step
                    // offset from countries.
                    countriesNames.add("Country");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        countries.add(jsonArray.getString(i));
                        // The code is upper-cased for the name lookup but kept unchanged in
                        // countries for later requests.
                        countriesNames.add(PhoneUtil.getCountryByIso(jsonArray.getString(i).toUpperCase()));
                    }

                    ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, countriesNames);

                    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Setting the adapter leaves the placeholder at position 0 selected, which the
                    // listener ignores, so no cards load until the user picks a country.
                    countrySpinner.setAdapter(countryAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the base listener handles the error, so the spinner stays empty.
            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
            }
        });
    }

    /**
     * Fetches the networks and tickets for one country code and passes them on to initCards.
     */
    private void loadCards(String country) {
        String url = String.format(Const.GET_CARDS, Const.APP_ID, country);

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    Logger.e(jsonObject + "");

                    // Hidden before parsing, so the spinner goes away even if parsing then fails.
                    progressBar.setVisibility(View.GONE);

                    Gson gson = new Gson();
                    // Gson maps the "data" object onto InternationalPayment, with its networks,
                    // tickets, currencies and fee.
                    InternationalPayment internationalPayment = gson.fromJson(jsonObject.getJSONObject("data").toString(), InternationalPayment.class);
                    Logger.d(internationalPayment + "");
                    // Must be assigned before initCards, because initSeeker reads the currencies
                    // from currentPayment.
                    currentPayment = internationalPayment;

                    initCards(currentPayment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                // On failure the bar is hidden and any earlier payment data stays in place.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the pager with one page per network, starts on the payment's selected network and
     * keeps the seek bar matched to whichever page is shown.
     */
    private void initCards(final InternationalPayment internationalPayment) {
        networksContainer.setVisibility(View.VISIBLE);

        // PageFragment pages look up their network by position in this static list, so it has to
        // be set before the adapter creates any page.
        PageFragment.networks = internationalPayment.getNetworks();

        adapter = new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // The page count follows the network list, so an empty list gives an empty pager.
                return internationalPayment.getNetworks().size();
            }

            @Override
            public Fragment getItem(int position) {
                return PageFragment.create(position);
            }
        };

        pager.setAdapter(adapter);
        // The starting page comes from the payment data rather than from page 0.
        currentPage = internationalPayment.getSelectedNetworkNum();
        pager.setCurrentItem(currentPage, false);

        initSeeker(internationalPayment.getNetworks().get(currentPage));

        networkId = internationalPayment.getNetworks().get(currentPage).getId();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Clamps the page to the last network; for example, with 3 networks a position of
                // 3 becomes 2.
                isFirst = false;
                currentPage = position;
                if (currentPage >= internationalPayment.getNetworks().size()) {
                    currentPage = internationalPayment.getNetworks().size() - 1;
                }
                // Shows the selected page at full size and the others at 70%. Only non-selected
                // entries are checked for null, since a page's view can be missing from the map.
                for (int i = 0; i < PageFragment.views.values().size(); i++) {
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
                // The seek bar and network id are rebuilt for the new page, which also replaces
                // the seek bar listener.
                initSeeker(internationalPayment.getNetworks().get(currentPage));

                networkId = internationalPayment.getNetworks().get(currentPage).getId();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // After 200 ms the starting page is scaled to full size, which gives the pager time to
        // create its pages; if the view is still missing, nothing is scaled.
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
     * Maps the network's tickets onto seek bar positions, so progress is a ticket index, and shows
     * the range, the currency, the current amount and a face image. The network must have at least
     * one ticket, because get(0) is read without a check.
     */
    private void initSeeker(final InternationalPayment.Network network) {
        // With n tickets the bar runs from 0 to n - 1; a single ticket gives a bar with only
        // position 0.
        seekBar.setMax(network.getTickets().size() - 1);

        // The min and max labels come from the first and last tickets, each prefixed with the
        // destination currency.
        String minString = currentPayment.getDestinationCurrency() + " " + network.getTickets().get(0).getAmount();
        String maxString = currentPayment.getDestinationCurrency() + " " + network.getTickets().get(network.getTickets().size() - 1).getAmount();

        currency.setText(currentPayment.getDestinationCurrency());

        // The listener is replaced on every call, so it always closes over the network now shown.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                amountView.setText(network.getTickets().get(progress).getAmount());

                currentTicket = network.getTickets().get(progress);

                // Picks the face from how far along the bar is. One ticket gives the last face,
                // and two tickets give the first or the last. For more tickets, progress is scaled
                // by 4 / size and rounded, and the end of the bar always gives the last face. For
                // example, with 10 tickets, progress 5 gives round(2.0) = 2 and progress 9 gives
                // 4.
                int smileNum = 0;

                if (network.getTickets().size() == 1) {
                    smileNum = SMILE_COUNT - 1;
                }

                if (network.getTickets().size() == 2) {
                    if (progress == 0) {
                        smileNum = 0;
                    } else {
                        smileNum = SMILE_COUNT - 1;
                    }
                }

                if (network.getTickets().size() > 2) {
                    smileNum = Math.round(progress * ((SMILE_COUNT - 1) * 1.0f / network.getTickets().size()));

                    if (progress == seekBar.getMax()) {
                        smileNum = SMILE_COUNT - 1;
                    }
                    if (network.getTickets().size() < SMILE_COUNT) {
                        if (progress == network.getTickets().size() - 1) {
                            smileNum = SMILE_COUNT - 1;
                        }
                    }
                }

                Resources resources = getResources();
                // The face is found by name, "smile" plus smileNum + 1; getIdentifier returns 0
                // when no drawable has that name.
                int resourceId = resources.getIdentifier("smile" + (smileNum + 1), "drawable", getActivity().getPackageName());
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

        // A stored selection is used only when it is non-zero and inside the ticket list.
        // setProgress then runs the listener, which updates the face when the value changes.
        if (network.getSelectedTicketNum() != 0 && network.getSelectedTicketNum() < network.getTickets().size()) {
            amountView.setText(network.getTickets().get(network.getSelectedTicketNum()).getAmount());
            currentTicket = network.getTickets().get(network.getSelectedTicketNum());
            seekBar.setProgress(network.getSelectedTicketNum());
        } else {
            // Otherwise the amount and ticket fall back to the first ticket and the first face is
            // set directly.
            amountView.setText(network.getTickets().get(0).getAmount());
            currentTicket = network.getTickets().get(0);

            Resources resources = getResources();
            int resourceId = resources.getIdentifier("smile1", "drawable", getActivity().getPackageName());

            smileImg.setImageResource(resourceId);
        }
    }

    /**
     * Cancel button; it is assigned and wired in onViewCreated.
     */
    View cancel;
    /**
     * Button that opens the confirmation dialog, wired in onViewCreated.
     */
    View getBtn;
    /**
     * Container for the amount controls; its visibility is switched by getCard and cancel.
     */
    View selectAmountLayout;

    /**
     * Confirmation dialog listing the network name, the amount received in the destination
     * currency, the price in the denomination currency and any fee. "Change" only closes it, while
     * "send" closes it and starts buyCard.
     */
    private void buyCardDialog() {
        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.card_topup_dialog, null);

        TextView number = (TextView) dialogView.findViewById(R.id.number);
        number.setText(currentPayment.getNetworks().get(currentPage).getName());

        TextView receive = (TextView) dialogView.findViewById(R.id.receive);
        receive.setText(currentTicket.getAmount() + " " + currentPayment.getDestinationCurrency());

        TextView amount = (TextView) dialogView.findViewById(R.id.amount);
        amount.setText(currentTicket.getDenomination() + " " + currentPayment.getDenominationCurrency());

        dialogView.findViewById(R.id.send).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);

        // Decides whether the fee row shows, and fills it, using the ticket's denomination.
        checkTransactionFee(dialogView, currentPayment, currentTicket.getDenomination());

        Button button = (Button) dialogView.findViewById(R.id.send);
        button.setTextColor(FNskin.defaultTextColor);

        dialogBuilder.setView(dialogView);

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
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
                buyCard();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the transaction fee as either a percentage of the denomination or a flat value. A
     * null, empty or zero fee hides the row. Both forms must be numeric text, apart from a
     * trailing "%".
     */
    protected void checkTransactionFee(View dialogView, InternationalPayment currentPayment, String denomination) {
        View transactionFee = dialogView.findViewById(R.id.transactionFee);
        if (currentPayment.getTransactionFee() != null && !currentPayment.getTransactionFee().isEmpty()) {
            TextView amount = (TextView) dialogView.findViewById(R.id.transactionFeeAmount);

            if (currentPayment.getTransactionFee().contains("%")) {
                // Removes the final "%" before parsing; for example, "2.5%" becomes 2.5.
                float percent = Float.parseFloat(currentPayment.getTransactionFee().substring(0, currentPayment.getTransactionFee().length() - 1));
                if (percent == 0) {
                    transactionFee.setVisibility(View.GONE);
                }
                // For example, a denomination of "40" at 2.5% gives 40 × 2.5 / 100 = 1.00, printed
                // with two decimals in the device locale.
                float feeAmount = Float.parseFloat(denomination) * percent / 100;
                amount.setText(String.format(Locale.getDefault(), "%.2f", feeAmount) + " " + currentPayment.getDenominationCurrency());
            } else {
                // A flat fee is shown exactly as the text received; only a value of zero hides the
                // row.
                if (Float.parseFloat(currentPayment.getTransactionFee()) == 0) {
                    transactionFee.setVisibility(View.GONE);
                }
                amount.setText(currentPayment.getTransactionFee() + " " + currentPayment.getDenominationCurrency());
            }

        } else {
            transactionFee.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the purchase for the current network, the chosen ticket amount and the selected
     * country code. The spinner position is again shifted by one to skip the placeholder.
     */
    private void buyCard() {
        String url = String.format(Const.BUY_CARD, Const.APP_ID,
                currentPayment.getNetworks().get(currentPage).getId(),
                currentTicket.getAmount(),
                countries.get(countrySpinner.getSelectedItemPosition() - 1));

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
                try {
                    // The PIN and the instructions both come from the response's "data" object; if
                    // either is missing, the exception leads to the failure dialog.
                    String pin = jsonObject.getJSONObject("data").getString("pin");
                    String info = jsonObject.getJSONObject("data").getString("instruction");

                    successfulTopUpPin(pin, info);
                } catch (Exception e) {
                    e.printStackTrace();
                    unSuccessfulTopUp();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // Network errors and unreadable answers end in the same failure dialog.
                super.onError(volleyError);

                unSuccessfulTopUp();
            }
        });
    }

    /**
     * Shows a failure dialog without a title and with a transparent window; "try again" or a tap
     * anywhere on it closes the dialog.
     */
    private void unSuccessfulTopUp() {
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_not_send, null);

        dialogBuilder.setView(dialogView);

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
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

        // Android requires window features to be requested before content is set, which is why
        // this comes before setContentView.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setContentView(dialogView);
        alertDialog.show();
    }

    private void successfulTopUpPin(final String pin, String info) {
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.credits_send_pin, null);

        ((TextView) dialogView.findViewById(R.id.pinNumber)).setText(pin);
        ((TextView) dialogView.findViewById(R.id.pinNumber)).setTextColor(FNskin.defaultBGColor);
        // Tapping the PIN copies it to the clipboard as plain text labelled "pin".
        dialogView.findViewById(R.id.pinNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("pin", pin);
                clipboard.setPrimaryClip(clip);
            }
        });

        ((TextView) dialogView.findViewById(R.id.desc)).setText(info);

        // Share sends only the PIN, as plain text, through the system share action; the
        // instructions are not included.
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

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        // A tap anywhere on the dialog's own view closes it.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }
}
