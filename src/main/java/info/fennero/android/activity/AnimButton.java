package info.fennero.android.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import info.fennero.R;

/**
 * The chat input's send button: a microphone while the input is empty (hold to record), a send arrow otherwise.
 */
public class AnimButton extends ImageView {
	public static final int MODE_RECORD = 1;
	public static final int MODE_SEND = 2;
	private int mode = 0;

	public AnimButton(Context context) {
		super(context);
		setMode(MODE_RECORD);
	}

	public AnimButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMode(MODE_RECORD);
	}

	public AnimButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMode(MODE_RECORD);
	}

	public void setMode(int newMode) {
		if (newMode == mode) {
			return;
		}
		mode = newMode;
		setImageResource(mode == MODE_SEND ? R.drawable.ic_chat_send : R.drawable.ic_chat_mic);
	}
}
