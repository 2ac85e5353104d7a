/*
 * Fills PreviewActivity's mVideoView and mIMGVolume from the inflated layout through ButterKnife:
 * bind looks each view up by id, fails if it is missing, and casts it to the field's type.
 */
package tw.obdevan.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import tw.obdevan.R;
import tw.obdevan.view.RectVideoView;

public class PreviewActivity$$ViewBinder<T extends PreviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.video_view, "field 'mVideoView'");
    target.mVideoView = finder.castView(view, R.id.video_view, "field 'mVideoView'");
    view = finder.findRequiredView(source, R.id.img_volume, "field 'mIMGVolume'");
    target.mIMGVolume = finder.castView(view, R.id.img_volume, "field 'mIMGVolume'");
  }

  /**
   * Clears both fields so the activity stops holding the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mVideoView = null;
    target.mIMGVolume = null;
  }
}
