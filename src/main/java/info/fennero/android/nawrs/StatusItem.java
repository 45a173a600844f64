package info.fennero.android.nawrs;

/**
 * One entry of the status spinner on the profile screens: the label shown and its icon.
 */
public class StatusItem {
    private String label;
    private int iconResId;

    public StatusItem(String label, int iconResId) {
        this.label = label;
        this.iconResId = iconResId;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }
}
