/*
 * Lists ride history entries, each row showing distance, ride time, date text and a drawn route,
 * in one of two modes. In normal mode a row click reports the item through
 * OnHistoryItemListener.onItemClick. In selection mode a checkbox appears, and clicking it or the
 * row adds or removes the item in selectedItems and then calls onSelectionChanged.
 * setSelectionMode redraws every row so the handlers and checkbox states match the mode.
 * selectedItems is shared by the click handlers, removeItem and getSelectedItems.
 */
package com.evtelio.bike.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evtelio.bike.customview.RoutePathView;
import com.evtelio.bike.pojo.BikeHistoryInfo;
import com.evtelio.bike.util.ScreenUtils;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

public class ItemHistoryListAdapter extends BaseAdapter
{
    private static final String TAG = "ItemHistoryListAdapter";
    /**
     * Public and starts empty; setItems may replace it with the caller's list or null.
     */
    public List<BikeHistoryInfo> items = new ArrayList<>();
    private OnHistoryItemListener listener;
    private boolean selectionMode;
    /**
     * Null until getSelectedItems, a click handler or clearSelectedItems creates it.
     */
    private List<BikeHistoryInfo> selectedItems;


    private Context context;
    private LayoutInflater inflater;

    public ItemHistoryListAdapter(Context context)
    {
        this.context = context;
        this.selectionMode = false;
        inflater = LayoutInflater.from(context);

    }
    public List<BikeHistoryInfo> getSelectedItems()
    {
        // Creates the list on demand, so the caller gets the live, non-null list and any changes
        // it makes affect selection directly.
        if(selectedItems == null )
            selectedItems = new ArrayList<>();
        return selectedItems;
    }

    public void addSelectedItem(BikeHistoryInfo item)
    {
        // Adds only when the list already holds at least one entry and lacks the item; a null or
        // empty list is left unchanged.
        if(selectedItems != null && selectedItems.size() > 0
                && !selectedItems.contains(item))
            selectedItems.add(item);
    }

    public void clearSelectedItems()
    {
        // Replaces the list instead of emptying it, so a list obtained earlier from
        // getSelectedItems keeps its entries.
        selectedItems = new ArrayList<>();
    }

    public void setItems(List<BikeHistoryInfo> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<BikeHistoryInfo> items)
    {
        if(this.items == null)
        {
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(BikeHistoryInfo item)
    {
        // contains and remove match by equals; when the item is absent, nothing changes and no
        // redraw happens.
        if(items != null && items.size() > 0 && items.contains(item))
        {
            items.remove(item);
            // Drops the item from the selection too, so a removed ride is not still counted as
            // selected.
            if(selectedItems != null && selectedItems.size() > 0 && selectedItems.contains(item))
            {
                selectedItems.remove(item);
            }
            notifyDataSetChanged();
        }
    }

    public void setListener(OnHistoryItemListener listener)
    {
        this.listener = listener;
    }

    public void setSelectionMode(boolean enabled)
    {
        // Redraw is needed because bindView chooses checkbox visibility and click handlers per
        // mode.
        this.selectionMode = enabled;
        notifyDataSetChanged();
    }

    public boolean isSelectionMode()
    {
        return selectionMode;
    }

    @Override
    public int getCount()
    {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public BikeHistoryInfo getHistoryItem(int position)
    {
        // Gives null past the end; getView only asks for positions below getCount.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position)
    {
        return getHistoryItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_history_list_view, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        bindView(getHistoryItem(position), convertView);
        return convertView;
    }

    private void bindView(final BikeHistoryInfo info, View view)
    {
        final ViewHolder holder = (ViewHolder) view.getTag();

        if(selectionMode)
        {
            // Checked state is rebuilt from selectedItems on each bind, since a recycled checkbox
            // still shows the previous row's state.
            if (selectedItems != null && selectedItems.contains(info))
                holder.checkboxSelect.setChecked(true);
            else
                holder.checkboxSelect.setChecked(false);

            holder.checkboxSelect.setVisibility(View.VISIBLE);
            // Listeners are replaced on every bind so they act on this row's info rather than on a
            // recycled row's item.
            holder.checkboxSelect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The checkbox has already toggled itself when onClick runs, so isChecked is
                    // the new state: checked adds the item, unchecked removes it.
                    if (holder.checkboxSelect.isChecked())
                    {
                        if(selectedItems == null)selectedItems = new ArrayList<>();
                        selectedItems.add(info);
                    }
                    else
                    {
                        if(selectedItems.contains(info))
                        selectedItems.remove(info);
                    }
                    if(listener != null)
                        listener.onSelectionChanged();
                }
            });
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row click reads the state before flipping it: tapping an unchecked row
                    // adds the item, then sets the checkbox checked to match.
                    if (!holder.checkboxSelect.isChecked())
                    {
                        if(selectedItems == null)selectedItems = new ArrayList<>();
                        selectedItems.add(info);
                    }
                    else
                    {
                        if(selectedItems.contains(info))
                            selectedItems.remove(info);
                    }
                    holder.checkboxSelect.setChecked(!holder.checkboxSelect.isChecked());
                    if(listener != null)
                        listener.onSelectionChanged();
                }
            });
        }
        else
        {
            holder.checkboxSelect.setVisibility(View.GONE);
            // Replaces any selection handler left on the row, so a tap in normal mode only reports
            // the item.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener != null)
                            listener.onItemClick(info);
                }
            });
        }
        // Two decimals plus "km", so a distance of 3.456 shows as 3.46km; String.format uses the
        // default locale, so the decimal separator follows the device.
        holder.tvIdDistance.setText(String.format("%.2fkm", Float.valueOf(info.getRide_distance())));
        holder.tvIdTime.setText((info.getRideTime()));
        // Passes 50 dp converted to pixels for this screen along with the path points.
        holder.routePathView.setPath(info.getPathArrayFromInfo(), ScreenUtils.dpToPx(context,50f));
        holder.tvHistoryTime.setText(info.getShowRideTime());

    }


    static class ViewHolder
    {
        @Bind(R.id.route_path_view)
        RoutePathView routePathView;

        @Bind(R.id.tv_id_distance)
        TextView tvIdDistance;

        @Bind(R.id.tv_id_time)
        TextView tvIdTime;

        @Bind(R.id.tv_history_time)
        TextView tvHistoryTime;

        @Bind(R.id.checkbox_select)
        CheckBox checkboxSelect;

        ViewHolder(View view)
        {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Set through setListener; onItemClick fires only outside selection mode, and
     * onSelectionChanged fires after each selection toggle.
     */
    public interface OnHistoryItemListener
    {
        void onItemClick(BikeHistoryInfo item);

        void onSelectionChanged();
    }
}
