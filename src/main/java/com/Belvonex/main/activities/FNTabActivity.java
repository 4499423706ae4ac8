/*
 * Runs the app's main tabbed screen. A pager shows a chat dialogs page when IM service settings
 * "5" are active, followed by contacts, recent, services and account pages. A call-modes fragment
 * sits in a bottom container, with overlays for callback, local call and contact info above it.
 * onCreate wires the views, reports a language change, picks the start tab from a push extra, and
 * then applySkin calls updateIM, which builds the adapter and tab icons. The static selectedTab is
 * shared by the page listener, updateIM, position() and back handling. Each onResume starts an
 * online-check timer, and onPause cancels it.
 */
package com.Belvonex.main.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.custom.FastViewPager;
import com.Belvonex.main.fcm.FCMService;
import com.Belvonex.main.frag.AccountFragment;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.frag.CallModesFragment;
import com.Belvonex.main.frag.ContactsFragment;
import com.Belvonex.main.frag.InternationalTopup;
import com.Belvonex.main.frag.MyAccTabFragment;
import com.Belvonex.main.frag.PaymentTabFragment;
import com.Belvonex.main.frag.RecentFragment;
import com.Belvonex.main.frag.ServicesFragment;
import com.Belvonex.main.model.ServicesSettings;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.qBlox.FloatingLayout;
import com.Belvonex.main.qBlox.frag.DialogsFragment;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.pjsip.pjsua2.app.FNMain;

public class FNTabActivity extends FNMain {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the sections.
     */
private SectionsPagerAdapter mSectionsPagerAdapter;

