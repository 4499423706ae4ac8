/*
 * Adds tap-to-select to FNContactAdapter's rows. Each tap toggles a contact in or out of a
 * selection keyed by its raw phone number, and selected rows are highlighted in light gray.
 * getUsers and getUsersName return the selected ids and names to the caller.
 */
package com.Belvonex.main.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.Belvonex.main.R;
import com.Belvonex.main.model.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FNUsersSelector extends FNContactAdapter {

	/**
	 * Both maps use the same raw-phone keys and are always updated together. Contacts that share a
	 * raw phone share one entry.
	 */
	private HashMap<String,Integer>selectedUsers = new HashMap<String,Integer>();
	private HashMap<String,String>selectedUsersName = new HashMap<String,String>();

	public FNUsersSelector(Context context, List<ContactItem> arrayList,
			boolean recently) {
		super(context, arrayList, recently);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final String id = getItem(position).getRawPhone();
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(selectedUsers.containsKey(id))
				{
					v.findViewById(R.id.mainLayer).setBackgroundResource(R.drawable.btn_serv_selector);
					selectedUsers.remove(id);
					selectedUsersName.remove(id);
				}
				else
				{
					v.findViewById(R.id.mainLayer).setBackgroundColor(Color.LTGRAY);
					selectedUsers.put(id, getItem(position).getBloxId());
					selectedUsersName.put(id, getItem(position).getName());
				}
			}
		});
		// A recycled view still carries the previous row's background, so the highlight is
		// reapplied from the map on every bind.
		if(selectedUsers.containsKey(id))
			view.findViewById(R.id.mainLayer).setBackgroundColor(Color.LTGRAY);
		else
			view.findViewById(R.id.mainLayer).setBackgroundResource(R.drawable.btn_serv_selector);

		return view;
	}

	/**
	 * A new list in HashMap iteration order, not in the order contacts were selected.
	 */
	public ArrayList<Integer> getUsers()
	{
		return new ArrayList<Integer>(selectedUsers.values());
	}
	public ArrayList<String> getUsersName()
	{
		return new ArrayList<String>(selectedUsersName.values());
	}

}
