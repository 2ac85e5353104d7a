/*
 * Binds UploadActivity's progress arc and profile image fields by id, casting them to their
 * declared types, and gives the again, browser and share buttons click listeners that forward to
 * the target's onClick. The buttons have no fields, so unbind clears only the two bound views and
 * leaves the listeners on the views.
 */
package tw.obdevan.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tw.obdevan.R;

// Generated code from Butter Knife. Do not modify!
public class UploadActivity$$ViewBinder<T extends UploadActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.arc_view, "field 'mArcView'");
    target.mArcView = finder.castView(view, R.id.arc_view, "field 'mArcView'");
    view = finder.findRequiredView(source, R.id.img_fb, "field 'mIMGFB'");
    target.mIMGFB = finder.castView(view, R.id.img_fb, "field 'mIMGFB'");
    // With no field to fill, this lookup serves only to attach the listener; a missing id still
    // throws.
    view = finder.findRequiredView(source, R.id.btn_again, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_intent_browser, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_share, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  @Override public void unbind(T target) {
    target.mArcView = null;
    target.mIMGFB = null;
  }
}
