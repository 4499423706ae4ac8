/*
 * Lists per-country call rates, each row with the country's flag, name and rate, where a zero rate
 * is shown as the free text in red.
 */
package com.Belvonex.main.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.utils.PhoneUtil;

import java.util.List;

public class FNFirstIntroAdapter extends ArrayAdapter<FNRateItem> {

    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here.
     */
    LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public FNFirstIntroAdapter(Context context, int resource, List<FNRateItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        FNRateItem item = getItem(position);
        // A new row is inflated on every call; convertView is not reused.
        view = inflater.inflate(R.layout.intro_list_item, null);
        ImageView imageFlag = (ImageView) view.findViewById(R.id.image_flag);
        TextView textCountry = (TextView) view.findViewById(R.id.tv_country_name);
        TextView textRate = (TextView) view.findViewById(R.id.tv_rate);

        try {
            // Any failure here, such as a null country ISO or rate, is logged and the row is
            // returned partly filled.
            imageFlag.setImageResource(PhoneUtil.getFlag(item.getCountryIso().toLowerCase()));
            textCountry.setText(item.getCountryName());

            // Both "0p" and "0" count as free.
            if (item.getRate().equals("0p") || item.getRate().equals("0")) {
                textRate.setText(R.string.free);
                textRate.setTextColor(Color.parseColor("#f9371d"));
            }else {
                textRate.setText(item.getRate());
                textRate.setTextColor(Color.parseColor("#070707"));
            }
        } catch (Exception e) {
            Logger.e(this, e);
        }

        return view;
    }
}
