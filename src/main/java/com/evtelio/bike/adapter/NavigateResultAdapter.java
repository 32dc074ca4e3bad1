/*
 * Shows LocationHistory results as single-text rows holding each entry's title. setItems swaps the
 * list and redraws. The selectionEnabled flag is only stored and returned; getView does not read
 * it.
 */
package com.evtelio.bike.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtelio.bike.database.contract.LocationHistory;
import com.evtelio.kupper.R;

import java.util.List;

public class NavigateResultAdapter extends BaseAdapter
{
    /**
     * Null until setItems; getCount reports a null list as zero rows.
     */
    private List<LocationHistory> items;

    private Context context;
    private boolean selectionEnabled;

    public NavigateResultAdapter(Context context)
    {
        this.context = context;

    }
    
    public void setItems(List<LocationHistory> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectionEnabled(boolean enabled)
    {
        // Unlike setItems, this does not redraw the list.
        this.selectionEnabled = enabled;
    }

    public boolean isSelectionEnabled()
    {
        return selectionEnabled;
    }

    @Override
    public int getCount()
    {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public LocationHistory getResultItem(int position)
    {
        // Reads the list directly, so the position must be below getCount.
        return items.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return getResultItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            // Only new rows are inflated; recycled rows reuse convertView, but the title view is
            // looked up by id on every call because no holder is kept.
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_navigate_search_result,null);
        }
        TextView txt_nav_show_title = (TextView)convertView.findViewById(R.id.nav_show_title);
        // An empty or null title clears the text a recycled row may still show.
        if(!TextUtils.isEmpty(getResultItem(position).title))
            txt_nav_show_title.setText(getResultItem(position).title);
        else
            txt_nav_show_title.setText("");
        return convertView;
    }

}
