package info.fennero.android;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context) {
		this.context = context;
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e("CrashHandler", "uncaught in " + thread.getName() + " (" + context.getPackageName() + ")", throwable);
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
