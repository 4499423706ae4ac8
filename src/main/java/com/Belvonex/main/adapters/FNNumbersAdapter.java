/*
 * Binds a list of Number entries to number_item rows. Each row shows the phone, the price in the
 * currency set through setCurrency, and whether the number supports SMS and calls. Rows are
 * recycled through a ViewHolder kept in the view tag, so each bind resets every visibility and
 * icon an earlier bind may have changed. Tapping a row's get button passes that row's Number and
 * the current currency to the CallBack registered with setOnBuyListener.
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
import com.Belvonex.main.utils.FNskin;

import java.util.List;

@SuppressLint("InflateParams")
public class FNNumbersAdapter extends BaseAdapter {

	private Context mContext;
	private List<Number> mList;
	/**
	 * One value shared by all rows and read at bind time and at tap time, so a later setCurrency
	 * shows on the next redraw.
	 */
	private String currency;
	private LayoutInflater layoutInflater;
	private CallBack onBuyListener;

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public FNNumbersAdapter(Context c, List<Number> list) {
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
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Caching the holder in the tag means findViewById runs once per inflated row instead of
		// on every bind.
		if (convertView== null) {
			convertView = layoutInflater.inflate(R.layout.number_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();

		}
		Number item = mList.get(position);
		holder.number.setText(item.getPhone());
		holder.currency.setText(currency);
		holder.cost.setText(item.getPrice());
		holder.currency.setTextColor(FNskin.defaultBGColor);
		// Only the exact string "0" counts as free, so a price of "0.00" still shows currency and
		// cost.
		if(item.getPrice().equals("0"))
		{
			holder.currency.setVisibility(View.GONE);
			holder.cost.setVisibility(View.GONE);
			holder.free.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.currency.setVisibility(View.VISIBLE);
			holder.cost.setVisibility(View.VISIBLE);
			holder.free.setVisibility(View.GONE);
		}
		// mutate gives this view its own drawable copy, so the tint does not spread to other views
		// using the same resource; the else branch reloads the resource to drop a tint left by a
		// recycled row.
		if(item.getSms()==1)
			holder.typeSms.getDrawable().mutate().setColorFilter(mContext.getResources().getColor(R.color.acceptColor), PorterDuff.Mode.SRC_IN);
		else
			holder.typeSms.setImageResource(R.drawable.sms_number);
		if(item.getCalls()==1)
			holder.typeVoice.getDrawable().mutate().setColorFilter(mContext.getResources().getColor(R.color.acceptColor), PorterDuff.Mode.SRC_IN);
		else
			holder.typeVoice.setImageResource(R.drawable.voice_number);
		// A fresh listener is attached on every bind, so a recycled button always carries the
		// position it now shows.
		holder.getBtn.setOnClickListener(new MClickListener(position));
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
			// Forwards to the listener from setOnBuyListener, which has to be set before any
			// button is tapped.
			onBuyListener.onClick(mList.get(pos),currency);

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

	/**
	 * Holds the child views of one row, looked up once when the row is inflated.
	 */
	static class ViewHolder
	{
		TextView number,getBtn,currency,cost;
		ImageView typeSms,free;
		private ImageView typeVoice;

		public ViewHolder(View base) {
			number = (TextView)base.findViewById(R.id.number);
			typeSms = (ImageView)base.findViewById(R.id.typeSms);
			typeVoice = (ImageView)base.findViewById(R.id.typeVoice);
			currency = (TextView)base.findViewById(R.id.currency);
			cost = (TextView)base.findViewById(R.id.cost);
			getBtn = (TextView)base.findViewById(R.id.getBtn);
			free = (ImageView)base.findViewById(R.id.free);

		}
	}
}
