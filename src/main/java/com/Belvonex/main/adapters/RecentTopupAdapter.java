/*
 * Shows recent top-ups as recent_topup_row rows: contact name and photo, phone or PIN, amount,
 * currency, network, formatted time and a country flag. Rows are recycled through
 * CompleteListViewHolder kept in the view tag. getView rewrites each field on every bind, with
 * try/catch blocks around phone type, image and flag so one bad field does not stop the row from
 * being built. getFormattedDate turns the stored timestamp into the displayed time.
 */
package com.Belvonex.main.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.model.RecentTopupItem;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RecentTopupAdapter extends ArrayAdapter<RecentTopupItem>{

	
	private LayoutInflater mLayoutInflater=null;

	private HashMap<String, Integer> recentListcount;
	private final SimpleDateFormat timeFormat;
	private final SimpleDateFormat dateFormat;
	private Context mContext;
	/**
	 * Public flag, read on each bind. When true, the contact info view is hidden.
	 */
	public boolean isSms = false;

	public RecentTopupAdapter(Context context, int textViewResourceId, ArrayList objects)
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		mLayoutInflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		timeFormat = new SimpleDateFormat("HH:mm");
		dateFormat = new SimpleDateFormat("yyyy MM dd");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		CompleteListViewHolder viewHolder = null;
		
		View v = convertView;
		// The item is fetched once here, though some lines below call getItem(position) again for
		// the same item.
		final RecentTopupItem item = getItem(position);
		if(convertView==null)
		{
			v  = mLayoutInflater.inflate(R.layout.recent_topup_row, null);
			viewHolder = new CompleteListViewHolder(v);
			v.setTag(viewHolder);
		}
		else
		{
			viewHolder = (CompleteListViewHolder)v.getTag();
		}
		
		viewHolder.name.setText(getItem(position).getName());
		viewHolder.phone.setText(getItem(position).getPhone());
		
		// Setting an empty string when there is no PIN clears text left by a recycled row.
		if ((item.getPin() != null) && !item.getPin().isEmpty()) {
       		
			viewHolder.pin.setText("PIN: " + item.getPin());
			
		} else {
			viewHolder.pin.setText("");
		}
		
		try {

			// A null or empty phone hides the type icon. Otherwise a mobile number gets the mobile
			// icon and any other number gets the local icon.
			if(item.getPhone()==null || item.getPhone().length()==0)
				viewHolder.phoneType.setVisibility(View.INVISIBLE);
			else {
				if(item.isMobile())
					viewHolder.phoneType.setImageResource(R.drawable.number_type_mobi);
				else
					viewHolder.phoneType.setImageResource(R.drawable.number_type_local);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With a null phone, the phone text set above is replaced by the PIN label followed by the
		// PIN.
		if(item.getPhone() == null)
		{
			try {
				viewHolder.phone.setText(mContext.getString(R.string.pin) +getItem(position).getPin());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		
		// Loads the photo from the item's URI, falling back to the default contact image when
		// there is no URI or loading throws.
		if((item.getImage()!=null) && (!item.getImage().toString().isEmpty()))
		{	
			try {
				viewHolder.photo.setImageURI(getItem(position).getImage());
			} catch (Exception e) {
				Logger.e(this, "img error Contacts adapter");
				viewHolder.photo.setImageResource(R.drawable.user_contact);
			}
		}
		else
		{
			viewHolder.photo.setImageResource(R.drawable.user_contact);

		}

		// Only hides the info view; this method never makes it visible again.
		if(isSms){
			viewHolder.info.setVisibility(View.GONE);
		}
		
		
		// A null or unparsable date shows as an empty string, since getFormattedDate returns "" in
		// both cases.
		viewHolder.time.setText(getFormattedDate(item.getDateCreate()));
		viewHolder.network.setText(item.getNetworkName());
		viewHolder.currency.setText(item.getIsoCode());
		viewHolder.amount.setText(item.getAmount());
		
		try {

			// PhoneUtil.getFlag returning 0 means there is no flag resource, so the flag is
			// hidden. Otherwise it is shown with that resource.
			if (item.getIsoCode() != null) {
				int res = PhoneUtil.getFlag(item.getCountryIso());

				if (res == 0) {

					viewHolder.flag.setVisibility(View.INVISIBLE);

				} else {

					viewHolder.flag.setVisibility(View.VISIBLE);

					viewHolder.flag.setImageResource(res);

				}
			}else {

				viewHolder.flag.setVisibility(View.INVISIBLE);

			}

		}
		catch (Exception e) {
			Logger.e(this, e);
		}
		return v;
	}


	/**
	 * Applies the FNskin text size, color and decoration to name and phone once, when the holder
	 * is built, so recycled rows keep that styling without reapplying it.
	 */
	class CompleteListViewHolder {
		public TextView name;
		public TextView phone;
		public ImageView photo;
		public ImageView callMode;
		public ImageView phoneType;
		private final ImageView flag;
		private final View isOnline;
		View info;

		public TextView currency;
		public TextView pin;
		public TextView network;
		public TextView time;
		public TextView amount;

		public CompleteListViewHolder(View base) {

			pin = (TextView) base.findViewById(R.id.pin);
			name = (TextView) base.findViewById(R.id.contactName);
			phone =(TextView) base.findViewById(R.id.message);
			photo = (ImageView) base.findViewById(R.id.localCallImg);
			flag = (ImageView) base.findViewById(R.id.contactCountryFlag);
			callMode = (ImageView) base.findViewById(R.id.callMode);
			currency = (TextView)base.findViewById(R.id.currency);
			amount = (TextView)base.findViewById(R.id.amount); 
			phoneType = (ImageView) base.findViewById(R.id.phoneType);

			name.setTextSize(FNskin.listMainTxtSize);
			phone.setTextSize(FNskin.listSubTxtSize);

			name.setTextColor(FNskin.listMainTxtColor);
			phone.setTextColor(FNskin.listSubTxtColor);

			isOnline =  base.findViewById(R.id.isOnline);
			info =  base.findViewById(R.id.contactInfo);
			
			time = (TextView)base.findViewById(R.id.time);
			network = (TextView)base.findViewById(R.id.network);
			FNskin.setTextDecoration(name, FNskin.listTxtDecoration);
			FNskin.setTextDecoration(phone, FNskin.listSubDecoration);
		}

	}


	/**
	 * Converts a "yyyy-MM-dd HH:mm:ss" date to the display format,
	 * or returns an empty string if it cannot be parsed.
	 * @param date
	 * @return
	 */
	public String getFormattedDate(String date) {
    	
    	// Both formatters use the device's default zone and locale, so the month abbreviation
    	// follows the locale.
    	SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	SimpleDateFormat outFormat = new SimpleDateFormat("MMM dd, h:mm a");
    	
    	try {	
    		// A null date returns "" without parsing. Example: a stored time of 13:05:00 ends in
    		// "1:05 PM" in the output.
    		return date == null ? "" : outFormat.format(inFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return "";
    	
	}
}
