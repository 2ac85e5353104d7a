/*
 * Looks up the six views RecordActivity uses by id in the given source and stores them in the
 * target's fields, casting each view whose field is narrower than View. The record and stop
 * buttons also get click listeners that forward to the target's onClick, so one method serves
 * both. unbind sets the same six fields back to null.
 */
package tw.obdevan.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tw.obdevan.R;

// Generated code from Butter Knife. Do not modify!
public class RecordActivity$$ViewBinder<T extends RecordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the quoted field, when the id is absent from the layout,
    // instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.camera_preview, "field 'mPreview'");
    target.mPreview = finder.castView(view, R.id.camera_preview, "field 'mPreview'");
    // mBTNRecord is declared as a plain View, so it is stored without a cast.
    view = finder.findRequiredView(source, R.id.btn_record, "field 'mBTNRecord' and method 'onClick'");
    target.mBTNRecord = view;
    // The debouncing listener drops further clicks until the main thread has run its posted reset,
    // so a fast double tap reaches onClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.volume_view, "field 'mVolumeView'");
    target.mVolumeView = finder.castView(view, R.id.volume_view, "field 'mVolumeView'");
    view = finder.findRequiredView(source, R.id.btn_record_stop, "field 'mBTNRecordStop' and method 'onClick'");
    target.mBTNRecordStop = finder.castView(view, R.id.btn_record_stop, "field 'mBTNRecordStop'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.txt_time, "field 'mTXTTime'");
    target.mTXTTime = finder.castView(view, R.id.txt_time, "field 'mTXTTime'");
    view = finder.findRequiredView(source, R.id.txt_date, "field 'mTXTDate'");
    target.mTXTDate = finder.castView(view, R.id.txt_date, "field 'mTXTDate'");
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mPreview = null;
    target.mBTNRecord = null;
    target.mVolumeView = null;
    target.mBTNRecordStop = null;
    target.mTXTTime = null;
    target.mTXTDate = null;
  }
}
