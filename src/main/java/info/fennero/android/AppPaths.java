package info.fennero.android;

import android.os.Environment;

/**
 * The app's folders on external storage. storagePath ends with a separator; the others do not.
 */
public class AppPaths {
	public static String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger";
	public static String avatarDir = appDir + "/avatars";
	public static String imageDir = appDir + "/rooms";
	public static String roomsDir = imageDir;
	public static String storagePath = imageDir + "/";

	private AppPaths() {
	}
}
