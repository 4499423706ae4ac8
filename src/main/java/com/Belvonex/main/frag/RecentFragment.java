/*
 * Shows the recent-calls list with a sliding dial pad, and turns a typed or tapped number into a
 * contact for the call-modes screen. All widget wiring happens once in onViewCreated; later view
 * creations reuse the cached view and skip it. While the pad is shown, typing mirrors the number
 * into a second field and the static tempNumber, checks it with libphonenumber and, when it is
 * valid and the network is up, fetches a rate. callTo then settles on a local contact, a cached or
 * fresh rate reply, or the raw typed text, and calls showCallModes on the hosting FNTabActivity.
 * The static isDialpadshown and tempNumber keep the pad's state across fragment instances.
 */
package com.Belvonex.main.frag;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Interaction.RequestListener;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.adapters.ContactsAdapter;
import com.Belvonex.main.adapters.FNDialAdapter;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentFragment extends BaseFrag{
	protected ImageView dialpadBtn;
	private static RecentFragment thiz;
	protected View dialpadContainer;
	private View dialpad_background;
	private EditText fakeNumber;
	/**
	 * Package-private so the padding animator listeners can set its top padding.
	 */
	View listContainer;
	private View optionscontainer;
    private RelativeLayout.LayoutParams headerParam;
    private ImageView vBtnOptions;
	
	private int bottomOffset;
	
	/**
	 * Static, so every instance shares the pad's open state and a recreated view can reopen the
	 * pad; showDialpad sets it before changing any view.
	 */
	public static boolean isDialpadshown = false;
    /**
     * Contact that callTo and the list clicks hand to the call-modes screen; the text watcher
     * replaces it with a new ContactItem on every change of six or more characters, and a rate
     * reply may swap in customItem.
     */
    private ContactItem selectedContact;
    
	private Drawable normState;
	/**
	 * Set by a long press on the 0 key so that the click delivered when the same press ends
	 * inserts nothing.
	 */
	private boolean mIsLong = false;
	private Timer mTimer;

	protected GridView vDialGrid;
	protected ListView lvContacts;
	protected ContactsAdapter contactsAdapter;
	protected ArrayList<ContactItem> recentList;
	protected HashMap<String,Integer> recentListCount;
	protected View vBtnCall;
	protected View view;
	protected View ratesloader;
	protected EditText vTxtNum;
	protected View vHeader;
    public boolean needClear = false;
		
	private ContactItem customItem;
	/**
	 * Rate from the latest successful lookup, cleared to null by an error reply and passed on
	 * together with the contact.
	 */
	private FNRateItem rate;
	/**
	 * Set by the text watcher from libphonenumber's validity check; callTo uses it to choose
	 * between a fresh rate request and formatting the parsed number.
	 */
	private boolean numValid;
	
	/**
	 * Creates a fresh fragment and stores it in the static thiz, replacing any earlier instance.
	 */
	public static RecentFragment newInstance(){
		thiz = new RecentFragment();
		return thiz;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((FNTabActivity)getActivity()).recentFragment = this;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if(view == null)
			view = inflater.inflate(R.layout.fragment_recent, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// A non-null vDialGrid means the cached view is already wired; only reopen the pad for an
		// empty history and refresh the list, then skip the setup below.
		if(vDialGrid != null){
			if(recentList != null &&  recentList.size() == 0 && !isDialpadshown){
				showDialpad(true);
			}
			if(contactsAdapter != null)
				contactsAdapter.notifyDataSetChanged();
			return;
		}
		fakeNumber = (EditText)v.findViewById(R.id.fake_dial_num_txt);
		v.findViewById(R.id.showDialpad2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialpad(true);
			}
		});
		
		v.findViewById(R.id.clearPhone);
		// Wipes both number fields and the static tempNumber together so none of them brings the
		// old number back.
		v.findViewById(R.id.fake_clearPhone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fakeNumber.setText("");
				vTxtNum.setText("");
				tempNumber = "";
			}
		});
		
		vDialGrid = (GridView)v.findViewById(R.id.dialpad_grid);
		
		listContainer = v.findViewById(R.id.listContainer);
		vDialGrid.setAdapter(new FNDialAdapter(getActivity()));
		lvContacts = (ListView)v.findViewById(R.id.contactsList);
		
		// Must run after lvContacts is looked up, since it sets the list's adapter.
		updateRecent();
		dialpadContainer = v.findViewById(R.id.dialpad_container);
		dialpad_background = v.findViewById(R.id.dialpad_background);
		
		v.findViewById(R.id.clearRecent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick toggles the options panel, closing it when it is open, before the
				// confirm dialog appears.
				vBtnOptions.performClick();
				Const.showDialog(getActivity(),getString(R.string.attention), getString(R.string.removeRecent), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive choice clears the stored history and reloads the list.
						DBController.getInstance().clearRecent();
						updateRecent();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
			}
		});
		
		
		lvContacts.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starting a finger scroll on the list slides the open pad away.
				if(isDialpadshown && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					showDialpad(false);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		ratesloader = v.findViewById(R.id.ratesLoader);
		ratesloader.setVisibility(View.INVISIBLE);
		
		v.findViewById(R.id.clearPhone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                int length = vTxtNum.getText().length();
                // With a selection, delete it and leave the cursor at its start; e.g. "12345" with
                // "23" selected becomes "145" with the cursor after "1".
                if(Math.abs(vTxtNum.getSelectionStart() - vTxtNum.getSelectionEnd()) > 0){
                            int pos = vTxtNum.getSelectionStart();
                            StringBuffer sb = new StringBuffer(vTxtNum.getText().toString());
                            sb.replace(vTxtNum.getSelectionStart(), vTxtNum.getSelectionEnd(), "");
                            vTxtNum.setText(sb);
                            vTxtNum.setSelection(pos);
                    
                }else{
                        // Without a selection, delete the character before the cursor: "12345"
                        // with the cursor at 3 becomes "1245" with the cursor at 2; with the
                        // cursor at 0 the index is bumped to 1, so the first character is removed
                        // instead.
                        if (length > 0) {
                                int charIndex = vTxtNum.getSelectionStart();
                                String text = vTxtNum.getText().toString();
                                if( charIndex-1< 0)
                                        charIndex++;
                                text = text.substring(0, charIndex-1) + text.substring(charIndex);
                                vTxtNum.setText(text);
                                vTxtNum.setSelection(charIndex-1);
                        }
                }
			}
		});
		// Returning false leaves the long press unconsumed, so the normal click can still run
		// afterwards; it then finds an empty field and changes nothing.
		v.findViewById(R.id.clearPhone).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vTxtNum.setText("");
				tempNumber = "";
				return false;
			}
		});

		// Converts -30 dp to pixels for the current screen; at a density of 2.0 this gives -60.
		bottomOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -30, getResources().getDisplayMetrics());
		
		vTxtNum = (EditText)v.findViewById(R.id.dial_num_txt);
        // From API 11 the field is made selectable so the cursor and selection used by the dial
        // keys and delete button can be placed; older versions get TYPE_NULL and are only made
        // focusable.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
                vTxtNum.setRawInputType(InputType.TYPE_CLASS_TEXT);
                vTxtNum.setTextIsSelectable(true);
          } else {
                vTxtNum.setRawInputType(InputType.TYPE_NULL); 
                vTxtNum.setFocusable(true);
          }
		
		vTxtNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.d("","");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				Logger.d("","");
			}
			
			

			@Override
			public void afterTextChanged(Editable s) {
				// Only changes made while the pad is shown are mirrored and checked; text set with
				// the pad hidden leaves tempNumber, the call button and the rate untouched.
				if(isDialpadshown){
					fakeNumber.setText(s.toString());
					tempNumber = vTxtNum.getText().toString();
					// Under six characters, e.g. "12345", the call button stays disabled and no
					// parsing or lookup happens.
					if(s.length() < 6){
						vBtnCall.setEnabled(false);
					}
					else{
						vBtnCall.setEnabled(true);
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						selectedContact = new ContactItem();
						try {
							// Numbers without a leading "+" are read as national numbers of
							// Const.currentCountryIso; a parse failure is only logged.
							Phonenumber.PhoneNumber numberProto = phoneUtil.parse(s.toString(), Const.currentCountryIso);
							if(phoneUtil.isValidNumber(numberProto)){
								numValid = true;
								if(Const.isConnectedNetwork()){
									ratesloader.setVisibility(View.VISIBLE);
									// The rate query uses the country code followed by the
									// national significant number, so "+44 20..." is sent as
									// "4420..." and "+39 06..." keeps its zero as "3906...".
									String url = String.format(Const.GET_RATE,Const.APP_ID,""+numberProto.getCountryCode()+phoneUtil.getNationalSignificantNumber(numberProto));
									Interaction.getInstance().sendRequestA(false,url, null, new RequestListener() {
										
										@Override
										public void onReceived(JSONObject jsonObject) {
											try {
												// An "error" flag in the reply clears rate and shows
												// the server's message as a toast.
												if(jsonObject.getBoolean("error")){
													rate = null;
													Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

												}else{
													Gson gson = new Gson();
                                                    // The "rates" member is read as a JSON string and
                                                    // turned into an FNRateItem by Gson.
                                                    rate = gson.fromJson(jsonObject.getJSONObject("data").getString("rates"), FNRateItem.class);                                                   
                                                    // The button is re-enabled only if the field still
                                                    // holds six or more characters when the reply
                                                    // arrives.
                                                    if(vTxtNum.getText().length() >= 6){  
                                                            vBtnCall.setEnabled(true);   
                                                    }
                                                    customItem = new ContactItem();
                                                    customItem.setName(s.toString());
                                                    customItem.setPhone(s.toString());
                                                    try {
                                                            // A failing ISO lookup is logged and leaves the item
                                                            // without a country ISO.
                                                            customItem.setCountryIso(PhoneUtil.getIso(s.toString()));
                                                    } catch (Exception e) {
                                                            e.printStackTrace();
                                                    }
                                                    selectedContact = customItem;
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											// Hides the loader after every reply, including one
											// whose JSON could not be read.
											ratesloader.setVisibility(View.INVISIBLE);	
										}
										@Override
										public void onError(VolleyError volleyError) {
											super.onError(volleyError);
											rate = null;
                                            try {
                                                    // Hidden through runOnUiThread; if the fragment is
                                                    // detached, getActivity() returns null and the
                                                    // resulting exception is caught and logged.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                ratesloader.setVisibility(View.INVISIBLE);   	
                                                        }
                                                    });
                                            } catch (Exception e) {
                                                    e.printStackTrace();
                                            }
										}
                                        
									});
								}
							}
							else
								numValid = false;
						} catch (NumberParseException e) {
            				e.printStackTrace();
            			}
					}
						
				}
			}
		});
		
		vHeader = v.findViewById(R.id.headerContainer);
		vBtnOptions = (ImageView)v.findViewById(R.id.del_btn);
		optionscontainer = v.findViewById(R.id.optionsContainer);
		
        vBtnOptions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the options panel between shown and gone and swaps the button's
                // icon to match.
                if(optionscontainer.getVisibility() == View.VISIBLE){
                    optionscontainer.setVisibility(View.GONE);
                    vBtnOptions.setImageResource(R.drawable.options);
                }else{
                    optionscontainer.setVisibility(View.VISIBLE);
                    vBtnOptions.setImageResource(R.drawable.options_shown);
                }
            }
        });
        vTxtNum.setLongClickable(true);
		
		vBtnCall = v.findViewById(R.id.call);
		vBtnCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
                // Six or more characters in the mirrored field, or an open pad, sends the real
                // number field to callTo.
                if(isDialpadshown || fakeNumber.getText().toString().length()>5){  
                    callTo(vTxtNum.getText().toString());
                }
                else{
                    // Without a typed number, call the most recent contact
                    if(contactsAdapter != null && contactsAdapter.getCount() > 0 && !contactsAdapter.getItem(0).getPhone().equals(getString(R.string.unknown))){

                        selectedContact = contactsAdapter.getItem(0);

                        CallModesFragment.isNeedDsd = true;
                        getCallModesFragment().setSelectedContact(selectedContact);
                        ((FNTabActivity)getActivity()).showCallModes(true);
                    }
                }
			}
		});
		
		dialpadBtn = (ImageView)v.findViewById(R.id.showDialpad);
		
		dialpadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialpad(!isDialpadshown);
			}
		});
		
		
		vDialGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				hideKeyboard();
				// Keys insert only while the field holds 30 characters or fewer, so its length can
				// reach 31 at most.
				if(vTxtNum.getText().toString().length() <= 30){
					if(mIsLong){
						mIsLong = false;
					}
					else{
						StringBuffer sb = new StringBuffer(vTxtNum.getText());
						// Positions 0 to 8 insert the digits 1 to 9 (position 4 gives "5"), 9
						// gives "*", 10 gives "0" and 11 gives "#", each at the cursor.
						if(position == 9){
							sb.insert(vTxtNum.getSelectionStart(), "*");
						}else if(position == 10){
							sb.insert(vTxtNum.getSelectionStart(), "0");
						}else if(position == 11){
							sb.insert(vTxtNum.getSelectionStart(), "#");
						}else{
							if(sb.length()==0){
								sb.insert(0, String.valueOf(position+1));
							}
							else{
								sb.insert(vTxtNum.getSelectionStart(), String.valueOf(position+1));
							}
						}
						// The cursor is read before setText replaces the text and is put back one
						// place after the inserted key; a failing setSelection is silently
						// ignored.
						int pos = vTxtNum.getSelectionStart();
						vTxtNum.setText(sb);
						try {
							vTxtNum.setSelection(pos+1);
						} catch (Exception e) {
						}
					}
				}
			}
		});
		
		vDialGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(vTxtNum.getText().toString().length() <= 30){
					hideKeyboard();
					// A long press on the 0 key inserts "+" at the cursor instead; other keys do
					// nothing on a long press.
					if(position == 10){
						mIsLong = true;
						StringBuffer sb = new StringBuffer(vTxtNum.getText());
						sb.insert(vTxtNum.getSelectionStart(), "+");
						int pos = vTxtNum.getSelectionStart();
						vTxtNum.setText(sb);
						try {
							vTxtNum.setSelection(pos+1);
						} catch (Exception e) {
						}
					}
				}
				// Returning false lets the grid also deliver a click when the press ends; the
				// mIsLong flag makes that click insert nothing.
				return false;
			}
		});
		

		lvContacts.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				selectedContact = contactsAdapter.getItem(position);
				// Entries named with the localized unknown label do not open the call-modes
				// screen.
				if(!selectedContact.getName().equals(getString(R.string.unknown))){
					CallModesFragment.isNeedDsd = true;
					getCallModesFragment().setSelectedContact(selectedContact);
					((FNTabActivity)getActivity()).showCallModes(true);
				}
			}
		});
		applySkin(v);
		// When the pad was open in an earlier instance, reopen it and restore tempNumber; because
		// the pad is already flagged as shown, the text watcher mirrors the number and may start a
		// rate check.
		if(isDialpadshown){
			showDialpad(true);
			vTxtNum.setText(tempNumber);
		}
		// A restored non-empty number asks for the header to be shown.
		if(tempNumber!=null && !tempNumber.isEmpty())
			showHeader(true);
		// An empty call history opens the pad at once.
		if(recentList != null && recentList.size() == 0 && !isDialpadshown){
			showDialpad(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // On this fragment's own tab with the pad open, a pending needClear empties the number; on
        // any other tab the request is dropped. Call modes are hidden on every resume.
        if(FNTabActivity.selectedTab == ((FNTabActivity)getActivity()).position(1)){
            if(isDialpadshown && needClear){
                    vTxtNum.setText("");
                    needClear = false;
            }
        }else{
            if(needClear)
                    needClear = false;
        }
		((FNTabActivity)getActivity()).showCallModes(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void updateInterface() {
	}
	
	public void updateRecent(){
		try {
			recentList = new ArrayList<ContactItem>();
			// Copies the stored recent set into a list, sorts it by ContactItem's natural order,
			// and gives the per-number counts to a new adapter.
			recentList = new ArrayList<ContactItem>(DBController.getInstance().getRecentSet());
			recentListCount = DBController.getInstance().getRecentCount();
			
			Collections.sort(recentList);
			contactsAdapter = new ContactsAdapter(getActivity(), R.layout.contacts_row, recentList, true);
			contactsAdapter.setRecentListcount(recentListCount);
			lvContacts.setAdapter(contactsAdapter);
		} catch (Exception e) {
			// On any failure the error is logged and recentList becomes empty, which makes
			// onViewCreated open the pad; the list view keeps whatever adapter it had before.
			Logger.e(this, e);
			recentList = new ArrayList<ContactItem>();
		}
	}
	
	private void applySkin(View v){
		vDialGrid.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				final float currentXPosition = me.getX();
				final float currentYPosition = me.getY();
				// pointToPosition returns -1 when the touch is off every key; getChildAt then
				// gives null and nothing is highlighted.
				int position = vDialGrid.pointToPosition((int) currentXPosition, (int) currentYPosition);
				final View tv = vDialGrid.getChildAt(position);
				if(tv != null && me.getAction() == MotionEvent.ACTION_DOWN){
					// Briefly highlight the pressed key
					tv.setBackgroundColor(FNskin.defaultBGColor);
                    // The key shows the default colour for 80 ms before the pad colour is
                    // restored.
                    new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tv.setBackgroundColor(FNskin.padBGColor);
						}
					}, 80);
                }
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
	            }
	            // Returning false leaves the touch to the grid, so item clicks and long clicks
	            // still fire.
	            return false;
			}
		});
		
	}
	
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		View v = getActivity().getCurrentFocus();
		// The keyboard is hidden only when some view in the activity holds focus.
		if(v != null){
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	public void showDialpad(boolean show){
		
		Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
		Animation bottom_down = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);

		isDialpadshown = show;
		if(show){
			dialpadBtn.setImageResource(R.drawable.hide_dialpad);
			// Opening with fewer than six characters disables calling, the same threshold the text
			// watcher uses.
			if(vTxtNum.getText() ==null  || vTxtNum.getText().toString().length() < 6){
				vBtnCall.setEnabled(false);
			}

			dialpadContainer.startAnimation(bottomUp);
			dialpadContainer.setVisibility(View.VISIBLE);
			if(vHeader.getVisibility() == View.GONE)
				showHeader(true);
		}
		else{
			ratesloader.setVisibility(View.INVISIBLE);
			// Closing always re-enables the call button; a click then calls the top recent entry
			// unless the mirrored field holds six or more characters.
			vBtnCall.setEnabled(true);
			dialpadBtn.setImageResource(R.drawable.show_dialpad);
			dialpadContainer.startAnimation(bottom_down);
			dialpadContainer.setVisibility(View.GONE);
			// The header is hidden only when no number is left in the field.
			if(vTxtNum.getText().toString().isEmpty()){
				showHeader(false);
			}
		}
	}
	
	public void showHeader(boolean show){
	}

	/**
	 * Static copy of the typed number written by the text watcher; it outlives the view and is put
	 * back into the field when a recreated view reopens the pad.
	 */
	private static String tempNumber;
	
	/**
	 * Number text of the last rate reply in callTo; a repeat call with the same text and a named
	 * contact reuses the stored contact and rate without a new request.
	 */
	private String lastCheckedNum = "";
	/**
	 * Works from the number field's current text rather than from the phone argument.
	 */
	private void callTo(String phone) {
		// Input longer than 16 characters ends here with no action.
		if(vTxtNum.getText().toString().length() > 16){
		}
		else{
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber numberProto = null;
			try {
				// Over 11 characters without "+" is treated as an international number; any other
				// number is parsed as it stands.
				if(vTxtNum.getText().toString().length() > 11 && !vTxtNum.getText().toString().startsWith("+")){
					// E.g. "447911123456" (12 characters) is parsed as "+447911123456".
					numberProto = phoneUtil.parse("+"+vTxtNum.getText().toString(), Const.currentCountryIso);
				}else
					numberProto = phoneUtil.parse(vTxtNum.getText().toString(), Const.currentCountryIso);
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
			
			
			String num = "";
			// A parse failure leaves numberProto null, so the raw text is used as the lookup key.
			if(numberProto == null){
				num = vTxtNum.getText().toString();
			}else{
				// Country code plus national significant number, e.g. 44 and 7911123456 give
				// "447911123456".
				num = ""+numberProto.getCountryCode()+phoneUtil.getNationalSignificantNumber(numberProto);
			}
			
			ContactItem tempContact;
			// Offline, only a matching local contact opens the call-modes screen; with no match
			// the call does nothing.
			if(!Const.isConnectedNetwork()){
				tempContact = PhoneUtil.findContactByPhone(num);
				if(tempContact != null){
					CallModesFragment.isNeedDsd = true;
					getCallModesFragment().setSelectedContact(tempContact);
					((FNTabActivity)getActivity()).showCallModes(true);
				}
			}else{
				// Online, a matching local contact wins over any rate lookup and is shown without
				// a rate.
				if(selectedContact != null){
					tempContact = PhoneUtil.findContactByPhone(num);
					if(tempContact != null){
						selectedContact = tempContact;
						getCallModesFragment().setSelectedContact(selectedContact);
						((FNTabActivity)getActivity()).showCallModes(true);
						return;
					}
				}
				if(selectedContact == null)
					selectedContact = new ContactItem();

				if(!numValid){
					final String s = vTxtNum.getText().toString();
					// A repeat of the last checked text with a named contact skips the request and
					// reuses the stored rate, which may be null.
					if(s.equals(lastCheckedNum) && selectedContact != null && selectedContact.getName() != null){
                            getCallModesFragment().setSelectedContact(selectedContact, rate);
                            ((FNTabActivity)getActivity()).showCallModes(true);
						return;
					}
					// The rate request sends the typed text as it stands, not the normalized num.
					String url = String.format(Const.GET_RATE,Const.APP_ID,s);
					ratesloader.setVisibility(View.VISIBLE);
					ratesloader.setVisibility(View.VISIBLE);
					Interaction.getInstance().sendRequestA(false, url, null, new RequestListener() {
						@Override
						public void onReceived(JSONObject jsonObject) {
							boolean isok = false;
							try {	
								// Recorded before the reply is examined, so an error reply also
								// counts as checked for the repeat shortcut.
								lastCheckedNum = s;
								if(jsonObject.getBoolean("error")){
									rate = null;
									Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
								}else{
									Gson gson = new Gson();
                                    rate = gson.fromJson(jsonObject.getJSONObject("data").getString("rates"), FNRateItem.class);                                                   
                                    if(vTxtNum.getText().length() >= 6){  
                                            vBtnCall.setEnabled(true);   
                                    }
									customItem = new ContactItem();
									customItem.setName(s);
									// "rates" is read again as an object for its phone, which gets
									// a "+" and is formatted by getFormatedPhone.
									customItem.setPhone(getFormatedPhone("+"+jsonObject.getJSONObject("data").getJSONObject("rates").getString("phone")));
                                    try {
                                            customItem.setCountryIso(rate.getCountryIso().toLowerCase());
                                    } catch (Exception e) {
                                            e.printStackTrace();
                                    }
                                    selectedContact = customItem;
                                    getCallModesFragment().setSelectedContact(selectedContact, rate);
									((FNTabActivity)getActivity()).showCallModes(true);
									isok = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ratesloader.setVisibility(View.INVISIBLE);
							// An error flag or unreadable JSON falls back to the typed text as
							// both name and phone, shown without a rate.
							if(!isok){
								selectedContact.setName(vTxtNum.getText().toString());
								selectedContact.setPhone(vTxtNum.getText().toString());
                                getCallModesFragment().setSelectedContact(selectedContact ,null);
								((FNTabActivity)getActivity()).showCallModes(true);
							}
						}
						
						@Override
						public void onError(VolleyError volleyError) {
							// A failed request only hides the loader: call modes stay closed and
							// lastCheckedNum is not updated.
							super.onError(volleyError);
                            try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                ratesloader.setVisibility(View.INVISIBLE);   	
                                        }
                                    });
                            } catch (Exception e) {
                                    e.printStackTrace();
                            }
						}
					});
				}else{
					// A valid number proceeds only when the selected contact has no name or a name
					// equal to the typed text; otherwise nothing opens.
					if(vTxtNum.getText().toString().equals(selectedContact.getName()) || selectedContact.getName() == null){
						if(selectedContact.getName() == null)
							selectedContact.setName(vTxtNum.getText().toString());
						String formatedNumber;
						if(numberProto == null){
							formatedNumber = vTxtNum.getText().toString();
						}
						else
							formatedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replaceFirst(" ", "-");

						selectedContact.setPhone(formatedNumber);
                        getCallModesFragment().setSelectedContact(selectedContact, rate);
						((FNTabActivity)getActivity()).showCallModes(true);
					}
				}
			}
		}
	}
	
	/**
	 * Formats a number in international form with its first space turned into a hyphen; an input
	 * libphonenumber cannot parse is returned unchanged.
	 */
	public String getFormatedPhone(String phone){
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber numberProto = null;
		try {
			numberProto = phoneUtil.parse(phone, Const.currentCountryIso);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		if(numberProto != null){
			return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replaceFirst(" ", "-");
		}
		else
			return phone;
	}
}
