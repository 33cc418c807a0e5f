/*
 * Binds a list of scan records to rows that show the date, currency, sum and a verified mark. The
 * adapter keeps the caller's list itself, not a copy, so the count and items reflect that list as
 * it stands whenever the list view asks. Rows are inflated once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package com.bellera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.seller.R;
import com.bellera.websocket.response.models.ScanListModel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ScanListAdapter extends BaseAdapter {
    private final List<ScanListModel> mItems;
    private final Context mContext;
    /**
     * Puts the date and the time on two lines. The month and day are unpadded, and the time uses a
     * 12-hour clock with AM/PM. It is one static instance shared by every adapter.
     */
    public static final SimpleDateFormat simpleFullDateFormat = new SimpleDateFormat(
            "MM/d/yyyy \nh:mm a", Locale.getDefault());

    public ScanListAdapter(Context context, List<ScanListModel> items) {
        this.mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ScanListModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ScanListModel scan = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // The holder is filled and tagged only when inflation returns a view. A reused
            // convertView must carry that tag or the bind below fails.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_scanlist, parent, false);
            if (convertView != null) {
                holder.rdate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.rcurr = (TextView) convertView.findViewById(R.id.tvCurr);
                holder.rsumm = (TextView) convertView.findViewById(R.id.tvSumm);
                holder.rverf = (ImageView) convertView.findViewById(R.id.tvVerified);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.rdate.setText(simpleFullDateFormat.format(scan.DateTransaction));
        // INVISIBLE keeps the icon's space in the layout, so unverified rows line up with verified
        // ones; GONE would collapse it.
        holder.rverf.setVisibility(scan.IsVerified ? View.VISIBLE : View.INVISIBLE);
        holder.rcurr.setText(scan.Currency);
        holder.rsumm.setText(String.valueOf(scan.Summ));

        return convertView;
    }

    private static class ViewHolder {
        TextView rdate, rsumm, rcurr;
        ImageView rverf;
    }
}
