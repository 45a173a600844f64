/*
 * Snapshot of a CircularProgressButton's enabled flag and progress, taken at construction; save
 * refreshes only the progress.
 */
package info.progress;

public class ButtonState {

    private boolean enabled;
    private int progress;

    public ButtonState(CircularProgressButton p) {
        enabled = p.isEnabled();
        progress = p.getProgress();
    }

    public int getProgress() {
        return progress;
    }

    public void restore(CircularProgressButton p) {
        // Acts on at most one value per call: the enabled flag is checked only when the progress
        // equals the saved value.
        if (p.getProgress() != getProgress()) {
            p.setProgress(p.getProgress());
        } else if (p.isEnabled() != isEnabled()) {
            p.setEnabled(p.isEnabled());
        }
    }

    public void save(CircularProgressButton p) {
        progress = p.getProgress();
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
