/*
 * Shows the one-key-add list by reusing CountdownItemAdapter's list, count and item lookups, and
 * overriding only getView, so each row uses the add_item layout and shows just the entry's title
 * and its date (Info).
 */
package com.ralmetix.countdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** Rows of the 一键添加 list: the public entries, each with its title and date. */
public class AddItemAdapter extends CountdownItemAdapter {

    public AddItemAdapter(Context context, List<SenItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated, because a recycled row already holds add_item's
        // title and info views.
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.add_item, parent, false);
        }
        SenItem senItem = m_items.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(senItem.Title);
        ((TextView) convertView.findViewById(R.id.info)).setText(senItem.Info);
        return convertView;
    }
}
