package info.fennero.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves to the caller: it creates the services the app starts and opens the
 * activities it starts, as Android would, and lets the main looper run while the app works in the background.
 */
public final class AppHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static Activity foreground;

    private AppHost() {
    }

    /** Opens the launcher activity that the manifest names as a new run of the app, and follows it until it settles. */
    public static Activity launch() {
        for (Service service : services.values()) {
            try {
                service.onDestroy();
            } catch (RuntimeException e) {
                // A service of an earlier test's application may fail to let go of that application's parts.
            }
        }
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        // A device always has an id; the login screen derives the client's resource from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity of the intent, then follows what it starts. */
    public static Activity open(Intent intent) {
        foreground = start(intent);
        return settle();
    }

    /** Creates the services and opens the activities started so far; returns the activity in front. */
    public static Activity settle() {
        Application app = RuntimeEnvironment.getApplication();
        boolean moved = true;
        while (moved) {
            moved = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                moved = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                foreground = start(next);
                moved = true;
            }
        }
        return foreground;
    }

    /**
     * Lets the app work (its threads post to the main looper, its delayed posts come due as the app's clock moves
     * on with real time) until the condition holds or the time is up.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        settle();
        return Boolean.TRUE.equals(condition.call());
    }

    public static Activity foreground() {
        return foreground;
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        ComponentName name = intent.getComponent();
        Service service = services.get(name.getClassName());
        if (service == null) {
            service = Robolectric.buildService(load(name.getClassName(), Service.class), intent).create().get();
            services.put(name.getClassName(), service);
        }
        service.onStartCommand(intent, 0, services.size());
    }

    private static Activity start(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(load(name.getClassName(), Activity.class), intent);
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> load(String className, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(className).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
