/*
 * The account tab shows the login, the app and free credit balances with the currency code, and
 * entry points to the info, support, setup, free-credit and add-credit screens. The root view is
 * inflated once and kept. Views are bound and listeners set only on the first onViewCreated, which
 * also registers the fragment with the tab activity. applySkin tints buttons, text and the coins
 * icon from FNskin and runs again from updateInterface. onResume and updateInterface refresh the
 * balances from Const. A payment request queued in serviceToStart is opened once.
 */
package com.Belvonex.main.frag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.myAccount.AddCredits;
import com.Belvonex.main.activities.myAccount.CallSetup;
import com.Belvonex.main.activities.myAccount.FreeCredits;
import com.Belvonex.main.activities.myAccount.MyInfo;
import com.Belvonex.main.activities.myAccount.Support;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class AccountFragment extends BaseFrag {

    /**
     * Holds the instance from the latest newInstance call; each call overwrites it.
     */
    private static AccountFragment fragment;
    /**
     * Must contain an underscore. Only the part after the first one is sent as paymentID, so
     * "payments_42" gives "42".
     */
    public static String serviceToStart=null;

    public static AccountFragment newInstance() {
        fragment = new AccountFragment();
        return fragment;
    }

    private View topupTab, servTab;
    private int currentTab = -1;
    private FrameLayout tabContainer;
    private int pos = 0;
    /**
     * The cached root view keeps the fields bound in onViewCreated valid when the fragment's view
     * is requested again.
     */
    private View view;
    private TextView creditsTitle, appCreditsCount, earnCreditsTitle,account,freeCreditCount
        ,earnFreeCreditsTitle,appCreditCurrency;
    private ImageView coins;
    private ArrayList<Integer> items;
    private View earnFreeCredits, earnCredits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once, so later calls return the same tree; attachToRoot is
        // false so the fragment system adds it to the container.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_account, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // creditsTitle doubles as an already-bound flag: later calls on the cached view skip all
        // binding, listener setup and the serviceToStart check.
        if (creditsTitle == null) {

            // Assumes the tab activity instance already exists when this view is first created.
            FNTabActivity.getInstance().accountFragment = this;

            creditsTitle = ((TextView) view.findViewById(R.id.creditsTitle));

            appCreditsCount = (TextView) view.findViewById(R.id.appCreditsCount);
            earnCreditsTitle = (TextView) view.findViewById(R.id.earnCreditsTitle);
            appCreditCurrency = (TextView) view.findViewById(R.id.appCreditCurrency);
            coins = (ImageView) view.findViewById(R.id.coins);
             freeCreditCount = (TextView) view.findViewById(R.id.freeCreditCount);
            earnFreeCreditsTitle = (TextView) view.findViewById(R.id.earnFreeCreditsTitle);
            earnFreeCredits = view.findViewById(R.id.earnFreeCredits);
            earnCredits = view.findViewById(R.id.earnCredits);
            account = (TextView) view.findViewById(R.id.account);

            String number = Const.getLogin();
            // A login containing "@" is shown unchanged; any other login is formatted by
            // getFormatedPhone.
            if(!number.contains("@")){
                number=getFormatedPhone(number);
            }
            account.setText(number);

            // The appCredits string takes the app name as its only format argument.
            String fullTitle = String.format(getString(R.string.appCredits), Const.appName);

            // Offline: show the last saved balances
            if(!Const.isConnectedNetwork()){
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
                // The keys are "Balance" and "freeBalance"; when a key is absent, the current
                // in-memory value is kept.
                Const.balanceStr=pref.getString("Balance", Const.balanceStr);
                Const.freeStr=pref.getString("freeBalance", Const.freeStr);
            }
            appCreditsCount.setText(Const.balanceStr);
            appCreditCurrency.setText(DBController.getInstance().getGeneralProperty
                    ("currencyIsoCode"));
            freeCreditCount.setText(Const.freeStr);



            creditsTitle.setText(fullTitle);

            view.findViewById(R.id.myInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MyInfo.class));
                }
            });
            view.findViewById(R.id.goSupport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(getActivity(), Support.class));
                }
            });
            view.findViewById(R.id.appSetup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), CallSetup.class));
                }
            });



            earnFreeCreditsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress indicator is hidden by a 2000 ms timer, not when FreeCredits
                    // appears; the activity is started right away.
                    Const.showProgress(getActivity());

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Const.hideProgress();
                        }
                    },2000);

                    startActivity(new Intent(getActivity(), FreeCredits.class));
                }
            });

            earnCreditsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), AddCredits.class));
                }
            });


            applySkin();

            // Open the payment screen queued in serviceToStart
            if(serviceToStart!=null){
                Intent intent = new Intent(getActivity(), AddCredits.class);
                intent.putExtra("paymentID",serviceToStart.split("_")[1]);
                startActivity(intent);
                // Cleared so the queued payment screen opens only once.
                serviceToStart=null;
            }

        }

    }


    /**
     * Recursively sets the pressed look. TextViews tagged "1" turn black and those tagged "2" turn
     * white, every ImageView drawable is tinted white, and nested groups are walked. Every
     * TextView child needs a tag, because getTag() is used without a null check.
     */
    private void onDown(View v) {
        ViewGroup parentLayout = (ViewGroup) v;
        for (int count = 0; count < parentLayout.getChildCount(); count++) {
            View view = parentLayout.getChildAt(count);
            if (view instanceof TextView) {
                if (view.getTag().equals("1"))
                    ((TextView) view).setTextColor(Color.BLACK);
                if (view.getTag().equals("2"))
                    ((TextView) view).setTextColor(Color.WHITE);
            } else if (view instanceof ImageView) {
                ((ImageView) view).getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else if (view instanceof ViewGroup) {
                onDown(view);
            }
        }


    }

    /**
     * The white_stroke2 drawable tinted with the skin colour; it is built in applySkin and
     * restored when a press ends.
     */
    private Drawable normState;
    /**
     * Undoes onDown: both tag values and all images return to FNskin.defaultBGColor.
     */
    private void onUp(View v) {


        ViewGroup parentLayout = (ViewGroup) v;
        for (int count = 0; count < parentLayout.getChildCount(); count++) {
            View view = parentLayout.getChildAt(count);
            if (view instanceof TextView) {
                if (view.getTag().equals("2"))
                    ((TextView) view).setTextColor(FNskin.defaultBGColor);
                if (view.getTag().equals("1"))
                    ((TextView) view).setTextColor(FNskin.defaultBGColor);
            } else if (view instanceof ImageView) {
                ((ImageView) view).getDrawable().setColorFilter(FNskin.defaultBGColor,
                        PorterDuff.Mode.SRC_IN);
            } else if (view instanceof ViewGroup) {
                onUp(view);
            }
        }
    }


    /**
     * Runs at first binding and from updateInterface, so it must be repeatable. It replaces
     * drawables and touch listeners rather than adding to them.
     */
    private void applySkin() {

        creditsTitle.setText(String.format(getString(R.string.appCredits), Const.appName));

        Drawable d = getResources().getDrawable(R.drawable.white_stroke2);
        d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        normState=d;

        earnCreditsTitle.setTextColor(FNskin.defaultTextColor);


        earnCreditsTitle.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);

        Drawable d2 = getResources().getDrawable(R.drawable.round_button);
        d2.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        earnCreditsTitle.setBackground(d2);

        earnCreditsTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing shows the untinted round_button and releasing restores the skin tint;
                // returning false lets the click listener still fire.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    Drawable d2 = getResources().getDrawable(R.drawable.round_button);
                    v.setBackground(d2);
                }

                if(event.getAction()==MotionEvent.ACTION_UP){
                    Drawable d2 = getResources().getDrawable(R.drawable.round_button);
                    d2.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(d2);
                }


                return false;
            }
        });



        earnFreeCreditsTitle.setBackgroundResource(R.drawable.gray_stroke);
        earnFreeCreditsTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The reverse of the button above: a press shows the tinted round button, and
                // release returns to gray_stroke.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    Drawable d2 = getResources().getDrawable(R.drawable.round_button);
                    d2.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(d2);

                }

                if(event.getAction()==MotionEvent.ACTION_UP){
                    Drawable d2 = getResources().getDrawable(R.drawable.gray_stroke);
                    v.setBackground(d2);
                }


                return false;
            }
        });

        appCreditCurrency.setTextColor(FNskin.defaultBGColor);
        account.setTextColor(FNskin.defaultBGColor);

        coins.getDrawable().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);


        // Press feedback for a row layout. On down it sets a round_stroke background tinted with
        // payBtnBack and recolours the children through onDown. On up, or after the finger moves
        // more than 5 px on either axis, it restores normState and onUp. It returns false so
        // clicks still pass through.
        View.OnTouchListener listener = new View.OnTouchListener() {
            public float prevY;
            public float prevX;
            public Rect rect;
            boolean isDown;
            public long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Drawable d = getResources().getDrawable(R.drawable.round_stroke);
                    d.setColorFilter(getResources().getColor(R.color.payBtnBack), PorterDuff.Mode.SRC_IN);
                    v.setBackground(d);

                    onDown(v);
                    downTime = System.currentTimeMillis();
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    prevX = event.getRawX();
                    prevY = event.getRawY();
                    isDown = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isDown) {
                        v.setBackground(normState);
                        onUp(v);
                    }
                } else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
                    // Movement is measured in raw screen coordinates from the down point; for
                    // example, a drag from x 100 to x 106 exceeds 5 and ends the pressed look.
                    if (isDown)
                        if (Math.abs(prevX - event.getRawX()) > 5 || Math.abs(prevY - event.getRawY()) > 5) {
                            v.setBackground(normState);
                            onUp(v);
                        }
                }
                return false;
            }
        };


        // Setting a listener makes these rows clickable even though the click itself does nothing.
        earnFreeCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        earnCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });



    }

    @Override
    public void updateInterface() {
        applySkin();

        appCreditsCount.setText(Const.balanceStr);
        appCreditCurrency.setText(DBController.getInstance().getGeneralProperty
                ("currencyIsoCode"));
        freeCreditCount.setText(Const.freeStr);
    }

    /**
     * Parses with the current country as the default region, so national numbers gain a country
     * code. The first space of the international form becomes a hyphen, so "+1 650-253-0000"
     * becomes "+1-650-253-0000". Input that cannot be parsed is returned unchanged.
     */
    public static String getFormatedPhone(String phone) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber numberProto = null;
        try {
            numberProto = phoneUtil.parse(phone, Const.currentCountryIso);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return numberProto != null ? phoneUtil.format(numberProto, PhoneNumberUtil
                .PhoneNumberFormat.INTERNATIONAL).replaceFirst(" ", "-") : phone;
    }

    @Override
    public void onResume() {
        // Skips the refresh until the views are bound; any exception from the lookups is logged
        // instead of interrupting resume.
        if (creditsTitle != null) {
            try {
                appCreditsCount.setText(Const.balanceStr);
                appCreditCurrency.setText(DBController.getInstance().getGeneralProperty
                        ("currencyIsoCode"));
                freeCreditCount.setText(Const.freeStr);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

}
