/*
 * Fills a list with one row per locale from two string arrays in the app's resources. Each row
 * shows the long name, the short code and a flag drawable picked by that code. Rows are recycled
 * through a ViewHolder stored as the view's tag, so the child lookups run only when a row is first
 * inflated.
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

// Adapter for the language choice list
public class LanguageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Parallel arrays: one position indexes both.
     */
    private String[] languageCode, languageName;

    public LanguageAdapter(Context context) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        languageCode = context.getResources().getStringArray(R.array.settings_locale_short);

        languageName = context.getResources().getStringArray(R.array.settings_locale_long);
    }

    public int getCount() {
        // The count follows languageCode alone, while getView also reads languageName at the same
        // position, so both resource arrays must have the same length.
        return languageCode == null ? 0 : languageCode.length;
    }

    public Object getItem(int id) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached in its tag; otherwise the cached holder is reused.
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself; parent is still
            // passed so the row layout's own layout params apply.
            convertView = inflater.inflate(R.layout.row_spcountry_flag, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.country);
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(languageName[position]);
        holder.code.setText(languageCode[position]);
        // The flag is found by drawable name, e.g. "ru" gives "flag_ru".
        holder.flag.setImageResource(getResId("flag_" + languageCode[position].toLowerCase()));

        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView code;
        ImageView flag;
    }

    // Looks up the drawable id by its field name, -1 if not found
    private int getResId(String drawableName) {
        try {
            // getField finds only public fields, and R.drawable ids are public static ints, so
            // getInt(null) reads the static value with no instance.
            Field field = R.drawable.class.getField(drawableName);
            return field.getInt(null);
        } catch (Exception e) {
        }
        return -1;
    }
}
