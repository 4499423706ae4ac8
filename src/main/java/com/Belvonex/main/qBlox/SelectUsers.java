package com.Belvonex.main.qBlox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.adapters.FNUsersSelector;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks the members of a new group chat among the IM users who are phone contacts. OK writes
 * their ids into the dialog being built in ChatHelper and returns RESULT_OK.
 */
public class SelectUsers extends BaseActivity
{

    private ListView usersList;
    private FNUsersSelector usersSelector;
    private EditText search;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);
        usersList = (ListView) findViewById(R.id.usersList);
        search = (EditText) findViewById(R.id.search);
        // The group's name and photo were chosen on the screen before.
        findViewById(R.id.dialogNameContainer).setVisibility(View.GONE);

        // Each IM user whose phone matches a contact is listed, tagged with the user's id.
        ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
        // An IM user whose phone matches no contact is left out and cannot be picked on this
        // screen.
        HashMap<Integer, String> users = DBController.getInstance().getIMUsers();
        for (Map.Entry<Integer, String> entry : users.entrySet())
        {
            ContactItem contactItem = PhoneUtil.findContactByPhone(entry.getValue());
            if (contactItem != null)
            {
                // The row carries the user's id alongside the contact's own data.
                contactItem.setBloxId(entry.getKey());
                contacts.add(contactItem);
            }
        }

        usersSelector = new FNUsersSelector(this, contacts, false);
        usersSelector.notClearFilter = true;
        usersList.setAdapter(usersSelector);

        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit filters the list again by the whole text typed so far, including when
                // it is emptied.
                usersSelector.getFilter().filter(s);
            }
        });
    }

    public void onBackClick(View view)
    {
        // Back sets no result, so the caller gets RESULT_CANCELED and the dialog's occupants stay
        // as they were.
        onBackPressed();
    }

    public void onOkClick(View view)
    {
        // ChatHelper must already hold the dialog begun on the screen before. This screen only
        // fills in its occupants.
        ChatHelper.getInstance().getDialog().setOccupantsIds(usersSelector.getUsers());
        setResult(RESULT_OK);
        finish();
    }
}
