/*
 * ButterKnife binder for MeFragment: bind looks up the required grid_history view in the source
 * and assigns it to historyGridView, with the finder failing if it is absent; unbind sets that
 * field back to null.
 */
package com.evtelio.bike.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.evtelio.kupper.R;

public class MeFragment$$ViewBinder<T extends MeFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.grid_history, "field 'historyGridView'");
        target.historyGridView = finder.castView(view, R.id.grid_history, "field 'historyGridView'");
    }

    @Override
    public void unbind(T target) {
        target.historyGridView = null;
    }
}
