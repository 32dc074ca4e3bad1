/*
 * Serves a list of cells that each show one ride picture, loaded from a BikeHistoryInfo's
 * getRide_pic through ImageDisplayHelper. setItems swaps the backing list and addItems appends to
 * it; both redraw the list. The count is padded to an even number, so a trailing position with no
 * item becomes an invisible cell. Each newly inflated cell is made square once by a pre-draw
 * callback, while the picture is bound on every getView call, including for recycled cells.
 */
package com.evtelio.bike.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtelio.bike.image.ImageDisplayHelper;
import com.evtelio.bike.pojo.BikeHistoryInfo;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryImageAdapter extends BaseAdapter
{
    /**
     * Starts empty so getCount and addItems work before any setItems call.
     */
    private List<BikeHistoryInfo> items = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    public HistoryImageAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<BikeHistoryInfo> items)
    {
        // Keeps the caller's list by reference, not a copy.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<BikeHistoryInfo> items)
    {
        // Covers an earlier setItems(null).
        if(this.items == null)
        {
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        int count = (items != null && items.size() > 0) ? items.size() : 0;
        // An odd size is rounded up by one: 5 items report 6 positions, and position 5 then gets
        // null from getHistoryItem, so its image is hidden.
        if(count % 2 != 0)
            count += 1;
        return count;
    }

    public BikeHistoryInfo getHistoryItem(int position)
    {
        // Null for a null or empty list and for any position at or past the real size, which
        // includes the padding slot.
        return (items != null && items.size() > 0 && position<items.size())  ? items.get(position) : null;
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
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_history_cell,null);
            final ImageView img_history = (ImageView)convertView.findViewById(R.id.img_history);
            ViewTreeObserver obs = img_history.getViewTreeObserver();
            // Added once per newly inflated cell. It runs before the cell's first draw and then
            // removes itself; returning true lets the draw go ahead.
            obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    img_history.getViewTreeObserver().removeOnPreDrawListener(this);

                    img_history.getMeasuredHeight();
                    int width = img_history.getMeasuredWidth();
                    ViewGroup.LayoutParams params = img_history.getLayoutParams();
                    // keep the image square, using the measured width for both sides
                    params.width = width;
                    params.height = width;
                    // Setting new layout params asks for a fresh layout, so the cell is measured
                    // again at its square size before it draws.
                    img_history.setLayoutParams(params);
                    return true;
                }
            });
        }
        // Looked up again because recycled cells skip the block above.
        ImageView img_history = (ImageView)convertView.findViewById(R.id.img_history);
        // Both branches set visibility, because a recycled cell may still carry an earlier
        // position's state.
        if(getHistoryItem(position) != null)
        {
            img_history.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displayUrl(getHistoryItem(position).getRide_pic(), img_history);
        }
        else
            img_history.setVisibility(View.INVISIBLE);
        return convertView;
    }




}
