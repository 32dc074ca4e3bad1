/*
 * Fills an ItemHistoryListAdapter.ViewHolder's checkbox, route view and three text fields from its
 * row by id. unbind then sets all five back to null. Each lookup pairs an id with the field name
 * that findRequiredView puts in its error if that view is missing. castView converts the found
 * view to the type of the field it is assigned to.
 */
package com.evtelio.bike.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.evtelio.kupper.R;

public class ItemHistoryListAdapter$ViewHolder$$ViewBinder<T extends com.evtelio.bike.adapter.ItemHistoryListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.checkbox_select, "field 'checkboxSelect'");
    target.checkboxSelect = finder.castView(view, R.id.checkbox_select, "field 'checkboxSelect'");
    view = finder.findRequiredView(source, R.id.route_path_view, "field 'routePathView'");
    target.routePathView = finder.castView(view, R.id.route_path_view, "field 'routePathView'");
    view = finder.findRequiredView(source, R.id.tv_id_distance, "field 'tvIdDistance'");
    target.tvIdDistance = finder.castView(view, R.id.tv_id_distance, "field 'tvIdDistance'");
    view = finder.findRequiredView(source, R.id.tv_id_time, "field 'tvIdTime'");
    target.tvIdTime = finder.castView(view, R.id.tv_id_time, "field 'tvIdTime'");
    view = finder.findRequiredView(source, R.id.tv_history_time, "field 'tvHistoryTime'");
    target.tvHistoryTime = finder.castView(view, R.id.tv_history_time, "field 'tvHistoryTime'");
  }

  @Override public void unbind(T target) {
    target.checkboxSelect = null;
    target.routePathView = null;
    target.tvIdDistance = null;
    target.tvIdTime = null;
    target.tvHistoryTime = null;
  }
}
