/*
 * Walks the app from its launcher activity through up to five activities that it starts on its
 * own. For each one it prints the visible texts and saves a PNG of the window. start resolves the
 * launch intent, builds the activity, then idles the main looper until that activity starts
 * another, and feeds that intent into the next round. printTexts walks the view tree recursively.
 */
package com.garnelor.breakdownservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric, the
 * app's host here, with the stand-in server running (TestMyApplication), follows the activities
 * the app starts, and for each screen prints its texts and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Stops after five screens, or sooner when no next intent was found, so activities that
        // keep starting one another cannot loop forever.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = null;
            // Polls up to 60 times with a 50 ms sleep each, about three seconds in all. This gives
            // background work time to post back before the looper is idled. The first started
            // activity ends the wait.
            for (int i = 0; i < 60 && next == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // For example, the second screen of a class named MainActivity becomes
            // 02-MainActivity, which also names its PNG.
            String name = String.format("%02d-%s", screen, type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + name);
            printTexts(root);
            // A window that was never laid out has zero size, and createBitmap rejects zero
            // dimensions, so such screens get their texts printed but no image.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // An intent without a component gives the next round no class name to load, so it ends
            // the walk.
            intent = next != null && next.getComponent() != null ? next : null;
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible skips its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped. Buttons and edit texts are printed too, since they extend
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
