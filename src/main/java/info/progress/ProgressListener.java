/*
 * Single-method callback, onChanged, taking no arguments and returning nothing.
 */
package info.progress;

public interface ProgressListener {
    void onChanged();
}
