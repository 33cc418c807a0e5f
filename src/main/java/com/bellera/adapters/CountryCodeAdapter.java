/*
 * Supplies the rows of a country list or spinner from three string-array resources read once in
 * the constructor: ISO codes, names and phone codes. Each row shows the name, the phone code and a
 * flag, and the flag's drawable is found by reflection from the lowercased ISO code. Both the list
 * view and the drop-down view are built by getCustomView. That method inflates a row once and then
 * reuses it through a ViewHolder stored in the view's tag. The showCode flag hides the phone code
 * for every row of the adapter.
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

import java.lang.reflect.Field;
import java.util.Locale;

// адаптер для списка выбора страны
public class CountryCodeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The arrays are parallel: index i in each describes the same country. getCount uses only the
     * ISO array's length, so the name and phone-code arrays must be at least that long.
     */
    private String[] countryIso, countryName, countryPhoneCode;
    private boolean showCode;
    private CountryCodeAdapter countryAdapter;

    /**
     * Shows phone codes by default.
     */
    public CountryCodeAdapter(Context context) {
        this(context, true);
    }

    public CountryCodeAdapter(Context context, boolean showCode) {
        this.context = context;
        this.showCode = showCode;

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        countryIso = context.getResources().getStringArray(R.array.country_iso);

        countryName = context.getResources().getStringArray(
                R.array.country_name);

        countryPhoneCode = context.getResources().getStringArray(
                R.array.country_phone_code);
    }

    public int getCount() {
        return countryIso == null ? 0 : countryIso.length;
    }

    public Object getItem(int id) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // View of the drop-down list
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This function is called for each row
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * A recycled convertView already carries its ViewHolder in its tag. Only new rows pay for
     * inflate and findViewById.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        /********** Holder UI element ****************/

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_spcountry_flag, parent,
                    false);

            holder = new ViewHolder();
            holder.country = (TextView) convertView.findViewById(R.id.country);
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);

            convertView.setTag(holder);

        } else {

            // Get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();

        }

        /**
         * Update the text and images for the spinner
         */
        holder.country.setText(countryName[position]);
        holder.code.setText(countryPhoneCode[position]);

        // Lowercasing with Locale.ENGLISH keeps the name the same on every device locale. For
        // example, "US" becomes "flag_us", whereas a Turkish locale would turn an "I" into a
        // dotless "ı".
        final String drawableName = "flag_"
                + countryIso[position].toLowerCase(Locale.ENGLISH);
        holder.flag.setImageResource(getResId(drawableName));
        // This is set on every bind because a recycled row keeps whatever visibility it had
        // before.
        holder.code.setVisibility(showCode ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView country;
        TextView code;
        ImageView flag;
    }

    // Looks up the drawable id by its field name, -1 if not found
    private int getResId(String drawableName) {

        try {
            // R.drawable holds generated static int fields, so the field is read with a null
            // instance. A missing name throws, the empty catch swallows it, and the method falls
            // through to -1.
            Field field = R.drawable.class.getField(drawableName);
            return field.getInt(null);
        } catch (Exception e) {
        }
        return -1;
    }
}
