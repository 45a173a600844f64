package storage;

import android.os.Environment;

/**
 * Where chat archives are written: one folder per day ("dd_MM/") under baseDir, which ends with a
 * separator.
 */
public class ArchivePaths {

	public static String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Messenger/Archive/";

	private ArchivePaths() {
	}
}
