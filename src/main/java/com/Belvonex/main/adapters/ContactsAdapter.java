/*
 * Binds ContactItem rows into a list and filters them by name or phone text. The constructor
 * copies the starting items into a separate list, and the filter always searches that copy.
 * Because of this, clearing and refilling the displayed items in publishResults never loses the
 * full set. getView reuses each row through a holder stored as the view's tag and fills in name,
 * number, icons, photo and country flag. For recent lists it also shows a relative call time from
 * getFormattedDate, and repeat counts appear once setRecentListcount supplies a map.
 */
package com.Belvonex.main.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.frag.ContactDetail;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ContactsAdapter extends ArrayAdapter<ContactItem> implements
		Filterable {
	protected LayoutInflater mLayoutInflater = null;
	private Context mContext;
	public boolean isSms = false;
	protected final boolean isRecent;
	private final SimpleDateFormat timeFormat, dateFormat;
	/**
	 * Full unfiltered copy of the items; every filter pass reads from here, so widening the
	 * constraint again restores rows that an earlier pass removed.
	 */
	private ArrayList<ContactItem> original;
	/**
	 * Maps a phone + call mode + incoming-flag string to a repeat count; while it is null no count
	 * is appended to names.
	 */
	protected HashMap<String, Integer> recentListcount;
	/**
	 * Layout used when a new row is inflated; subclasses replace it in their constructor before
	 * any row is drawn.
	 */
	protected int toInflate = R.layout.contacts_row;

	public ContactsAdapter(Context context, int resource, ArrayList object,
			boolean isRecent) {
		super(context, resource, object);
		this.isRecent = isRecent;
		this.mContext = context;
		original = new ArrayList<ContactItem>();
		// If the copy fails, for example because the list is null, the exception is swallowed and
		// the filter has nothing to search.
		try {
			original.addAll(object);
		} catch (Exception e) {
		}

		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.timeFormat = new SimpleDateFormat("HH:mm");
		this.dateFormat = new SimpleDateFormat("yyyy MM dd");

	}

	/**
	 * Looks up a row's child views once per inflated row and applies the skin's text sizes, colors
	 * and decorations at that point.
	 */
	class CompleteListViewHolder {
		public TextView name;
		public TextView phone;
		public ImageView photo;
		public ImageView callMode, phoneType;
		protected final ImageView flag;
		private final View isOnline;
		View info;
		public TextView time, date;
		public CompleteListViewHolder(View base) {
			this.name = (TextView) base.findViewById(R.id.contactName);
			this.phone = (TextView) base.findViewById(R.id.contactPhone);
			this.photo = (ImageView) base.findViewById(R.id.localCallImg);
			this.flag = (ImageView) base.findViewById(R.id.contactCountryFlag);
			this.callMode = (ImageView) base.findViewById(R.id.callMode);
			this.phoneType = (ImageView) base.findViewById(R.id.phoneType);
			name.setTextSize(FNskin.listMainTxtSize);
			phone.setTextSize(FNskin.listSubTxtSize);
			name.setTextColor(FNskin.listMainTxtColor);
			phone.setTextColor(FNskin.listSubTxtColor);
			this.isOnline = base.findViewById(R.id.isOnline);
			info = base.findViewById(R.id.contactInfo);
			this.time = (TextView) base.findViewById(R.id.contactTime);
			this.date = (TextView) base.findViewById(R.id.contactDate);
			FNskin.setTextDecoration(name, FNskin.listTxtDecoration);
			FNskin.setTextDecoration(phone, FNskin.listSubDecoration);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CompleteListViewHolder viewHolder = null;
		View v = convertView;
		final ContactItem item = getItem(position);

		// Recycled rows reuse the holder kept in their tag, so the cast assumes every row was
		// created by this getView.
		if (convertView == null) {
			v = mLayoutInflater.inflate(toInflate, null);
			viewHolder = new CompleteListViewHolder(v);
			v.setTag(viewHolder);
		} else
			viewHolder = (CompleteListViewHolder) v.getTag();

		String name = getItem(position).getName();
		if (recentListcount != null) {
			// The key is built by string concatenation, so it must match how the map was filled:
			// phone "555", mode 2 and incoming true give "5552true". A key that is not found shows
			// "(1)".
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

		// An image URI whose text is empty counts as having no photo; if loading the URI throws,
		// the default contact icon is used instead.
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
		// The context must be an FNTabActivity hosting a ContactDetail fragment at
		// R.id.contactInfo; the click passes it this row's item and then shows the panel.
		viewHolder.info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ContactDetail) ((FNTabActivity) getContext())
						.getSupportFragmentManager().findFragmentById(
								R.id.contactInfo)).setSelectedContact(item);
				((FNTabActivity) getContext()).showContactInfo(true);

			}
		});
		// The date and call-mode views are only made visible for recent lists whose item has a
		// nonzero call time.
		if (item.getCallTime() != 0 && isRecent) {

			viewHolder.date.setVisibility(View.VISIBLE);
			viewHolder.callMode.setVisibility(View.VISIBLE);
			viewHolder.date.setText(getFormattedDate(item.getCallTime()));

		}


		try {
			// A null country ISO hides the flag; any exception from looking up the flag is logged
			// and leaves the flag's state as it was.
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

	public void setRecentListcount(HashMap<String, Integer> recentListcount) {
		this.recentListcount = recentListcount;
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread and replaces the displayed items with the list built in
				// performFiltering.
				clear();
				addAll((ArrayList<ContactItem>) results.values);
				notifyDataSetChanged();

			}

			// Invoked in a worker thread to filter the data according to the
			// constraint.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				ArrayList<ContactItem> filteredItems = new ArrayList<ContactItem>();

				// An empty constraint returns the full copy. Otherwise the match is
				// case-insensitive on the name, or on the phone with spaces removed, so "12 34"
				// matches the constraint "234".
				if (constraint.length() != 0) {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < original.size(); i++) {
						String dataName = original.get(i).getName();
						String dataPhone = original.get(i).getPhone()
								.replace(" ", "");
						if (dataName.toLowerCase().contains(
								constraint.toString())
								|| dataPhone.toLowerCase().contains(
										constraint.toString())) {
							filteredItems.add(original.get(i));
						}
					}
				} else {
					filteredItems.addAll(original);
				}

				results.count = filteredItems.size();
				results.values = filteredItems;
				Logger.e("VALUES", results.values.toString());

				return results;
			}
		};
	}

	/** Returns formatted time/date */
	public String getFormattedDate(long smsTimeInMilis) {
		// Falls through these cases in order. On the same calendar day, under one hour gives
		// minutes and under 12 hours gives whole hours, so 5h40m shows "5". Older times that day
		// show the today string, the previous day shows yesterday, and anything else is formatted
		// as "MMM dd".
		Calendar smsTime = Calendar.getInstance();
		smsTime.setTimeInMillis(smsTimeInMilis);

		Calendar now = Calendar.getInstance();

		final String dateTimeFormatString = "MMM dd";
		String s = "";
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DATE, -1);
		if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {

			if ((now.getTimeInMillis() - smsTime.getTimeInMillis()) < 3600000) {
				// For 45 minutes the difference is 2,700,000 ms, which divides by 60,000 to give
				// 45.
				int mins = (int) ((now.getTimeInMillis() - smsTime
						.getTimeInMillis()) / (1000 * 60) % 60);
				s = mins + " " + getContext().getString(R.string.minAgo);
			} else if ((now.getTimeInMillis() - smsTime.getTimeInMillis()) < 3600000 * 12) {
				int hours = (int) ((now.getTimeInMillis() - smsTime
						.getTimeInMillis()) / (3600000));
				s = hours + " " + getContext().getString(R.string.hoursAgo);
			} else {
				s = getContext().getString(R.string.today);
			}
		} else if (yesterday.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
			s = getContext().getString(R.string.yesterday);
		} else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)) {
			s = DateFormat.format(dateTimeFormatString, smsTime).toString();
		} else {
			s = DateFormat.format(dateTimeFormatString, smsTime).toString();
		}
		return s;
	}

	/**
	 * Outgoing calls always get the outgoing icon whatever the mode; incoming accepted or rejected
	 * calls share one icon, missed calls get their own, and any other mode falls back to the
	 * answer icon.
	 */
	protected int getCallModeRes(int mode, boolean isIncome) {
		if (isIncome) {
			switch (mode) {
			// rejected call types use the plain incoming icon
			case Const.WIFI_CALL_MODE_ACCEPTED:
			case Const.WIFI_CALL_MODE_REJECTED:
				return R.drawable.in_call;
			case Const.WIFI_CALL_MODE_MISSED:
				return R.drawable.miss_call;

			default:
				return R.drawable.answer_call;
			}
		} else {
			return R.drawable.out_call;
		}

	}
}
