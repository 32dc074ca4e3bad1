/*
 * Shows BikeModelItem titles in rows whose background alternates between black and grey by
 * position. setItems swaps in a new list and redraws. getView inflates a row only when none is
 * recycled and stores a ViewHolder in its tag, and bindView refills that holder for every
 * position.
 */
package com.evtelio.bike.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evtelio.bike.pojo.BikeModelItem;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

public class ItemBikeModelFirstListAdapter extends BaseAdapter
{
    private static final String TAG = "ItemBikeModelFirstListAdapter";
    /**
     * Starts empty; setItems may later replace it with null, which getCount treats as zero rows.
     */
    private List<BikeModelItem> items;

    private Context context;
    private LayoutInflater inflater;

    public ItemBikeModelFirstListAdapter(Context context)
    {
        items = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<BikeModelItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public BikeModelItem getModelItem(int position)
    {
        // Reads the list directly, so the position must be below getCount.
        return items.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return getModelItem(position);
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
            convertView = inflater.inflate(R.layout.item_bike_model_first_list_view, null);
            // The holder kept in the tag lets recycled rows skip the id lookups.
            convertView.setTag(new ViewHolder(convertView));
        }
        bindView(position, getModelItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void bindView(int position, BikeModelItem item, ViewHolder holder)
    {
        holder.tv_title.setText(item.title);
        // Even positions get black and odd positions grey: position 0 is black, 1 grey, 2 black.
        // Both branches set a color, so a recycled row never keeps another row's shade.
        if(position%2==0)
        {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.kupper_bike_page_background_black));
        }
        else
        {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.kupper_bike_page_background_grey));
        }
    }


    static class ViewHolder
    {

        @Bind(R.id.tv_title)
        TextView tv_title;

        @Bind(R.id.tv_arrow)
        ImageView tv_arrow;

        @Bind(R.id.rootView)
        View rootView;

        ViewHolder(View view)
        {
            // Fills the annotated fields through the matching ViewBinder.
            ButterKnife.bind(this, view);
        }
    }


}
