/*
 * Draws a clickable view as a filled circle with an optional drawable centred on it. The nested
 * Builder collects a drawable and margins, and its create method adds a button of 56
 * density-scaled pixels to the activity's content view at the bottom-right. The colour and
 * drawable setters call invalidate so that onDraw paints again. hide and show flip a hidden flag
 * that keeps a repeated call from running the same transition twice.
 */
package info.fennero.android.vrvbnm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round floating button that its Builder attaches to the bottom-right corner of an activity's content view.
 */
public class FloatingActionButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable drawable;
	private boolean hidden = false;

	public FloatingActionButton(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
		setClickable(true);
	}

	public void setFloatingActionButtonColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setFloatingActionButtonDrawable(Drawable d) {
		drawable = d;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle fits the shorter side: a 112×80 view gets radius 40, centred at (56, 40).
		float radius = Math.min(getWidth(), getHeight()) / 2.0F;
		canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, radius, paint);
		if (drawable != null) {
			// A drawable that reports no intrinsic size is given half the view's size; in a
			// 112×112 view it is bounded from (28, 28) to (84, 84).
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth() / 2;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight() / 2;
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			drawable.setBounds(left, top, left + w, top + h);
			drawable.draw(canvas);
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public void hide() {
		// Calling hide on an already hidden button does nothing, so the animation and the
		// visibility change are not repeated.
		if (!hidden) {
			hidden = true;
			animate().scaleX(0.0F).scaleY(0.0F).setDuration(200L).start();
			setVisibility(View.GONE);
		}
	}

	public void show() {
		if (hidden) {
			hidden = false;
			setVisibility(View.VISIBLE);
			animate().scaleX(1.0F).scaleY(1.0F).setDuration(200L).start();
		}
	}

	public static class Builder {
		private final Activity activity;
		private Drawable drawable;
		private int size;
		/**
		 * Left, top, right and bottom margins in pixels; all are 0 unless setMargins is called.
		 */
		private final int[] margins = new int[4];

		public Builder(Activity activity) {
			this.activity = activity;
			// 56 dp converted to pixels and truncated to an int; at density 2.0 this gives 112.
			size = (int) (56 * activity.getResources().getDisplayMetrics().density);
		}

		public Builder setDrawable(Drawable d) {
			drawable = d;
			return this;
		}

		public Builder setMargins(int left, int top, int right, int bottom) {
			margins[0] = left;
			margins[1] = top;
			margins[2] = right;
			margins[3] = bottom;
			return this;
		}

		public FloatingActionButton create() {
			FloatingActionButton button = new FloatingActionButton(activity);
			button.setFloatingActionButtonDrawable(drawable);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
			params.setMargins(margins[0], margins[1], margins[2], margins[3]);
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
			return button;
		}
	}
}
