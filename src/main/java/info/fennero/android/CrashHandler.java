package info.fennero.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to AppPaths.appDir/crash.txt, then hands it to the previous handler.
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
		try {
			new File(AppPaths.appDir).mkdirs();
			PrintWriter out = new PrintWriter(new FileWriter(AppPaths.appDir + "/crash.txt", true));
			throwable.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "cannot write the crash report", e);
		}
		if (previous != null && !(previous instanceof CrashHandler)) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
