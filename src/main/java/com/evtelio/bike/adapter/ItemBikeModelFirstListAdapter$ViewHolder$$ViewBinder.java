/*
 * Fills the title, arrow and root fields of an ItemBikeModelFirstListAdapter.ViewHolder from its
 * row by id, and unbind clears the same three fields.
 */
package com.evtelio.bike.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.evtelio.kupper.R;

public class ItemBikeModelFirstListAdapter$ViewHolder$$ViewBinder<T extends com.evtelio.bike.adapter.ItemBikeModelFirstListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the field if the id is missing from the row.
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
    target.tv_title = finder.castView(view, R.id.tv_title, "field 'tv_title'");
    view = finder.findRequiredView(source, R.id.tv_arrow, "field 'tv_arrow'");
    target.tv_arrow = finder.castView(view, R.id.tv_arrow, "field 'tv_arrow'");
    view = finder.findRequiredView(source, R.id.rootView, "field 'rootView'");
    // Stored without a cast because the field is a plain View.
    target.rootView = view;
  }

  @Override public void unbind(T target) {
    target.tv_title = null;
    target.tv_arrow = null;
    target.rootView = null;
  }
}
