/*
 * Fills a BuildsFragment's container layout and grid view fields by finding each required view by
 * its id in the given source and casting it to the field's type. unbind sets both fields back to
 * null, so the fragment no longer holds those views.
 */
package com.cyvelin.max.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.cyvelin.max.R;

public class BuildsFragment$$ViewBinder<T extends BuildsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container_linearlayout, "field 'mLayoutContainer'");
    target.mLayoutContainer = finder.castView(view, R.id.container_linearlayout, "field 'mLayoutContainer'");
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = finder.castView(view, R.id.gridView, "field 'mGridView'");
  }

  @Override public void unbind(T target) {
    target.mLayoutContainer = null;
    target.mGridView = null;
  }
}
