/*
 * Wires clickable views to show or hide two pop-up panels, R.id.pop and R.id.pop_right, in the
 * host activity. Each click handler carries a fixed PopState that picks the panel and whether it
 * fades in or out; the open states also log a tracking event through App.instance. Registered
 * views are remembered so destroy can detach their listeners. After destroy, the activity and list
 * are null, so add, showLeftPop and the handlers must not be used again.
 */
package tw.obdevan.controller;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import syderel.pipi.util.AnimatorUtil;
import syderel.pipi.util.AnimatorUtil.Direction;

import tw.obdevan.R;
import tw.obdevan.model.App;

public class PopController {

	public enum PopState {
		LeftOpen, LeftClose, RightOpen, RightClose
	}

	/**
	 * Panels are looked up through this activity at click time, not cached, so each click acts on
	 * whatever view currently holds that id.
	 */
	private Activity mActivity;
	/**
	 * Holds every view passed to add so destroy can clear their listeners; a view added twice is
	 * listed twice.
	 */
	private List<View> mListenerViews;

	public PopController(Activity activity) {
		mActivity = activity;
		mListenerViews = new ArrayList<View>();
	}

	public void destroy() {
		mActivity = null;
		for (View subView : mListenerViews) {
			subView.setOnClickListener(null);
		}
		mListenerViews.clear();
		mListenerViews = null;
	}

	/**
	 * Replaces any listener the target already had.
	 */
	public void add(View target, PopState state) {
		target.setOnClickListener(new InnerClickHandler(state));
		mListenerViews.add(target);
	}

	/**
	 * Opens the left panel the same way a LeftOpen click does, but without sending the "help"
	 * tracking event.
	 */
	public void showLeftPop() {
		AnimatorUtil.animatorAlphaIn(Direction.Bottom, mActivity.findViewById(R.id.pop), 50);
	}

	/**
	 * Only LeftOpen and RightOpen call trackEvent; the close states just run the alpha-out
	 * animation on the same panel with the same direction and value of 50.
	 */
	private class InnerClickHandler implements View.OnClickListener {

		private PopState state;

		private InnerClickHandler(PopState state) {
			this.state = state;
		}

		@Override
		public void onClick(View view) {
			switch (state) {
			case LeftOpen:
				App.instance.trackEvent("help");
				AnimatorUtil.animatorAlphaIn(Direction.Bottom, mActivity.findViewById(R.id.pop), 50);
				break;
			case LeftClose:
				AnimatorUtil.animatorAlphaOut(Direction.Bottom, mActivity.findViewById(R.id.pop), 50);
				break;
			case RightOpen:
				App.instance.trackEvent("about");
				AnimatorUtil.animatorAlphaIn(Direction.Bottom, mActivity.findViewById(R.id.pop_right), 50);
				break;
			case RightClose:
				AnimatorUtil.animatorAlphaOut(Direction.Bottom, mActivity.findViewById(R.id.pop_right), 50);
				break;
			}
		}
	}
}
