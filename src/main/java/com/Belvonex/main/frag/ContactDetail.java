/*
 * Fills the detail panel for a chosen contact. onCreateView finds the views and keeps the
 * inflater; the host then calls setSelectedContact, which sets the name and photo and adds one row
 * per number. The back button asks the host, cast to FNTabActivity, to hide the panel, so the
 * fragment works only inside that activity.
 */
package com.Belvonex.main.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.PhoneUtil;

/**
 * Contact info shown over the tab screen (activity_tab's contactInfo): the contact's photo, name
 * and numbers, each number with its country's flag.
 */
public class ContactDetail extends Fragment {

    private ImageView photo;
    private TextView name;
    private LinearLayout numbers;
    /**
     * Kept from onCreateView for addNumber, so setSelectedContact may run only after the view
     * exists.
     */
    private LayoutInflater inflater;

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public ContactDetail() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false);
        photo = (ImageView) rootView.findViewById(R.id.contactDetailPhoto);
        name = (TextView) rootView.findViewById(R.id.contactDetailName);
        numbers = (LinearLayout) rootView.findViewById(R.id.contactDetailNumbers);
        rootView.findViewById(R.id.contactDetailBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FNTabActivity) getActivity()).showContactInfo(false);
            }
        });
        return rootView;
    }

    /**
     * The device contacts hold one entry per number, so the contact's other numbers are the entries
     * with the same name.
     */
    public void setSelectedContact(ContactItem contact) {
        // A contact without a name is titled by its phone number.
        name.setText(contact.getName() != null ? contact.getName() : contact.getPhone());
        // An absent or empty image URI falls back to the default contact picture.
        if (contact.getImage() != null && !contact.getImage().toString().isEmpty()) {
            photo.setImageURI(contact.getImage());
        } else {
            photo.setImageResource(R.drawable.user_contact);
        }

        // Clears the rows of a previous contact, then lists the selected number first.
        numbers.removeAllViews();
        addNumber(contact);
        if (contact.getName() != null && PhoneUtil.gContactList != null) {
            for (ContactItem item : PhoneUtil.gContactList) {
                // Matches on an equal name and skips entries with the selected raw phone, so the
                // selected number is not listed twice. A contact without a name shows only its own
                // number.
                if (contact.getName().equals(item.getName()) && !contact.getRawPhone().equals(item.getRawPhone())) {
                    addNumber(item);
                }
            }
        }
    }

    private void addNumber(ContactItem item) {
        View row = inflater.inflate(R.layout.contact_detail_number, numbers, false);
        ((TextView) row.findViewById(R.id.contactDetailPhone)).setText(item.getPhone());
        ((TextView) row.findViewById(R.id.contactDetailPhoneType)).setText(item.isMobile() ? R.string.screens_mobile : R.string.screens_phone);
        ImageView flag = (ImageView) row.findViewById(R.id.contactDetailFlag);
        // A missing ISO code, or a lookup that returns 0, hides the flag. INVISIBLE keeps the
        // flag's space, so the numbers stay aligned across rows.
        int res = item.getCountryIso() != null ? PhoneUtil.getFlag(item.getCountryIso()) : 0;
        if (res == 0) {
            flag.setVisibility(View.INVISIBLE);
        } else {
            flag.setImageResource(res);
        }
        numbers.addView(row);
    }
}
