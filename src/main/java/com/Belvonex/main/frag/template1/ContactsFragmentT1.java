/*
 * Contacts list with tabs and a search box. initList copies the list for the selected tab (all,
 * local or international contacts from PhoneUtil) into a new FNContactAdapterT1, restores any
 * saved shown map, and reapplies the current search text before attaching the adapter. init adds
 * search handling: touching the box marks a search as started and shows a cancel button, text
 * changes filter only after that, and cancel stops the search, rebuilds the list and clears the
 * flag. updateInterface applies the skin colours.
 */
package com.Belvonex.main.frag.template1;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.FNContactAdapterT1;
import com.Belvonex.main.frag.ContactsFragment;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsFragmentT1 extends ContactsFragment {

    /**
     * Reuses the static fragment field inherited from ContactsFragment, creating this subclass
     * only when that field is still null.
     */
    public static ContactsFragment newInstance() {
        if (fragment == null)
            fragment = new ContactsFragmentT1();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(this, " onCreateView");
        // Inflated once and then cached, as in the other fragments here.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_contacts_t1, container, false);
        }
        return view;
    }

    /**
     * Set by touching the search box and cleared by cancel; while it is false, text changes do not
     * filter the list.
     */
    private boolean startSearch = false;

    @Override
    public void initList() {
        // Hides the call-modes popup before the list is rebuilt.
        getCallModesFragment().selfHide();
        // A fresh copy, so the adapter never holds the shared PhoneUtil list itself.
        ArrayList<ContactItem> tmpContactList = new ArrayList<ContactItem>();
        // Any tab index outside 0 to 2 leaves the list empty.
        switch (selectedTab) {
            case 0:
                tmpContactList.addAll(PhoneUtil.gContactList);
                break;
            case 1:
                tmpContactList.addAll(PhoneUtil.gContactsLocal);
                break;
            case 2:
                tmpContactList.addAll(PhoneUtil.gContactsInter);
                break;
        }

        contactAdapter = new FNContactAdapterT1(getActivity(), tmpContactList, false);
        // When saveState is present, a clone of it becomes the new adapter's shown map, and the
        // field is cleared so it is applied to one rebuild only.
        if (saveState != null) {
            contactAdapter.shown = (HashMap) saveState.clone();
            saveState = null;
        }
        // Reapplies any text still in the search box, so a rebuilt list keeps the filter the user
        // sees.
        if (!search.getText().toString().isEmpty()) {
            contactAdapter.toFilter = search.getText().toString();
            contactAdapter.getFilter().filter(search.getText().toString());
        }
        contactList.setAdapter(contactAdapter);
    }

    @Override
    public void updateInterface() {

        // Only one tab label is recoloured: the international one when tab 2 is selected,
        // otherwise the local one.
        if (selectedTab == 2) {
            tbInational.setTextColor(FNskin.defaultTextColor);
        } else {
            tbLocal.setTextColor(FNskin.defaultTextColor);
        }

        searchContainer.setBackgroundColor(FNskin.defaultBGColor);
        // Any exception from the refresh is swallowed, for example when contactAdapter is still
        // null because initList has not run yet.
        try {
            contactAdapter.notifyDataSetChanged();
            contactList.invalidateViews();
        } catch (Exception ex) {
        }
        try {
            // Tints btnContainer's background drawable in place with SRC_IN; a missing view or
            // background throws, and the exception is only printed.
            view.findViewById(R.id.btnContainer).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void init() {
        super.init();

        // The cancel button starts hidden and appears once the search box is touched.
        vBtnCancel.setVisibility(View.GONE);
        vBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // initList runs after stopSearch and reapplies any text still in the box; clearing
                // startSearch afterwards stops text changes from filtering until the box is
                // touched again.
                stopSearch();
                initList();
                v.setVisibility(View.GONE);
                startSearch = false;
            }
        });

        search.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                search.setCursorVisible(true);
                vBtnCancel.setVisibility(View.VISIBLE);
                startSearch = true;
                // Returning false lets the text field handle the touch as usual, so focus and
                // cursor placement still happen.
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (startSearch) {
                    if (contactAdapter != null) {
                        // toFilter is updated together with the filter call, so the adapter's
                        // stored query always matches the one being applied.
                        contactAdapter.toFilter = cs.toString();
                        contactAdapter.getFilter().filter(cs);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }
}
