/*
 * Variant of ContactsAdapter that inflates contacts_row_t1 and uses a holder that also looks up a
 * separator TextView. Its getView binds name, count, phone type, call mode, photo, info click,
 * date and flag exactly as the parent does. Filtering, date formatting, call-mode icons and the
 * repeat-count map all come from the parent.
 */
package com.Belvonex.main.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.frag.ContactDetail;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.ArrayList;

public class ContactsAdapterT1 extends ContactsAdapter {

	public ContactsAdapterT1(Context context, int resource, ArrayList object,
			boolean isRecent) {
		super(context, resource, object, isRecent);
		// Setting this after super is enough, because toInflate is only read when getView inflates
		// a row.
		toInflate = R.layout.contacts_row_t1;
	}

	/**
	 * Extends the parent holder so every parent field is still set up, with the skin styling
	 * applied, before the separator is found.
	 */
	class CompleteListViewHolderT1 extends
			ContactsAdapter.CompleteListViewHolder {
		TextView separator;

		public CompleteListViewHolderT1(View base) {
			super(base);
			separator = (TextView) base.findViewById(R.id.separator);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CompleteListViewHolderT1 viewHolder = null;
		View v = convertView;
		final ContactItem item = getItem(position);

		// Rows come only from this override, so recycled views always carry a
		// CompleteListViewHolderT1 tag and the cast below holds.
		if (convertView == null) {
			v = mLayoutInflater.inflate(toInflate, null);
			viewHolder = new CompleteListViewHolderT1(v);
			v.setTag(viewHolder);
		} else
			viewHolder = (CompleteListViewHolderT1) v.getTag();

		String name = getItem(position).getName();
		if (recentListcount != null) {
			// Uses the same phone + mode + incoming key as the parent, so one count map works for
			// both adapters.
			final String hash = item.getPhone() + item.getCallMode()
					+ item.isIncome();
			name = name
					+ " ("
					+ (recentListcount.get(hash) == null ? "1" : recentListcount
							.get(hash)) + ")";
		}

		viewHolder.name.setText(name);
		viewHolder.phone.setText(getItem(position).getPhone());
		if (item.isMobile()) {
			viewHolder.phoneType.setImageResource(R.drawable.number_type_mobi);
		} else {
			viewHolder.phoneType
					.setImageResource(R.drawable.number_type_local);
		}
		viewHolder.callMode.setImageResource(getCallModeRes(item.getCallMode(),
				item.isIncome()));

		if (item.getImage() != null && !item.getImage().toString().isEmpty()) {
			try {
				viewHolder.photo.setImageURI(getItem(position).getImage());
			} catch (Exception e) {
				Logger.e(this, "img error Contacts adapter");
				viewHolder.photo.setImageResource(R.drawable.user_contact);
			}

		} else {
			viewHolder.photo.setImageResource(R.drawable.user_contact);
		}
		if (isSms) {
			viewHolder.info.setVisibility(View.GONE);
		}
		viewHolder.info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ContactDetail) ((FNTabActivity) getContext())
						.getSupportFragmentManager().findFragmentById(
								R.id.contactInfo)).setSelectedContact(item);
				((FNTabActivity) getContext()).showContactInfo(true);

			}
		});
		// The date shows only for recent lists with a nonzero call time; the text comes from the
		// parent's getFormattedDate.
		if (item.getCallTime() != 0 && isRecent) {

			viewHolder.date.setVisibility(View.VISIBLE);
			viewHolder.callMode.setVisibility(View.VISIBLE);
			viewHolder.date.setText(getFormattedDate(item.getCallTime()));

		}

		// A null country ISO hides the flag, and flag lookup errors are only logged.
		try {
			if (item.getCountryIso() != null) {
				viewHolder.flag.setVisibility(View.VISIBLE);
				viewHolder.flag.setImageResource(PhoneUtil.getFlag(item
						.getCountryIso()));
			} else {
				viewHolder.flag.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logger.e(this, e);
		}

		return v;
	}

}
