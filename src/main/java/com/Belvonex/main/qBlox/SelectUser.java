/*
 * Lists contacts a chat can be started with and records the chosen one in ChatHelper, then
 * finishes with RESULT_OK so the caller reads the choice from there. With the isSms extra set,
 * every phone contact is shown, and those that match an IM user from DBController get that user's
 * id through setBloxId. Without it, only contacts that match an IM user are shown. Typing in the
 * search box filters the adapter, and onOkClick lets the typed text stand in for a contact.
 */
package com.Belvonex.main.qBlox;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.adapters.FNContactAdapter;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectUser extends BaseActivity
{

    private ListView usersList;
    private boolean isSms = false;
    private FNContactAdapter tmpContactsAdapter;
    private EditText search;
    /**
     * Intent extra key the caller sets to true to get the SMS listing; when it is absent the value
     * is false.
     */
    public static final String IS_SMS = "isSms";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);
        usersList = (ListView) findViewById(R.id.usersList);
        isSms = getIntent().getBooleanExtra(IS_SMS, false);
        search = (EditText) findViewById(R.id.search);

        // Filled differently in each mode below; in both, an entry that matches an IM user carries
        // that user's id.
        ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
        HashMap<Integer, String> users = DBController.getInstance().getIMUsers();
        if (isSms)
        {
            // addAll copies references, so setBloxId below also changes the objects held in
            // PhoneUtil.gContactList.
            contacts.addAll(PhoneUtil.gContactList);

            // Maps a contact's raw phone to the IM user id, so the pass over contacts needs one
            // lookup per contact instead of a search per user. If two users resolve to the same
            // raw phone, the last one visited wins, and HashMap visit order is unspecified.
            HashMap<String, Integer> ids = new HashMap<String, Integer>();
            for (Map.Entry<Integer, String> entry : users.entrySet())
            {
                Integer key = entry.getKey();
                String value = entry.getValue();

                // An IM user whose phone matches no phone contact adds nothing to the map.
                ContactItem contactItem = PhoneUtil.findContactByPhone(value);
                if (contactItem != null)
                    ids.put(contactItem.getRawPhone(), key);
            }

            for (int i = 0; i < contacts.size(); i++)
            {
                String key = contacts.get(i).getRawPhone();
                // Contacts with no matching user keep whatever bloxId they already had.
                if (ids.get(key) != null)
                    contacts.get(i).setBloxId(ids.get(key));
            }
        }
        else
        {
            for (Map.Entry<Integer, String> entry : users.entrySet())
            {
                Integer key = entry.getKey();
                String value = entry.getValue();

                // Here the list holds only matched contacts, so an IM user with no phone contact
                // is not listed at all.
                ContactItem contactItem = PhoneUtil.findContactByPhone(value);
                if (contactItem != null)
                {
                    contactItem.setBloxId(key);
                    contacts.add(contactItem);
                }
            }
        }


        tmpContactsAdapter = new FNContactAdapter(this, contacts, false);
        tmpContactsAdapter.notClearFilter = true;
        usersList.setAdapter(tmpContactsAdapter);
        dialogNameContainer = findViewById(R.id.dialogNameContainer);
        // The name field in this layout is hidden here.
        dialogNameContainer.setVisibility(View.GONE);
        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                ContactItem contactItem = tmpContactsAdapter.getItem(position);
                // Both the id and the contact are stored before finishing, since createDialog
                // passes nothing back in the result intent.
                ChatHelper.getInstance().setRecipientUserId(contactItem.getBloxId());
                ChatHelper.getInstance().setSelectedUser(tmpContactsAdapter.getItem(position));
                createDialog();
            }
        });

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

                // Filters on each edit with the whole current text; the adapter decides how
                // entries match.
                tmpContactsAdapter.getFilter().filter(s);
            }
        });

    }


    private View dialogNameContainer;
    private static final int PICK_IMAGE_REQUEST = 101;


    private void createDialog()
    {
        setResult(RESULT_OK);
        finish();

    }

    public void onBackClick(View view)
    {
        onBackPressed();
    }

    public void selectImage(View view)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    /**
     * Builds a contact from whatever is typed in the search box, as its phone and its name, without
     * checking it, so an empty string is accepted as the phone.
     */
    public void onOkClick(View view)
    {

        // No bloxId is set here and setRecipientUserId is not called, so ChatHelper's recipient id
        // is left as it was.
        ContactItem contactItem = new ContactItem();
        contactItem.setPhone(search.getText().toString());
        contactItem.setName(search.getText().toString());
        ChatHelper.getInstance().setSelectedUser(contactItem);
        createDialog();

    }
}
