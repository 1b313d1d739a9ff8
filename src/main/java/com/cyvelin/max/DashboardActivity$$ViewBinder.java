/*
 * Connects DashboardActivity's view fields to the views in its layout and sends tile clicks to its
 * handlers. bind looks up each view by id in the source through the Finder, casts it to the
 * field's declared type and stores it on the target. For the eight tile images it also attaches a
 * click listener that calls the matching onAction method. unbind clears the same fields so the
 * target stops holding the views. Every lookup is required, so bind must run after the layout
 * containing all these ids is in place.
 */
package com.cyvelin.max;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyvelin.max.utils.HorizontalListView;

/**
 * The ViewBinder that ButterKnife.bind uses for DashboardActivity and its subclasses, through the
 * bound type T. It assigns the target's package-visible fields directly, so those fields must not
 * be private.
 */
public class DashboardActivity$$ViewBinder<T extends com.cyvelin.max.DashboardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each step reuses the one local view: find the view by id in source, then cast it and store it.
   * A missing id or a view of the wrong type stops binding there, with the quoted description in
   * the error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The text after the id names the field only for that error message; it is not used to find
    // the view.
    view = finder.findRequiredView(source, R.id.dashboard_container_layout, "field 'mLayoutContainer'");
    target.mLayoutContainer = (RelativeLayout) finder.castView(view, R.id.dashboard_container_layout, "field 'mLayoutContainer'");
    view = finder.findRequiredView(source, R.id.time_textview, "field 'mTxtTime'");
    target.mTxtTime = (TextView) finder.castView(view, R.id.time_textview, "field 'mTxtTime'");
    view = finder.findRequiredView(source, R.id.date_textview, "field 'mTxtDate'");
    target.mTxtDate = (TextView) finder.castView(view, R.id.date_textview, "field 'mTxtDate'");
    view = finder.findRequiredView(source, R.id.title_textview1, "field 'mTxtTitle1'");
    target.mTxtTitle1 = (TextView) finder.castView(view, R.id.title_textview1, "field 'mTxtTitle1'");
    view = finder.findRequiredView(source, R.id.title_textview12, "field 'mTxtTitle12'");
    target.mTxtTitle12 = (TextView) finder.castView(view, R.id.title_textview12, "field 'mTxtTitle12'");
    view = finder.findRequiredView(source, R.id.title_textview11, "field 'mTxtTitle11'");
    target.mTxtTitle11 = (TextView) finder.castView(view, R.id.title_textview11, "field 'mTxtTitle11'");
    view = finder.findRequiredView(source, R.id.title_textview13, "field 'mTxtTitle13'");
    target.mTxtTitle13 = (TextView) finder.castView(view, R.id.title_textview13, "field 'mTxtTitle13'");
    view = finder.findRequiredView(source, R.id.title_textview21, "field 'mTxtTitle21'");
    target.mTxtTitle21 = (TextView) finder.castView(view, R.id.title_textview21, "field 'mTxtTitle21'");
    view = finder.findRequiredView(source, R.id.title_textview22, "field 'mTxtTitle22'");
    target.mTxtTitle22 = (TextView) finder.castView(view, R.id.title_textview22, "field 'mTxtTitle22'");
    view = finder.findRequiredView(source, R.id.title_textview23, "field 'mTxtTitle23'");
    target.mTxtTitle23 = (TextView) finder.castView(view, R.id.title_textview23, "field 'mTxtTitle23'");
    view = finder.findRequiredView(source, R.id.title_textview24, "field 'mTxtTitle24'");
    target.mTxtTitle24 = (TextView) finder.castView(view, R.id.title_textview24, "field 'mTxtTitle24'");
    // This description names both the field and the click method because this one view serves
    // both.
    view = finder.findRequiredView(source, R.id.imageview1, "field 'mImage1' and method 'onAction1'");
    target.mImage1 = (ImageView) finder.castView(view, R.id.imageview1, "field 'mImage1'");
    // The listener goes on the found view itself, not on the cast field, so it is attached
    // whatever the field's declared type.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // The clicked view p0 is not passed on, because the handler takes no arguments.
          target.onAction1();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview11, "field 'mImage11' and method 'onAction11'");
    target.mImage11 = (ImageView) finder.castView(view, R.id.imageview11, "field 'mImage11'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction11();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview12, "field 'mImage12' and method 'onAction12'");
    target.mImage12 = (ImageView) finder.castView(view, R.id.imageview12, "field 'mImage12'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction12();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview13, "field 'mImage13' and method 'onAction13'");
    target.mImage13 = (ImageView) finder.castView(view, R.id.imageview13, "field 'mImage13'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction13();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview21, "field 'mImage21' and method 'onAction21'");
    target.mImage21 = (ImageView) finder.castView(view, R.id.imageview21, "field 'mImage21'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction21();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview22, "field 'mImage22' and method 'onAction22'");
    target.mImage22 = (ImageView) finder.castView(view, R.id.imageview22, "field 'mImage22'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction22();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview23, "field 'mImage23' and method 'onAction23'");
    target.mImage23 = (ImageView) finder.castView(view, R.id.imageview23, "field 'mImage23'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction23();
        }
      });
    view = finder.findRequiredView(source, R.id.imageview24, "field 'mImage24' and method 'onAction24'");
    target.mImage24 = (ImageView) finder.castView(view, R.id.imageview24, "field 'mImage24'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAction24();
        }
      });
    // The remaining views (background image, bottom app list, title backgrounds) get fields only
    // and no listeners.
    view = finder.findRequiredView(source, R.id.bg_imageview, "field 'mBgImage'");
    target.mBgImage = (ImageView) finder.castView(view, R.id.bg_imageview, "field 'mBgImage'");
    view = finder.findRequiredView(source, R.id.horizontal_listview, "field 'mListview'");
    // The cast is to HorizontalListView, so the view with this id in the layout must be that
    // widget or one of its subclasses.
    target.mListview = (HorizontalListView) finder.castView(view, R.id.horizontal_listview, "field 'mListview'");
    view = finder.findRequiredView(source, R.id.title1_bg, "field 'mLayoutTitleBg1'");
    target.mLayoutTitleBg1 = (LinearLayout) finder.castView(view, R.id.title1_bg, "field 'mLayoutTitleBg1'");
    view = finder.findRequiredView(source, R.id.title11_bg, "field 'mLayoutTitleBg11'");
    target.mLayoutTitleBg11 = (LinearLayout) finder.castView(view, R.id.title11_bg, "field 'mLayoutTitleBg11'");
    view = finder.findRequiredView(source, R.id.title12_bg, "field 'mLayoutTitleBg12'");
    target.mLayoutTitleBg12 = (LinearLayout) finder.castView(view, R.id.title12_bg, "field 'mLayoutTitleBg12'");
    view = finder.findRequiredView(source, R.id.title13_bg, "field 'mLayoutTitleBg13'");
    target.mLayoutTitleBg13 = (LinearLayout) finder.castView(view, R.id.title13_bg, "field 'mLayoutTitleBg13'");
    view = finder.findRequiredView(source, R.id.title21_bg, "field 'mLayoutTitleBg21'");
    target.mLayoutTitleBg21 = (LinearLayout) finder.castView(view, R.id.title21_bg, "field 'mLayoutTitleBg21'");
    view = finder.findRequiredView(source, R.id.title22_bg, "field 'mLayoutTitleBg22'");
    target.mLayoutTitleBg22 = (LinearLayout) finder.castView(view, R.id.title22_bg, "field 'mLayoutTitleBg22'");
    view = finder.findRequiredView(source, R.id.title23_bg, "field 'mLayoutTitleBg23'");
    target.mLayoutTitleBg23 = (LinearLayout) finder.castView(view, R.id.title23_bg, "field 'mLayoutTitleBg23'");
    view = finder.findRequiredView(source, R.id.title24_bg, "field 'mLayoutTitleBg24'");
    target.mLayoutTitleBg24 = (LinearLayout) finder.castView(view, R.id.title24_bg, "field 'mLayoutTitleBg24'");
  }

  /**
   * Only the fields are cleared. The click listeners stay on the views and still refer to target
   * until those views are released.
   */
  @Override public void unbind(T target) {
    target.mLayoutContainer = null;
    target.mTxtTime = null;
    target.mTxtDate = null;
    target.mTxtTitle1 = null;
    target.mTxtTitle12 = null;
    target.mTxtTitle11 = null;
    target.mTxtTitle13 = null;
    target.mTxtTitle21 = null;
    target.mTxtTitle22 = null;
    target.mTxtTitle23 = null;
    target.mTxtTitle24 = null;
    target.mImage1 = null;
    target.mImage11 = null;
    target.mImage12 = null;
    target.mImage13 = null;
    target.mImage21 = null;
    target.mImage22 = null;
    target.mImage23 = null;
    target.mImage24 = null;
    target.mBgImage = null;
    target.mListview = null;
    target.mLayoutTitleBg1 = null;
    target.mLayoutTitleBg11 = null;
    target.mLayoutTitleBg12 = null;
    target.mLayoutTitleBg13 = null;
    target.mLayoutTitleBg21 = null;
    target.mLayoutTitleBg22 = null;
    target.mLayoutTitleBg23 = null;
    target.mLayoutTitleBg24 = null;
  }
}
