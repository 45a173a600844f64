package info.fennero.android;

/**
 * App-wide display settings.
 */
public class AppSettings {
	public static boolean useDarkTheme = ThemeColors.useDarkTheme;

	private AppSettings() {
	}
}
