/*
 * Shows the phone's contacts in an indexed, fast-scrolling list that can be narrowed to all, local
 * or international contacts with three toggle buttons and filtered from a search field. On view
 * creation it either shows a permission panel (READ_CONTACTS missing on API 23 and up) or applies
 * skin colors and calls init, which wires every listener and builds the first list through
 * initList. A grant that reaches onRequestPermissionsResult fetches contacts and runs init as
 * well. The search field moves through the three-value state field, whose transitions animate the
 * search layout's padding and drive filtering in the adapter. Lists are copied from static lists
 * in PhoneUtil, and tapping a named contact hands it to the call-modes fragment.
 */
package com.Belvonex.main.frag;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNSplashActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.adapters.FNContactAdapter;
import com.Belvonex.main.custom.FNIndexableListView;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsFragment extends BaseFrag {

    /**
     * Holds the instance most recently made by newInstance; each call overwrites it.
     */
    protected static ContactsFragment fragment;

    /**
     * Creates a fresh fragment and also stores it in the static field before returning it.
     */
    public static ContactsFragment newInstance() {

        fragment = new ContactsFragment();

        return fragment;
    }

    /**
     * Request code that onRequestPermissionsResult reacts to; results carrying any other code are
     * ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST = 100;

    /**
     * Chooses the source list in initList: 0 copies all contacts, 1 the local ones, 2 the
     * international ones. It starts at 2, matching the international toggle that init leaves
     * checked.
     */
    protected int selectedTab = 2;

    /**
     * Kept for the fragment's lifetime so the layout is inflated once; updateInterface also reads
     * it to find the button container.
     */
    protected View view ;

    protected EditText search;
    protected View vBtnCancel;
    protected View searchContainer;

    private View searchbtn;
    private View searchLayout;
    private ImageView searchIcon;
    // 2 = search idle, 0 = search field touched, 1 = search text entered
    private int state = 2;
    private View contactSearchHint;

    protected ToggleButton tbLocal,tbInational;
    private ToggleButton tbAll;

    private Spinner contactSwitcher;

    protected FNIndexableListView contactList;
    protected FNContactAdapter contactAdapter;

    /**
     * Copy of the adapter's shown map taken when search is cancelled; initList puts it into the
     * next adapter once and then clears it.
     */
    protected HashMap<Integer, Boolean> saveState;

    /**
     * Panel shown instead of the list while the contacts permission is missing; it is hidden again
     * once the permission is granted.
     */
    public View notAllowed;
    /**
     * Contact from the last tapped row, passed on to the call-modes fragment.
     */
    private ContactItem selectedContact;

    public ContactsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.d(this, " " + "onCreateView");

        // Inflation happens only on the first call; later calls return the same view object.
        if (view==null) {
            view = inflater.inflate(R.layout.fragment_contacts, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.d(this, " " + "on view created " + savedInstanceState);

        ((FNTabActivity) getActivity()).contactsFragment = this;
        // All view lookups and listener wiring run only while contactList is still null, so once
        // the list has been found a repeat onViewCreated leaves the existing listeners as they
        // are.
        if (contactList==null) {

            if (contactAdapter == null) {
                contactList = (FNIndexableListView) view.findViewById(R.id.contact_list);
                contactList.setFastScrollEnabled(true);
            }

            search = (EditText) view.findViewById(R.id.search_edit);
            searchbtn = view.findViewById(R.id.searchBtn);
            vBtnCancel = view.findViewById(R.id.cancel_btn);
            searchContainer = view.findViewById(R.id.searchContainer);
            searchContainer.setVisibility(View.GONE);
            searchContainer.setBackgroundColor(FNskin.defaultBGColor);


            tbLocal = (ToggleButton) view.findViewById(R.id.localContacts);
            tbInational = (ToggleButton) view.findViewById(R.id.internationalContacts);
            tbAll = (ToggleButton) view.findViewById(R.id.allContacts);
            contactSearchHint = view.findViewById(R.id.contactSearchHint);
            searchIcon = (ImageView) view.findViewById(R.id.search_icon);
            // Black tint marks the idle search icon; touching the field turns it white and the
            // cancel button turns it black again.
            searchIcon.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            searchLayout = view.findViewById(R.id.search_layout);

            notAllowed = view.findViewById(R.id.notAllowed);
            // Below API 23 the permission is granted at install, so only newer devices can take
            // the prompt branch.
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=PackageManager.PERMISSION_GRANTED) {

                notAllowed.setVisibility(View.VISIBLE);

                View allow = view.findViewById(R.id.allowContacts);

                allow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Asks for READ_CONTACTS through the host activity, using the activity's
                        // request code.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, FNTabActivity.CONTACTS_PERMISSIONS_REQUEST);
                    }
                });



                Drawable defaultColor = new ColorDrawable(FNskin.defaultBGColor);
                allow.setBackground(defaultColor);

                // Gives press feedback by hand: light gray on ACTION_DOWN and the skin background
                // on ACTION_UP. Returning false leaves the event unconsumed, so the click listener
                // above still fires.
                View.OnTouchListener touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Drawable clicked = new ColorDrawable(Color.LTGRAY);
                            v.setBackground(clicked);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            Drawable defaultColor = new ColorDrawable(FNskin.defaultBGColor);
                            v.setBackground(defaultColor);
                        }
                        return false;
                    }
                };

                allow.setOnTouchListener(touchListener);

            } else {
                // Skin colors are applied first, then init wires the listeners and builds the
                // list.
                view.findViewById(R.id.notAllowed).setVisibility(View.GONE);
                updateInterface();
                init();
            }



        }

    }
   

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
  
    public void init() {


        // Without the global contact list loaded, the splash activity is started and the host
        // activity finished, so none of the wiring below runs.
        if (PhoneUtil.gContactList == null ) {

            startActivity(new Intent(getActivity(), FNSplashActivity.class));
            getActivity().finish();

        } else {

            // Setting even an empty click listener makes the search layout clickable, so taps on
            // it are consumed there.
            searchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // Cancel stays hidden until a touch on the search field opens the search.
            vBtnCancel.setVisibility(View.INVISIBLE);

            vBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // State 0 uses contactSearch / 1.3 as top padding and state 1 uses
                    // searchHeight / 1.3. If contactSearch were 52 px, state 0 padding would be
                    // (int)(52 / 1.3) = 40, with a bottom padding of 40 / 3 = 13.
                    float contactSearch = getResources().getDimensionPixelSize(R.dimen.contactSearch);
                    float searchHeight = getResources().getDimensionPixelSize(R.dimen.searchHeight);

                    ValueAnimator va = null;

                    search.setBackgroundResource(R.drawable.edittext_empty_gb);
                    search.setPadding(getResources().getDimensionPixelSize(R.dimen.searchPadding), 0, getResources().getDimensionPixelSize(R.dimen.searchPadding), 0);
                    searchIcon.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    contactSearchHint.setVisibility(View.GONE);

                    // In the idle state a tap does nothing; otherwise the padding is animated from
                    // the current state's value down to 0.
                    if (state != 2){
                        if (state == 0){
                            va = ValueAnimator.ofInt((int) (contactSearch / 1.3f), 0);
                        } else if(state == 1) {
                            va = ValueAnimator.ofInt((int) (searchHeight / 1.3f), 0);
                        }

                        vBtnCancel.setVisibility(View.INVISIBLE);
                        // State becomes 2 before stopSearch clears the text, so the TextWatcher
                        // sees idle and ignores that change instead of starting another animation
                        // or filter.
                        state = 2;

                        stopSearch();

                        // Copies the shown map before initList replaces the adapter, so the new
                        // adapter starts from the same entries.
                        saveState = (HashMap<Integer, Boolean>) contactAdapter.shown.clone();

                        // The text was just cleared, so initList applies no filter and the full
                        // list for the current tab comes back.
                        initList();

                        // Background goes from the skin color back to the searchBack color over
                        // 500 ms, the reverse of the animation run when the field is touched.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(searchLayout, "backgroundColor", new ArgbEvaluator(), FNskin.defaultBGColor , getContext().getResources().getColor(R.color.searchBack));
                        objectAnimator.setDuration(500);
                        objectAnimator.start();

                        assert va != null;
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                // Top padding follows the animated value and bottom padding is a
                                // third of it by integer division.
                                searchLayout.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, (Integer)valueAnimator.getAnimatedValue()/3);
                            }


                        });

                        va.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        // Padding change lasts 100 ms, much shorter than the 500 ms color fade.
                        va.setDuration(100);
                        va.start();

                    }
                }
            });
            search.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Once search is open (state 0 or 1), touches skip the opening transition and
                    // go straight to the EditText's own handling.
                    if(state == 0 || state == 1){
                        return false;
                    }

                    searchIcon.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    search.setBackgroundResource(R.drawable.edittext_gb);
                    search.setPadding(getResources().getDimensionPixelSize(R.dimen.searchPadding), 0, getResources().getDimensionPixelSize(R.dimen.searchPadding), 0);
                    state = 0;

                    // Background fades from searchBack to the skin color over 500 ms while the
                    // padding grows.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofObject(searchLayout, "backgroundColor", new ArgbEvaluator(),  getContext().getResources().getColor(R.color.searchBack), FNskin.defaultBGColor);
                    objectAnimator.setDuration(500);
                    objectAnimator.start();


                    float contactSearch = getResources().getDimensionPixelSize(R.dimen.contactSearch);
                    // With contactSearch at 52 px this gives 40, so the layout ends with top
                    // padding 40 and bottom padding 13.
                    int padding = (int) (contactSearch / 1.3f);

                    ValueAnimator va = ValueAnimator.ofInt(0, padding);

                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            searchLayout.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, (Integer)valueAnimator.getAnimatedValue()/3);
                        }
                    });

                    va.setDuration(100);
                    va.start();

                    // Opening search resets the adapter's filter to the empty string, so the whole
                    // current list is shown.
                    contactAdapter.toFilter ="";

                    contactAdapter.getFilter().filter("");

                    search.setCursorVisible(true);

                    vBtnCancel.setVisibility(View.VISIBLE);
                    contactSearchHint.setVisibility(View.VISIBLE);

                    // False lets the EditText still handle the touch, placing the cursor and
                    // taking focus.
                    return false;
                }

            });

            search.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(final CharSequence cs, int arg1, int arg2, int arg3) {

                    // Text changes in the idle state are ignored, which covers the clearing done
                    // by stopSearch.
                    if (state != 2){

                        float contactSearch = getResources().getDimensionPixelSize(R.dimen.contactSearch);
                        float searchHeight = getResources().getDimensionPixelSize(R.dimen.searchHeight);
                        ValueAnimator va = null;

                        // First non-empty text in state 0 grows the padding from contactSearch /
                        // 1.3 to searchHeight / 1.3 and moves to state 1; filtering waits for the
                        // animation to end.
                        if (cs.length() > 0 && state != 1) {
                            va = ValueAnimator.ofInt((int) (contactSearch / 1.3f), (int) (searchHeight/1.3f));
                            state = 1;
                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    searchLayout.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, (Integer)valueAnimator.getAnimatedValue()/3);
                                }
                            });
                            contactSearchHint.setVisibility(View.VISIBLE);
                        } else  {
                            // Emptying the text in state 1 returns to state 0. This animation runs
                            // from the full searchHeight to the full contactSearch, not the
                            // divided values the other transitions use.
                            if (state == 1 && cs.length() == 0) {
                                contactSearchHint.setVisibility(View.VISIBLE);

                                va = ValueAnimator.ofInt((int) (searchHeight), (int) contactSearch);
                                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        searchLayout.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, (Integer) valueAnimator.getAnimatedValue() / 3);
                                    }
                                });

                                state = 0;
                            }
                        }

                        // During a state change the filter is applied when the 100 ms animation
                        // ends, using the text captured in cs. Typing that stays in the same state
                        // filters at once.
                        if (va != null){
                            va.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // The field is read when the animation ends, so whichever
                                    // adapter initList has installed by then receives the filter.
                                    if (contactAdapter != null)
                                    {
                                        // toFilter is set to the same text that is passed to the
                                        // filter, as it is everywhere else in this class.
                                        contactAdapter.toFilter  = cs.toString();
                                        contactAdapter.getFilter().filter(cs);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                            va.setDuration(100);
                            va.start();

                        } else {
                            if (contactAdapter != null) {
                                contactAdapter.toFilter = cs.toString();
                                contactAdapter.getFilter().filter(cs);
                            }
                        }
                    }



                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }

            });
            // Tapping a row opens the call modes for that contact.
            contactList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {

                    selectedContact = contactAdapter.getItem(position);

                    // Rows whose name equals the unknown string resource are ignored, so no
                    // call-mode screen opens for them.
                    if(!selectedContact.getName().equals(getString(R.string.unknown))) {

                        // Flag is raised, then the contact handed over, then the call-mode screen
                        // shown.
                        CallModesFragment.isNeedDsd = true;
                        getCallModesFragment().setSelectedContact(selectedContact);
                        ((FNTabActivity) getActivity()).showCallModes(true);

                        // Hides the soft keyboard from whichever view has focus; with nothing
                        // focused there is nothing to hide.
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
            });

             contactList.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Copies the first and last visible positions into the adapter on every scroll
                    // callback; skipped while no adapter exists.
                    if (contactAdapter != null){
                        contactAdapter.visibleStart = contactList.getFirstVisiblePosition();
                        contactAdapter.visibleEnd = contactList.getLastVisiblePosition();
                    }
                }

            });


            searchbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
                    // Hidden container: it becomes visible with a slide-in-left animation, the
                    // field takes focus and the keyboard is requested. Visible container:
                    // stopSearch clears the text and hides the keyboard, and the container stays
                    // visible.
                    if(searchContainer.getVisibility() == View.GONE) {
                        searchContainer.setVisibility(View.VISIBLE);
                        searchContainer.setAnimation(fadeIn);
                        search.requestFocus();
                        if (search != null) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }else {
                        stopSearch();
                    }
                }

            });

            // Clicking a toggle flips it before this listener runs. The clicked toggle is disabled
            // so it cannot be unchecked by a second tap, and the other two are enabled again.
            tbLocal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    tbLocal.setEnabled(false);
                    tbAll.setEnabled(true);
                    tbInational.setEnabled(true);

                    // The checked one of local and international gets the skin text color and the
                    // other gets black.
                    if(tbLocal.isChecked()) {
                        tbLocal.setTextColor(FNskin.defaultTextColor);
                        tbInational.setTextColor(Color.BLACK);
                    } else {
                        tbLocal.setTextColor(Color.BLACK);
                        tbInational.setTextColor(FNskin.defaultTextColor);
                    }

                    // When the tab really changes, selectedTab becomes 1, the other toggles are
                    // set to the opposite of this one's checked state, and the list is rebuilt.
                    if(selectedTab!=1){
                        selectedTab=1;
                        tbInational.setChecked(!tbLocal.isChecked());
                        tbAll.setChecked(!tbLocal.isChecked());
                        initList();

                    }
                }

            });

            // Same pattern as the local toggle, with selectedTab 0 and no change to text colors.
            tbAll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    tbAll.setEnabled(false);
                    tbInational.setEnabled(true);
                    tbLocal.setEnabled(true);

                    if(selectedTab!=0){
                        selectedTab=0;
                        tbInational.setChecked(!tbAll.isChecked());
                        tbLocal.setChecked(!tbAll.isChecked());
                        initList();

                    }
                }

            });

            // Same pattern as the local toggle, with selectedTab 2 and the text colors swapped the
            // other way.
            tbInational.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    tbInational.setEnabled(false);
                    tbAll.setEnabled(true);
                    tbLocal.setEnabled(true);

                    if(tbInational.isChecked()) {
                        tbLocal.setTextColor(Color.BLACK);
                        tbInational.setTextColor(FNskin.defaultTextColor);
                    } else {
                        tbLocal.setTextColor(FNskin.defaultTextColor);
                        tbInational.setTextColor(Color.BLACK);
                    }

                    if(selectedTab!=2){
                        selectedTab=2;
                        tbLocal.setChecked(!tbInational.isChecked());
                        tbAll.setChecked(!tbInational.isChecked());
                        initList();
                    }

                }
            });

            // Starting state: international checked and disabled, the other two unchecked and
            // enabled, and selectedTab 2 to match.
            tbLocal.setChecked(false) ;
            tbLocal.setEnabled(true);
            tbAll.setChecked(false);
            tbAll.setEnabled(true);
            tbInational.setEnabled(false);

            tbInational.setChecked(true);
            selectedTab = 2;

            initList();

        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }
 
    /**
     * Builds a new adapter from a copy of the static list that selectedTab picks. Any value
     * outside 0 to 2 leaves the list empty.
     */
    public void initList() {

        ArrayList<ContactItem> newContacts = new ArrayList<>();

        switch (selectedTab) {
            case 0:
                newContacts.addAll(PhoneUtil.gContactList);
                break;
            case 1:
                newContacts.addAll(PhoneUtil.gContactsLocal);
                break;
            case 2:
                newContacts.addAll(PhoneUtil.gContactsInter);
                break;
            default:
                break;
        }

        // Each call makes a new adapter, so the previous adapter's shown map is lost unless
        // saveState holds a copy.
        contactAdapter = new FNContactAdapter(getActivity(), newContacts, false);

        if (saveState != null){

            // Restored once; clearing saveState keeps later rebuilds, such as tab switches, from
            // reusing it.
            contactAdapter.shown = (HashMap<Integer, Boolean>) saveState.clone();

            saveState = null;
        }

        // Current search text is applied to the new adapter, so switching tabs during a search
        // keeps the filter.
        if (!search.getText().toString().isEmpty()){

            contactAdapter.toFilter = search.getText().toString();

            contactAdapter.getFilter().filter(search.getText().toString());
        }

        // The list only gets the adapter after its filter has been started.
        contactList.setAdapter(contactAdapter);

    }
 
    /**
     * Clears the search text, hides the cursor and the keyboard. Any exception, such as from a
     * null activity, is caught and ignored.
     */
    public void stopSearch() {
        try {
            // Clearing the text fires the TextWatcher, which acts only when state is not 2.
            search.setText("");
            search.setCursorVisible(false);

            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch(Exception e) {}
    }
 
    @Override
    public void onResume() {
        super.onResume();
    }
 
    /**
     * Applies the skin colors again to the checked toggles, the search container and the button
     * container, and redraws the list.
     */
    @Override
    public void updateInterface() {

        if(tbInational.isChecked()) {
            tbInational.setTextColor(FNskin.defaultTextColor);
        }
        if(tbLocal.isChecked()) {
            tbLocal.setTextColor(FNskin.defaultTextColor);
        }

        searchContainer.setBackgroundColor(FNskin.defaultBGColor);

        // Adapter and list may not exist yet, as when this runs before init; the exception is
        // swallowed.
        try {
            contactAdapter.notifyDataSetChanged();
            contactList.invalidateViews();
        } catch(Exception ignored) {}


        try {
            // Tints the button container's background with the skin color; if it fails, the stack
            // trace is printed and the rest of the method has already run.
            view.findViewById(R.id.btnContainer).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
         }
         catch(Exception e) {
             e.printStackTrace();
         }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {

                // Contacts are fetched and the list is set up only if the first requested
                // permission was granted. An empty results array counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    notAllowed.setVisibility(View.GONE);
                    // Contacts are fetched into PhoneUtil before init, since init checks the
                    // global contact list and goes to the splash screen without it.
                    PhoneUtil.fetchContacts(getActivity());
                    init();
                }

                return;
            }
        }
    }

    /**
     * Refreshes the current rows without rebuilding the adapter; exceptions, such as from a
     * missing adapter before init, are ignored.
     */
    public void updateList() {


        try{
            contactAdapter.notifyDataSetChanged();
            contactList.invalidateViews();

        } catch(Exception e){};



    }
}
