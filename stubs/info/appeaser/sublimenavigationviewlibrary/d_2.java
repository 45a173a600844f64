/*
 * Stand-in for SublimeNavigationView's SublimeBaseMenuItem (reached as
 * info.appeaser.sublimenavigationviewlibrary.d_2): one item of the navigation menu. Changes show at
 * once in the view that holds the menu.
 */
package info.appeaser.sublimenavigationviewlibrary;

public class d_2 {

    private final h menu;
    private final int id;
    final int icon;
    CharSequence title;
    CharSequence hint;
    boolean visible;

    d_2(h menu, int id, CharSequence title, int icon, boolean visible) {
        this.menu = menu;
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.visible = visible;
    }

    /** The item's id, as the menu resource gives it. */
    public int g() {
        return id;
    }

    /** Shows or hides the item. */
    public d_2 g(boolean visible) {
        this.visible = visible;
        menu.changed();
        return this;
    }

    /** Sets the hint shown after the title. */
    public d_2 b(CharSequence hint) {
        this.hint = hint;
        menu.changed();
        return this;
    }

    /** Sets the title. */
    public d_2 a(CharSequence title) {
        this.title = title;
        menu.changed();
        return this;
    }
}
