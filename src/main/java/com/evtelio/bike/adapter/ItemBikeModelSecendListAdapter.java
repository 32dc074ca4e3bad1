/*
 * Shows BikeModelContentItem titles and descriptions in rows whose background alternates between
 * grey and black by position. setItems swaps the list and redraws. getView inflates a row only
 * when none is recycled and keeps a ViewHolder in its tag, and bindView refills it on every call.
 */
package com.evtelio.bike.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evtelio.bike.pojo.BikeModelContentItem;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

public class ItemBikeModelSecendListAdapter extends BaseAdapter
{
    private static final String TAG = "ItemBikeModelSecendListAdapter";
    /**
     * Starts empty; setItems may replace it with null, which getCount reports as zero rows.
     */
    private List<BikeModelContentItem> items;

    private Context context;
    private LayoutInflater inflater;

    public ItemBikeModelSecendListAdapter(Context context)
    {
        items = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<BikeModelContentItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public BikeModelContentItem getModelItem(int position)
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
            convertView = inflater.inflate(R.layout.item_bike_model_secend_list_view, null);
            // The tagged holder lets recycled rows skip the id lookups.
            convertView.setTag(new ViewHolder(convertView));
        }
        bindView(position, getModelItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void bindView(int position, BikeModelContentItem item, ViewHolder holder)
    {
        holder.tv_title.setText(item.title);
        // Both texts are set on each bind, so a recycled row shows only this item's content.
        holder.tv_content.setText(item.description);
        // The shading is the reverse of the first-level list: even positions are grey and odd
        // positions black, so position 0 is grey.
        if(position%2==0)
        {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.kupper_bike_page_background_grey));
        }
        else
        {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.kupper_bike_page_background_black));
        }
    }


    static class ViewHolder
    {

        @Bind(R.id.tv_title)
        TextView tv_title;

        @Bind(R.id.tv_content)
        TextView tv_content;

        @Bind(R.id.rootView)
        View rootView;

        ViewHolder(View view)
        {
            // Fills the annotated fields through the matching ViewBinder.
            ButterKnife.bind(this, view);
        }
    }


}
