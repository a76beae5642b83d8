/*
 * Walks the app from MainActivity through up to ten screens: after three seconds of wall time on
 * each, show renders the window to a PNG and prints its texts, then the next started activity is
 * built from its intent and becomes the current one. show lays out a window that has no size yet
 * at 480 by 800 before drawing, and texts collects TextView contents depth first, skipping hidden
 * views together with their children.
 */
package com.norvivel.easacademy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallania.LoadEvents;
import com.dallania.service.MWCNotificationService;
import com.norvivel.easacademy.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalServer;

/**
 * Starts the app under Robolectric against the portal stand-in, the way Android starts it, and follows
 * each activity that gets started: a PNG of every screen goes to target/screens, its visible texts to
 * the output. Run by name: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalServer.start();
        // Android binds the app's local notification service for the screens that listen to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MWCNotificationService.class),
                Robolectric.buildService(MWCNotificationService.class).create().get().onBind(new Intent()));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int screen = 1; screen <= 10; screen++) {
            // LoadEvents.await only passes time here: its condition is real elapsed time, three
            // seconds per screen.
            long end = System.currentTimeMillis() + 3000;
            LoadEvents.await(() -> System.currentTimeMillis() > end);
            show(activity, screen);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // No started activity, or an intent without a component to build from, ends the walk
            // early.
            if (next == null || next.getComponent() == null)
                break;
            // The previous activity is left as it is; the intent's class name picks the next one
            // to build.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            // Width 0 means the window was never laid out; it gets an exact 480 by 800 size, since
            // createBitmap needs a nonzero size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by screen number and class, such as 1-MainActivity.png for the first screen.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        texts(root, texts);
        System.out.println("Screen " + screen + ": " + activity.getClass().getName() + " -> " + file + "\n" + texts);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
