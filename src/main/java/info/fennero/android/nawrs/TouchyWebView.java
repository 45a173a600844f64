/*
 * A WebView that, on every touch event, tells its parent views not to intercept touches, so
 * scrolling containers around it leave the gesture to the page.
 */
package info.fennero.android.nawrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView
{
	public TouchyWebView(Context context)
	{
		super(context);
	}

	public TouchyWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchyWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(evt);
	}
}
