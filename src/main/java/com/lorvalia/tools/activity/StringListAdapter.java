/*
 * Shows a list of strings in an AdapterView, one lv_item row per entry, with each string set on
 * the row's tv_context text view. Rows are recycled through a view holder kept in each row's tag.
 */
package com.lorvalia.tools.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvalia.tools.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so getCount and getView see later changes to the list once the view
     * refreshes.
     */
    private List<String> items;

    public StringListAdapter(List<String> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and searched for its TextView. A recycled row gets its cached
        // holder from the tag, which avoids a findViewById on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_item, null);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.tv_context);
            convertView.setTag(holder);
        } else {
            holder= (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(items.get(position));
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
    }

}
