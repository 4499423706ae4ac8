/*
 * Binds TransferHistory entries to transfer_history_item rows. Each row names the recipient after
 * a matching device contact, and shows the number, the amount with the general currency code, and
 * the creation time converted from UTC to the device zone. Rows are recycled through a ViewHolder
 * kept in each view's tag.
 */
package com.Belvonex.main.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.TransferHistory;
import com.Belvonex.main.utils.PhoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * List adapter for the balance transfers made: who got it, how much and when.
 */
@SuppressLint("InflateParams")
public class FNTransferHistoryAdapter extends BaseAdapter {

	private Context mContext;
	private List<TransferHistory> mList;
	private LayoutInflater layoutInflater;

	/**
	 * Holds a reference to the caller's list rather than a copy, so changes to that list appear
	 * after notifyDataSetChanged.
	 */
	public FNTransferHistoryAdapter(Context c, List<TransferHistory> list) {
		mContext = c;
		layoutInflater = LayoutInflater.from(mContext);
		mList = list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the position, so an id follows the position and not the entry when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and given a holder only when no recycled view is passed in; a recycled
		// view already carries its holder in its tag.
		if (convertView== null) {
			convertView = layoutInflater.inflate(R.layout.transfer_history_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();

		}
		TransferHistory item = mList.get(position);
		// The recipient is named after the device contact with that number, if there is one.
		ContactItem contact = PhoneUtil.findContactByPhone(item.getDestination());
		holder.name.setText(contact != null ? contact.getName() : item.getDestination());
		holder.number.setText(item.getDestination());
		holder.amount.setText(item.getAmount() + " " + Const.generalSettings.getCurrencyIsoCode());

		// transfer time is stored in UTC, shown in the local time zone
		Date time=new Date();
		// If the stored string does not parse, time keeps its start value, and the row shows the
		// current time.
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			time = df.parse(item.getDateCreate());

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// This formatter keeps the default zone, so a stored 10:00:00 shows as 12:00:00 on a
		// device two hours ahead of UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		holder.date.setText(df.format(time));
		return convertView;
	}

	static class ViewHolder
	{
		TextView name, number, amount, date;

		public ViewHolder(View base) {
			name = (TextView)base.findViewById(R.id.contactName);
			number = (TextView)base.findViewById(R.id.message);
			amount = (TextView)base.findViewById(R.id.amount);
			date = (TextView) base.findViewById(R.id.date);
		}
	}
}