    private static String[] PERMISSIONS_STORAGE = {

            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request code that onRequestPermissionsResult matches; a contacts permission request must use
     * 105 for a grant to refresh the contacts fragment.
     */
    public static final int CONTACTS_PERMISSIONS_REQUEST = 105;
    /**
     * An adapter position that already includes the chat-tab offset, since it is set through
     * position(). Because it is static, it outlives this instance. It is written by the page
     * listener, selectTopup and the push handling in onCreate, and read by updateIM to restore the
     * page.
     */
    public static int selectedTab;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private FastViewPager mViewPager;
    private TabLayout tabLayout;
    public View popupOverlay;
    public BaseFrag accountFragment;
    public CallModesFragment callModes;
    private View btnsContainer;
    private int needUpdateOnline = 1;
    public PaymentTabFragment paymentTab;
    /**
     * Three states: null until the first onResume, false while resumed, and true after a pause
     * that was not flagged by pushReceived.
     */
    public Boolean isSuspend = null;
    /**
     * One-shot flag: the next onPause reads it to skip marking the activity suspended, then clears
     * it.
     */
    public boolean pushReceived = false;
    public boolean isPopUpShown;
    public View callModesView;
    public View cbOverlay;
    public View localOverlay;
    private View contactInfo;

    /**
     * Returns the instance that last ran onCreate or onResume, and null before any has.
     */
    public static FNTabActivity getInstance() {
        return thiz;
    }

    private static FNTabActivity thiz;
    public ContactsFragment contactsFragment;
    public ServicesFragment servicesFragment;
    public InternationalTopup internationalTopUp;

    public RecentFragment recentFragment;
    public MyAccTabFragment myAccFrag;
    /**
     * Snapshot of service settings "5"; getActive() equal to "1" means the chat tab is present.
     * updateData compares it with a fresh read to decide whether the tabs must be rebuilt.
     */
    private ServicesSettings imSettings;
    public DialogsFragment dialogFragment;
    /**
     * Replaced in updateIM by the skin's icon set; it is indexed by tab position, so it needs at
     * least as many entries as there are tabs.
     */
    private Integer[] imageResId = {
            R.drawable.chat,
            R.drawable.contacts_ico,
            R.drawable.dialpad_ico,
            R.drawable.settings_ico,
            R.drawable.services_ico,
    };
    /**
     * Only on API 23 and up: tints the status bar with the skin colour, and with skin TEMPLATE 1
     * sets the light-status-bar flag on the given view so status icons draw dark.
     */
    public void setLightStatusBar(View view, Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(FNskin.getStatusBarColor());
            if(FNskin.TEMPLATE== 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }
    }
    private int cbRequest=-1;
    private boolean isShowing=false;
    public FloatingLayout floatingMsg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        getWindow();
        ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        // lastLang is empty on first run, so the settings request goes out only when the language
        // differs between two launches; the first run just stores it.
        String lastLang=sp.getString("lang","");
        String lang=Locale.getDefault().getLanguage();
        if(lastLang.length()>0 && !lastLang.equals(lang)){
            // Posts the push token and device id to the settings URL built from app id, version
            // and new language; the app version is saved only when the reply's "error" string is
            // "false".
            String url=String.format(Const.UPDATE_SETTINGS, Const.APP_ID, Const.getAppVer(), lang);
            HashMap<String, String> post = new HashMap<>();
            post.put("pushId", Const.getPushTockn());
            post.put("deviceId", Const.getDeviceId());
            Interaction.getInstance().sendRequestA(false,url, post, new Interaction.RequestListener() {
                @Override
                public void onReceived(JSONObject jsonObject) {
                    try {
                        if (jsonObject.getString("error").equals("false")) {
                            Const.saveAppVer();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Stored after the comparison so the next launch compares against the current language.
        sp.edit().putString("lang",lang).apply();
        // The call-modes fragment is added here, before any path that calls showCallModes or
        // getCallModesFragment.
        FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
        callModes=FNskin.newCallModes();
        ft.add(R.id.btnsContainer,callModes);
        ft.commit();
        PhoneUtil.updateContact(FNTabActivity.this, Const.appName, DBController.getInstance().getGeneralProperty("callbackNumber"));
        // A zero default colour triggers FNskin.update() before applySkin and the tab tinting read
        // the skin colours.
        if (FNskin.defaultBGColor == 0) {
            FNskin.update();

        }
        floatingMsg= (FloatingLayout) findViewById(R.id.floatingMsg);
        // Set early because the adapter's getItem logs through thiz.
        thiz=this;

        btnsContainer=findViewById(R.id.btnsContainer);
        setLightStatusBar(findViewById(R.id.appbar),this);

        tabLayout= (TabLayout) findViewById(R.id.tabs);
        mViewPager = (FastViewPager) findViewById(R.id.container);
        cbOverlay = findViewById(R.id.cbOverlay);
        localOverlay= findViewById(R.id.localOverlay);
        tabLayout.setSmoothScrollingEnabled(false);

        setLightStatusBar(btnsContainer,this);
        // When chat is active this picks tab 1 and starts ChatHelper; selectedTab is set again to
        // position(0) further down, which is also 1 in that case.
        imSettings=new ServicesSettings("5");
        if(imSettings.getActive().equals("1")){
            selectedTab=1;
            ChatHelper.getInstance().init();

        }
        if(Build.VERSION.SDK_INT>=24){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        callModesView=findViewById(R.id.popupContainer);
        popupOverlay=findViewById(R.id.popupOverlay);
        contactInfo=findViewById(R.id.contactInfo);
        // Starts hidden; showContactInfo toggles it, and back presses close it before leaving.
        contactInfo.setVisibility(View.GONE);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag the position is the page at the left edge, so selectedTab can
                // differ from the final page until onPageSelected runs.
                selectedTab=position;
            }

            @Override
            public void onPageSelected(int position) {
                selectedTab=position;

                // Tints every icon inactive, then the selected one active; this needs every tab to
                // have an icon, which updateIM sets.
                for(int i=0; i< tabLayout.getTabCount(); i++){
                    tabLayout.getTabAt(i).getIcon().setColorFilter(FNskin.tabInac, PorterDuff.Mode.SRC_IN);
                }
                tabLayout.getTabAt(selectedTab).getIcon().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);


                // Switching pages closes the call-modes popup and contact info, then hides the
                // keyboard; with no focused view it returns before touching the keyboard.
                showCallModes(false);
                showContactInfo(false);
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                View v = FNTabActivity.this.getCurrentFocus();
                if (v == null)
                    return;

                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Hands Interaction the listener that reapplies the skin and refreshes each fragment's
        // interface.
        Interaction.getInstance().setSkinListener(skinUpdateListener);
        popupOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallModes(false);
            }
        });
        // Default start tab, contacts; a push "screenID" extra may replace it.
        selectedTab=position(0);
        // Matches the push screen id against FCMService.SCREENS. Later checks win, so a prefix
        // match on SCREENS[6] or SCREENS[5] overrides an exact match above.
        if(getIntent().getStringExtra(FCMService.SCREEN_ID)!=null) {
            String screenId = getIntent().getStringExtra(FCMService.SCREEN_ID);
            // Example: with chat active, an id equal to SCREENS[2] gives position(1) = 2, the
            // recent page; without chat the same id gives 1.
            if (screenId.equals(FCMService.SCREENS[4]))
                selectedTab = position(3);
            if (screenId.equals(FCMService.SCREENS[3]))
                selectedTab = position(2);
            if (screenId.equals(FCMService.SCREENS[2]))
                selectedTab = position(1);
            if (screenId.equals(FCMService.SCREENS[1]))
                selectedTab = position(0);
            // Uses the literal 0 rather than position(), so with chat active this opens the
            // dialogs page, and without it the contacts page.
            if (screenId.equals(FCMService.SCREENS[0]))
                selectedTab = 0;
            if (screenId.startsWith(FCMService.SCREENS[6])) { //services
                selectedTab = position(2);
                try {
                    // Expects an id of the form "<prefix>_<number>"; a missing or non-numeric part
                    // is caught and serviceToStart stays unchanged, while the tab is still set to
                    // services.
                    String str[] = screenId.split("_");
                    // Takes the part after the first underscore, up to the next one: a second part
                    // of "7" sets serviceToStart to 7, and any later parts are ignored.
                    ServicesFragment.serviceToStart = Integer.parseInt(str[1]);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (screenId.startsWith(FCMService.SCREENS[5])) {
                selectedTab = position(3);
                // Unlike services, the whole screen id is handed over unparsed.
                AccountFragment.serviceToStart = screenId;
            }
        }
        // The pager only gets its adapter here, through applySkin and updateIM, after selectedTab
        // has been chosen.
        applySkin();
    }
    public void selectTopup(){
        // Going through the pager fires onPageSelected, which updates selectedTab and the tab
        // tints; position(2) is the services page, index 3 with chat and 2 without.
        mViewPager.setCurrentItem(position(2));
    }

    /** A page's position counted without the chat tab, one further on when the chat tab is there. */
    public int position(int page){
        // Example: position(3) is 4, the account page, with chat active, and 3 without.
        return imSettings.getActive().equals("1") ? page + 1 : page;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fntab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onOverlayClick(View view){

        showCallModes(false);
    }
    public void onclickover(View view){


    }

    public void onCBCancel(View view) {
        cbOverlay.setVisibility(View.GONE);
    }

    public void onLocalCancel(View view) {
        localOverlay.setVisibility(View.GONE);

    }

    /**
     * Refreshes each known fragment in its own try block so one failure does not stop the rest. It
     * rebuilds the tabs if the chat setting changed, and finally refreshes call rates.
     */
    public void updateData(){
        if(contactsFragment!=null){
            try {
                contactsFragment.updateData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(recentFragment!=null){
            try {
                recentFragment.updateData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(accountFragment!=null){
            try {
                accountFragment.updateData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(servicesFragment!=null){
            try {
                servicesFragment.updateData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Example: chat switched from "1" to any other value makes the strings differ, and
        // updateIM re-reads the setting and rebuilds with four tabs instead of five; as the
        // snapshot is replaced, this happens once per change.
        if(!imSettings.getActive().equals(new ServicesSettings("5").getActive())){
           updateIM();
        }
        try {
            getCallModesFragment().refreshRates();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void enableScroll(boolean b){
        mViewPager.setPagingEnabled(b);
    }
    private Timer checkOnlineTimer;
    /**
     * A cancelled Timer cannot be reused; onlineListener creates a fresh one on the next resume.
     */
    public void stopTimer(){
        if(checkOnlineTimer!=null) {
            try {
                checkOnlineTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    private String dialogToStart=null;

    public String getDialogToStart() {
        return dialogToStart;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume and kept in the field so getDialogToStart can serve it; the dialog
        // opens now only if the dialogs fragment is already set.
        dialogToStart=ChatHelper.getInstance().getDialogToStartId();
        if(dialogToStart!=null) {
            if (dialogFragment!=null)dialogFragment.startDialog(dialogToStart);
        }
        isSuspend=false;
        thiz=this;
        // A null static contact list sends the user to FNSplashActivity and finishes this one,
        // though the rest of onResume still runs in this pass.
        if(PhoneUtil.gContactList==null){
            startActivity(new Intent(this, FNSplashActivity.class));
            finish();
        }
        try {
            if(recentFragment!=null) {
                recentFragment.updateRecent();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

      Interaction.getInstance().loadBalance();
        // Starts a new repeating online check each resume; onPause cancels it.
        onlineListener();


        try{
            if(accountFragment!=null){
                accountFragment.updateInterface();
            }

        }catch (Exception e){
            e.printStackTrace();
        }


        // Same settings report as the language change in onCreate, sent when Const reports an app
        // version change.
        if(Const.isAppVerrChange()){
            HashMap<String, String> post = new HashMap<>();
            post.put("pushId", Const.getPushTockn());
            post.put("deviceId", Const.getDeviceId());
            String lang=Locale.getDefault().getLanguage();

            String url= String.format(Const.UPDATE_SETTINGS, Const.APP_ID, Const.getAppVer(),lang );
            Interaction.getInstance().sendRequestA(false,url, post, new Interaction.RequestListener() {
                @Override
                public void onReceived(JSONObject jsonObject) {
                    try {
                        if(jsonObject.getString("error").equals("false")) {
                            Const.saveAppVer();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Override
    protected void onPause() {


        // Relies on onResume having created the timer through onlineListener before any pause.
        checkOnlineTimer.cancel();
        // A pause flagged by a push leaves isSuspend unchanged; any other pause marks it
        // suspended.
        if(!pushReceived){
            isSuspend=true;
        }
        pushReceived=false;
        // A visible callback overlay does not survive a pause.
        if (cbOverlay.getVisibility() == View.VISIBLE) {
            cbOverlay.setVisibility(View.GONE);
        }
        needUpdateOnline=1;
        super.onPause();
    }

    private void applySkin(){
        // Colours the tab strip, fills the callback text with the app name, then rebuilds the
        // tabs, so every skin update also replaces the adapter.
        tabLayout.setBackgroundColor(FNskin.getStatusBarColor());
        tabLayout.setSelectedTabIndicatorColor(FNskin.defaultBGColor);
        ((TextView)findViewById(R.id.willCB)).setText(String.format(getString(R.string.will_call_you_back), Const.appName));

        updateIM();


    }

    private void updateIM(){

        // Re-reads the setting each time, so the adapter, page count and icon set all follow its
        // current value.
        imSettings=new ServicesSettings("5");

        // With chat active, ChatHelper is initialised, logged in and told to load the IM user
        // before the pages are built.
        if(imSettings.getActive().equals("1")){
             ChatHelper.getInstance().init();
            ChatHelper.getInstance().QLogin(this);
            ChatHelper.getInstance().loadIMUser(true);
        }



        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.


        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        if(imSettings.getActive().equals("1")) {
        }

        // The icon set depends on whether the chat tab is present and is indexed by tab position.
        imageResId=FNskin.getTabIcons(imSettings.getActive().equals("1"));

        int i=0;
        for (i=0; i< tabLayout.getTabCount(); i++) {

            tabLayout.getTabAt(i).setIcon(imageResId[i]);
            // Clears the adapter's page titles so tabs show icons only.
            tabLayout.getTabAt(i).setText("");
        }
        for(i=0; i< mSectionsPagerAdapter.getCount(); i++){
            tabLayout.getTabAt(i).getIcon().setColorFilter(FNskin.tabInac, PorterDuff.Mode.SRC_IN);
        }
        try {
            // getTabAt returns null when selectedTab is past the last tab, for example 4 after
            // chat goes away and four tabs remain; the exception is caught and no tab gets the
            // active tint.
            tabLayout.getTabAt(selectedTab).getIcon().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Moves without animation; a second attempt two seconds later moves the pager again if it
        // is not on selectedTab by then.
        mViewPager.setCurrentItem(selectedTab, false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mViewPager.getCurrentItem()!=selectedTab) mViewPager.setCurrentItem(selectedTab, false);
            }
        }, 2000);

    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: callback overlay, local overlay, contact info,
        // call-modes popup, then the dialpad on the recent tab. Only when none is open does it reset
        // the top-up tab and leave.
        if(cbOverlay.getVisibility()==View.VISIBLE){
            cbOverlay.setVisibility(View.GONE);
        } else if(localOverlay.getVisibility()==View.VISIBLE){
            localOverlay.setVisibility(View.GONE);
        }else if(contactInfo.getVisibility()==View.VISIBLE){
            showContactInfo(false);
        } else if(callModes.isPopUpShown){
            showCallModes(false);

        } else {
            try {
                // position(1) is the recent page, so back first closes the dialpad there and stays
                // on the screen.
                if (RecentFragment.isDialpadshown&&selectedTab==position(1)){
                    recentFragment.showDialpad(false);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Resets the top-up fragment's tab to -1 before the activity is left.
            if(internationalTopUp!=null)internationalTopUp.currentTab=-1;
            super.onBackPressed();

        }

    }
    public CallModesFragment getCallModesFragment(){
        return callModes;
    }
    /**
     * Shows or hides the call-modes popup, delegated to the fragment.
     */
    public void showCallModes(boolean show) {

        callModes.selfShow(this,show);
    }

    /**
     * Counts enabled call modes; local counts only when the fragment is not already in local mode.
     * With none, it shows an error and returns true; with more than one, it returns false; with
     * exactly one, it clicks that mode's button. Example: callback on, local on but already local,
     * Wi-Fi off gives 1, so callBack is clicked.
     */
    public boolean forceCall(){
        int active=0;

        if(Const.isEnableCB()) active++;
        if(Const.isEnableLocal() && !getCallModesFragment().isLocal()) active++;
        if(Const.isEnableWifi()) active++;



        if(active==0){
            Const.showErrorDialog(FNTabActivity.this, getString(R.string.selectCallMode));
        } else if(active>1) {
            return false;
        } else {
            if (Const.isEnableCB()) {
                getCallModesFragment().callBack.performClick();

            }
            if (Const.isEnableLocal() && !getCallModesFragment().isLocal()) {
                getCallModesFragment().localCall.performClick();
            }
            if (Const.isEnableWifi()) {
                getCallModesFragment().inetCall.performClick();
            }
        }
        return true;
    }
    /**
     * Shows the error and returns false only when all three modes are disabled; unlike forceCall,
     * it ignores whether local mode is already set.
     */
    private boolean checkState(){
        boolean result=true;
        if(!Const.isEnableCB() && !Const.isEnableLocal() && !Const.isEnableWifi()){
            Const.showErrorDialog(FNTabActivity.this, getString(R.string.selectCallMode));
            result=false;
        }
    return result;
    }
    public void showContactInfo(boolean show){
        if(show){
            contactInfo.setVisibility(View.VISIBLE);
        } else {
            contactInfo.setVisibility(View.GONE);
        }
    }



    /**
     * Creates page fragments on demand; page count and page content both follow imSettings, so
     * they stay in step only while that field is unchanged.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private long baseId = 0;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);


        }


        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            Logger.d(thiz, "on get item "+position);
            // Tab layout depends on whether IM settings "5" are active: with IM, page 0 is the
            // dialogs list and the other four shift right by one (see position).
            if(imSettings.getActive().equals("1")) {
                switch (position) {
                    case 0:
                        return DialogsFragment.newInstance();
                    case 1:
                        return (FNskin.newContactsFrag());
                    case 2:
                        return (FNskin.newRecentFrag());
                    case 3:
                        return (FNskin.newServicesFrag());
                    case 4:
                        return (FNskin.newAccountFrag());
                    default:

                }
            } else {
                switch (position) {

                    case 0:
                        return (FNskin.newContactsFrag());
                    case 1:
                        return (FNskin.newRecentFrag());
                    case 2:
                        return (FNskin.newServicesFrag());
                    case 3:
                        return (FNskin.newAccountFrag());
                    default:

                }
            }

            // Any position not matched above gets a placeholder labelled position + 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Must agree with getItem and the icon array: 5 pages with chat and 4 without.
            if(imSettings.getActive().equals("1")) {
                return 5;
            }else{
                return 4;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for positions 0 to 4 are set, and null otherwise; updateIM blanks the tab
            // text anyway.
            String str = null;
            switch (position) {
                case 0:
                    str = "SECTION 1";
                    break;

                case 1:
                    str = "SECTION 2";
                    break;
                case 2:
                    str = "SECTION 3";
                    break;

                case 3:
                   str = "SECTION 4";
                    break;
                case 4:
                    str = "SECTION 4";
                    break;


            }
            return str;
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them;
         * arguments travel in the Bundle instead.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
             // The label is filled from section_format with the stored section number.
             textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

      /**
       * Schedules the online check at once and then every ONLINE_TIMER_UPDATE ms on the Timer's
       * thread. Each reply refreshes the contacts and dialogs lists when those fragments are set.
       */
      private void onlineListener(){
        checkOnlineTimer=new Timer();
        final TimerTask task=new TimerTask() {
            public void run() {
                Interaction.getInstance().checkOnline(new Interaction.RequestListener() {
                    @Override
                    public void onReceived(JSONObject jsonObject) {
                        if(contactsFragment!=null) contactsFragment.updateList();
                        if(dialogFragment!=null)dialogFragment.updateList();

                    }
                });

            }
        };
        checkOnlineTimer.schedule(task,0, Const.ONLINE_TIMER_UPDATE);

    }

    /**
     * Reapplies the skin, which rebuilds the tabs, closes the call-modes popup, and refreshes each
     * fragment's interface in its own try block, so a fragment that is not set yet is skipped with
     * a logged exception.
     */
    Interaction.RequestListener skinUpdateListener=new Interaction.RequestListener() {
        @Override
        public void onReceived(JSONObject jsonObject) {
            applySkin();
            ((TextView)findViewById(R.id.willCB)).setText(String.format(getString(R.string.will_call_you_back), Const.appName));
            showCallModes(false);
            try {
                contactsFragment.updateInterface();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                recentFragment.updateInterface();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                accountFragment.updateInterface();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                servicesFragment.updateInterface();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
       // Only the contacts request is handled: on a grant it hides the not-allowed notice, fetches
       // contacts and reinitialises the list; a denial, an empty result or any other code does
       // nothing.
       switch (requestCode) {
            case CONTACTS_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(contactsFragment!=null){
                    contactsFragment.notAllowed.setVisibility(View.GONE);
                    PhoneUtil.fetchContacts(this);
                    contactsFragment.updateInterface();
                    contactsFragment.init();

                }
                }

                return;
            }
           

        }
    }


}
