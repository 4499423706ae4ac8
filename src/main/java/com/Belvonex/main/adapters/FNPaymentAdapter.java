/*
 * Renders payment and service options as list cells. FNskin.TEMPLATE chooses between two cell
 * layouts, and each cell's icon is chosen from its slug. Icons are set in two passes. First a slug
 * maps to a drawable from the icons array, then some slugs are overwritten with a bitmap from
 * FNImageLoader. The title and description come straight from the Payment item, and the separator
 * is hidden in every cell.
 */
package com.Belvonex.main.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.model.Payment;
import com.Belvonex.main.utils.FNImageLoader;
import com.Belvonex.main.utils.FNskin;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class FNPaymentAdapter extends BaseAdapter {

    private ArrayList<Payment> list;
    private Context mContext;
    private LayoutInflater layoutInflater;

    public FNPaymentAdapter(Context context, ArrayList<Payment> list) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);

        this.list = list;
    }

    /**
     * Slug checks below index this array by position: for example, "f1" uses index 3, "video" uses
     * index 7 and "transferBalance" uses index 1. Reordering the entries changes which icon each
     * slug gets.
     */
    private int[] icons = new int[] {
            R.drawable.pay_card, R.drawable.mobi, R.drawable.paysafe, R.drawable.f1,
            R.drawable.f2, R.drawable.friends2, R.drawable.payment, R.drawable.free_video,
    };

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {

         ViewHolder holder;

        Payment item = (Payment) getItem(i);


        // TEMPLATE is read only when a row is inflated, so changing it does not affect rows
        // already created and being recycled.
        if (row == null) {
            // according to template choose xml
            if (FNskin.TEMPLATE == 0) {
                row = layoutInflater.inflate(R.layout.payment_cell, null);
            } else {
                row = layoutInflater.inflate(R.layout.payment_cell_t1, null);
            }

            holder = new ViewHolder();

            holder.desc = (TextView) row.findViewById(R.id.desc);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.icon = (ImageView) row.findViewById(R.id.img);
            holder.seporator = (TextView) row.findViewById(R.id.separator);

            row.setTag(holder);
        } else {

          
             holder = (ViewHolder) row.getTag();
         
       

        }

        // Every cell hides its separator, whichever layout was inflated.
        holder.seporator.setVisibility(View.GONE);

        // 0 stands for "no slug matched", since valid resource ids are nonzero.
        int icon = 0;

        // Slugs are compared exactly and case-sensitively. Each check runs on its own, so if
        // several could match, the last one wins.
        if (item.getSlug().equals("f1"))
            icon = icons[3];
        if (item.getSlug().equals("f2"))
            icon = icons[4];
        if (item.getSlug().equals("Invite"))
            icon = icons[5];


        if (item.getSlug().equals("creditcardMipay"))
            icon = icons[0];

        if (item.getSlug().equals("creditcardMipay"))
            icon = icons[0];

        if (item.getSlug().equals("paysafecard"))
            icon = icons[2];

        if (item.getSlug().equals("transferBalance"))
            icon = icons[1];
        
        if (item.getSlug().equals("video"))
            icon = icons[7];

        if (item.getSlug().equals("payment"))
            icon = icons[6];

        // When no slug matched, setImageResource is skipped and the image view keeps whatever
        // image it already shows.
        if (icon != 0) {
            try {
                holder.icon.setImageResource(icon);
            } catch (Exception e) {

            }
        }

        // This pass runs after the drawable pass, so for "payment", "creditcardMipay" and
        // "paysafecard" the loader's bitmap replaces the drawable just set. The key strings are
        // passed to getBitmap as they stand.
        if (item.getSlug().equals("SMSNumber"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services numbers-logo-image"));

        if (item.getSlug().equals("GiftCards"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services giftcards-logo-image"));

        if (item.getSlug().equals("voucher"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services voucher-logo-image"));

        if (item.getSlug().equals("voucher"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services voucher-logo-image"));

        if (item.getSlug().equals("payment"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services internationalTopup-logo-image"));

        if (item.getSlug().equals("creditcardMipay"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services topup-logo-image"));

        if (item.getSlug().equals("paysafecard"))
            holder.icon.setImageBitmap(FNImageLoader.getInstance().getBitmap("services paysafe-card-image"));

        holder.desc.setText(item.getIconDescription());
        holder.name.setText(item.getIconTitle());

        return row;
    }

    /**
     * Filled field by field in getView rather than through a constructor.
     */
    static class ViewHolder {
        TextView desc, seporator, name;
        ImageView icon;
    }

}
