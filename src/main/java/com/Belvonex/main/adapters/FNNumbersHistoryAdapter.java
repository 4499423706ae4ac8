/*
 * Binds a list of NumberHistory entries to number_history_item rows, showing the phone, active
 * status, SMS and call support, and purchase time. setPrem switches which fields fill the name and
 * number slots for every row. Rows are recycled through a ViewHolder kept in the view tag, so each
 * bind rewrites every text and icon. The currency and buy listener can be stored, but getView
 * reads neither.
 */
package com.Belvonex.main.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.model.Number;
import com.Belvonex.main.model.NumberHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("InflateParams")
public class FNNumbersHistoryAdapter extends BaseAdapter {

	private Context mContext;
	private List<NumberHistory> mList;
	private String currency;
	private LayoutInflater layoutInflater;
	private CallBack onBuyListener;
	
	/**
	 * When true, the name slot shows the phone and the number slot shows the number type; when
	 * false, the number slot shows the phone and the name slot shows a fixed SMS-number label.
	 */
	boolean isPrem = false;

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public FNNumbersHistoryAdapter(Context c, List<NumberHistory> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Caching the holder in the tag means the child views are looked up only once per inflated
		// row.
		if (convertView== null) {
			convertView = layoutInflater.inflate(R.layout.number_history_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();

		}
		NumberHistory item = mList.get(position);
		if(isPrem)
		{
			holder.name.setText(item.getPhone());
			holder.number.setText(item.getNumberType());
		}
		else
		{
			holder.number.setText(item.getPhone());
			holder.name.setText(R.string.smsNumber);
			
		}
		// A status of 1 shows the active label; any other value shows the inactive one.
		if(item.getStatus()==1)
			holder.active.setText(R.string.statusActive);
		else
			holder.active.setText(R.string.statusInactive);


		// mutate keeps the tint on this view's own drawable copy; the else branch reloads the
		// resource to clear a tint left by a recycled row.
		if(item.getSms()==1)
			holder.typeSms.getDrawable().mutate().setColorFilter(mContext.getResources().getColor(R.color.acceptColor), PorterDuff.Mode.SRC_IN);
		else
			holder.typeSms.setImageResource(R.drawable.sms_number);
		if(item.getCalls()==1)
			holder.typeVoice.getDrawable().mutate().setColorFilter(mContext.getResources().getColor(R.color.acceptColor), PorterDuff.Mode.SRC_IN);
		else
			holder.typeVoice.setImageResource(R.drawable.voice_number);


		// purchase time is stored in UTC, shown in the local time zone
		Date time=new Date();
		// If parsing fails, time keeps its initial value, the current moment, and the row shows
		// that instead. Example: a stored 10:00:00 appears as 12:00:00 on a device at UTC+2.
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			time = df.parse(item.getDateBought());

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// With no zone set, this formatter uses the device's default zone, which makes the
		// conversion from UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		holder.date.setText(df.format(time));
		return convertView;
	}

	private class MClickListener implements View.OnClickListener
	{
		private int pos;
		public MClickListener(int pos)
		{
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
		}
	}

	public void setOnBuyListener(CallBack listener)
	{
		this.onBuyListener = listener;
	}
	public interface CallBack
	{
		public void onClick(Number number,String currency);
	}

	static class ViewHolder
	{
		TextView number, date,name,active;
		ImageView typeSms;
		private ImageView typeVoice;

		public ViewHolder(View base) {
			number = (TextView)base.findViewById(R.id.message);
			typeSms = (ImageView)base.findViewById(R.id.typeSms);
			typeVoice = (ImageView)base.findViewById(R.id.typeVoice);
			name = (TextView)base.findViewById(R.id.contactName);
			date = (TextView) base.findViewById(R.id.date);
			active = (TextView)base.findViewById(R.id.active);
		}
	}
	/**
	 * The new mode takes effect as rows are next bound, so the list has to redraw for visible rows
	 * to change.
	 */
	public void setPrem(boolean b) {
		isPrem  = b;
		
	}
}
