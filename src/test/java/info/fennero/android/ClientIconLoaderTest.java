package info.fennero.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import info.fennero.R;

/** J43: the client icon is chosen from the caps node; no caps hides the view. */
@RunWith(RobolectricTestRunner.class)
public class ClientIconLoaderTest {

    /** Loads the icon as the profile screens do, and waits for the loader's thread to post its result. */
    private static int load(Activity activity, ImageView view, String caps) throws InterruptedException {
        view.setImageDrawable(null);
        view.setVisibility(View.INVISIBLE);
        ClientIconLoader.loadClientIcon(activity, view, caps);
        for (int i = 0; i < 100 && view.getVisibility() == View.INVISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void picksTheIconOfTheFirstMatchingNodeAndHidesWithoutCaps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);

        assertEquals(R.drawable.client_aceim, load(activity, view, "http://MelodyTalk.org/caps/bot#1"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(R.mipmap.ic_launcher, load(activity, view, "http://app.example/caps"));
        // "qip" is checked before the Google node, so a node naming both gets the QIP icon.
        assertEquals(R.drawable.client_qip, load(activity, view, "www.google.com/xmpp/client/caps#QIP"));
        assertEquals(R.drawable.client_talkonaut, load(activity, view, "http://www.google.com/xmpp/client/caps"));
        assertEquals(R.drawable.client_jabbroid, load(activity, view, "http://unknown.example/client"));

        load(activity, view, null);
        assertEquals(View.GONE, view.getVisibility());
    }
}
