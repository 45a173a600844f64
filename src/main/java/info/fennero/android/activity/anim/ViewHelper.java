package info.fennero.android.activity.anim;

import android.view.View;

/**
 * View property helpers used by the voice-record slide-to-cancel gesture.
 */
public final class ViewHelper {
	private ViewHelper() {
	}

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static float getX(View view) {
		return view.getX();
	}
}
