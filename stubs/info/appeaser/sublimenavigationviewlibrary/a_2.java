/*
 * Stand-in for SublimeNavigationView's OnNavigationMenuEventListener
 * (com.appeaser.sublimenavigationviewlibrary, renamed info.appeaser... in the app, reached as a_2),
 * with its Event as a_2.a_3. Told which menu item the user chose.
 */
package info.appeaser.sublimenavigationviewlibrary;

public interface a_2 {

    /** What happened to the item. */
    enum a_3 {
        CLICKED
    }

    /** Called with the event and the item; the return value is not used. */
    boolean a(a_3 event, d_2 item);
}
