/*
 * Supplies the twelve keys of a phone dial pad, each showing a symbol and the letters beneath it.
 * mNumArr and mEngArr are parallel arrays read by position, and skin styling is applied once when
 * a key view is inflated, after which only per-key text, visibility and color change on reuse.
 */
package com.Belvonex.main.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.utils.FNskin;

/**
 * Implementation of dial keyboard
 */
@SuppressLint("InflateParams")
public class FNDialAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Key order is 1 to 9, then *, 0, #; mEngArr must keep the same length and order.
	 */
	private String[] mNumArr = { "1", "2", "3", "4", "5", "6", "7", "8", "9","*","0","#" };
	private String[] mEngArr = { "", "ABC", "DEF", "GHI", "JKL", "MNO","PQRS", "TUV", "WXYZ", "","+","" } ;
	private LayoutInflater layoutInflater ;

	public FNDialAdapter(Context c) {
		mContext = c;
		layoutInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mNumArr.length;
	}

	/**
	 * Keys are identified by position only, so no item object is returned.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if ( null == convertView){
			convertView = layoutInflater.inflate(R.layout.grid_dial_item,null);		
			holder = new ViewHolder();
			holder.numTxt = (TextView)convertView.findViewById(R.id.num_txt);
			holder.engTxt = (TextView)convertView.findViewById(R.id.eng_txt);
			holder.underline = (TextView) convertView.findViewById(R.id.underline);			
			applySkin(holder);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}    	
		holder.numTxt.setText(mNumArr[position]);
		holder.engTxt.setText(mEngArr[position]);

		// Positions 9 and 11 are * and #; INVISIBLE keeps the letter line's space so all keys stay
		// aligned.
		if(position == 9 || position == 11){
			holder.engTxt.setVisibility(View.INVISIBLE);
		}else {
			holder.engTxt.setVisibility(View.VISIBLE);
		}

		// Color is set for every key because a recycled view may still carry another key's color.
		if(mNumArr[position].equals("*") || mNumArr[position].equals("#"))
			holder.numTxt.setTextColor(FNskin.padSubTxtColor);
		else
			holder.numTxt.setTextColor(FNskin.padMainTxtColor);

		return convertView;
	}

	static class ViewHolder{
		TextView numTxt;
		TextView engTxt;
		TextView underline;
	}

	/**
	 * Runs once per inflated key view.
	 */
	private void applySkin(ViewHolder holder) {
		holder.numTxt.setTextSize(FNskin.padMainTxtSize);
		holder.engTxt.setTextSize(FNskin.padSubTxtSize);
		holder.numTxt.setTextColor(FNskin.padMainTxtColor);
		holder.engTxt.setTextColor(FNskin.padSubTxtColor);

		FNskin.setTextDecoration(holder.numTxt, FNskin.padTxtDecoration);
		FNskin.setTextDecoration(holder.engTxt, FNskin.padSubDecoration);
		holder.underline.setBackgroundColor(FNskin.defaultBGColor);
	}
}
