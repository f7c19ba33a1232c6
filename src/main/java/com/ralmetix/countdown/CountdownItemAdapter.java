/*
 * Turns a list of SenItem entries into ListView rows. The count, the item and the position used as
 * id all come from the list held by reference, and getView fills the countdown_item layout with
 * title, tip, date and day count. Each row's delete button passes that entry's Id to SendDel on
 * the context, so the context given to the constructor must be the MainActivity.
 */
package com.ralmetix.countdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** Rows of the 倒数日 and 正数日 lists; 删除 asks the main screen to delete the entry. */
public class CountdownItemAdapter extends BaseAdapter {

    Context m_context;
    List<SenItem> m_items;

    public CountdownItemAdapter(Context context, List<SenItem> items) {
        m_context = context;
        m_items = items;
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public Object getItem(int position) {
        return m_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when an entry before a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.countdown_item, parent, false);
        }
        final SenItem senItem = m_items.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(senItem.Title);
        ((TextView) convertView.findViewById(R.id.tip)).setText(senItem.Tip);
        ((TextView) convertView.findViewById(R.id.info)).setText(senItem.Info);
        ((TextView) convertView.findViewById(R.id.day)).setText(senItem.Day);
        // The listener is set again on every call, so a recycled row deletes the entry it shows
        // now and not the one it was first built for.
        convertView.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) m_context).SendDel(senItem.Id);
            }
        });
        return convertView;
    }
}
