/*
 * Holds app-wide colors in static fields, filled once by the static block when the class is first
 * used. The values are packed ARGB ints, so 0xEE999999 is gray with alpha 0xEE, slightly
 * see-through, while Color.WHITE and Color.BLACK are opaque. The fields are public and not final,
 * so any code may reassign them later.
 */
package info.fennero.android;

import android.graphics.Color;

public class ThemeColors {
	public static int dialogButtontextColor;

	public static boolean useDarkTheme;
	
	public static int backgroundColor;
	public static int dividerColor;
	public static int rippleColor;
	
	public static int primaryTextColor;
	public static int titleTextColor;
	public static int subtitleTextColor;
	public static int iconColor;
	public static int secondaryTextColor;

	public static int highlightColor;
	public static int offlineColor;

    public static int toolbarColor;
	public static int accentTextColor;


    static {
        // parsed colors without a field are not kept
        Color.parseColor("#df9202");
        dialogButtontextColor = Color.parseColor("#626262");
        useDarkTheme = true;
        backgroundColor = Color.WHITE;
        dividerColor = 0xEE999999;
        rippleColor = 0xEECCCCCC;
        primaryTextColor = Color.BLACK;
        titleTextColor = Color.BLACK;
        subtitleTextColor = Color.BLACK;
        iconColor = Color.BLACK;
        secondaryTextColor = 0xFF666666;
        highlightColor = 0xFF2323AA;
        offlineColor = 0xFFDD0000;
        Color.parseColor("#2E7D32");
        Color.parseColor("#105917");
        Color.parseColor("#43A047");
        Color.parseColor("#388E3C");
        Color.parseColor("#01579B");
        Color.parseColor("#014275");
        Color.parseColor("#0D47A1");
        Color.parseColor("#003090");
        Color.parseColor("#C40000");
        Color.parseColor("#A90000");

        toolbarColor = Color.parseColor("#212121");
        Color.parseColor("#000000");
        accentTextColor = Color.WHITE;

    }

}
