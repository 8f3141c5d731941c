/*
 * Runs the app's start in one Robolectric test. It starts the server, points the app at it and
 * builds whatever activity the launcher intent names. It captures that screen, advances the main
 * looper two seconds and builds the activity the splash started. It then polls until the catalog
 * titles show and every cover has a drawable. The final capture's texts must contain all titles.
 * The server is stopped in finally even when a step throws.
 */
package de.welralia.lookup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: launches the app as Android does, through the manifest's launcher activity,
 * with the backend stand-in on 127.0.0.1 as the app's server. Prints the texts on the screen and
 * saves screenshots, target/start-splash.png and target/start-library.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The same titles as AppTestCase.TITLES. StartApp does not extend that class, so it keeps its
     * own copy.
     */
    private static final List<String> TITLES = List.of("Fire Safety Handbook for Public Buildings",
            "Building Code Commentary", "Quarterly Review of Fire Prevention");

    @Test
    public void start() throws Exception {
        // start() returns the server, so it is built and started in one expression.
        BackendServer server = new BackendServer().start();
        try {
            App.getSettings().setServerOverride(server.getBaseUrl());
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher's class is resolved by name from the manifest's launch intent, so a
            // different launcher activity needs no change here.
            ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            show("start-splash", splash.get());

            // Advances the looper clock by two seconds so the splash's delayed work runs. If no
            // activity was started by then, next is null and the build below throws
            // NullPointerException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            // The splash is paused and stopped but not destroyed.
            splash.pause().stop();
            ActivityController<? extends Activity> library = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            // Unlike AppTestCase.waitFor, this loop only stops at the deadline. The assertion
            // after the final capture decides the outcome.
            long end = System.currentTimeMillis() + 60000;
            View screen = library.get().getWindow().getDecorView();
            // Up to a minute, as on a busy machine, for the catalog, and for the covers to replace their placeholders.
            while (!(texts(screen).containsAll(TITLES) && coversLoaded(screen)) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> shown = show("start-library", library.get());
            assertTrue(shown.containsAll(TITLES));
        } finally {
            server.stop();
        }
    }

    private static boolean coversLoaded(View view) {
        // A cover counts as loaded once it has any drawable. One cover without a drawable makes
        // the whole screen false.
        if (view.getId() == R.id.grid_item_library_document_cover) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Views that are not covers pass, so a screen without covers counts as loaded and
                // only the title check holds the loop.
                if (!coversLoaded(((ViewGroup) view).getChildAt(i))) return false;
            }
        }
        return true;
    }

    /** Prints the screen's texts (and a dialog's, when one shows) and saves a screenshot. */
    private static List<String> show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = texts(root);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ".png)");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                System.out.println("    " + text);
            }
        }
        // The bitmap takes the decor view's size. createBitmap throws for a zero width or height,
        // so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory is created if
        // missing.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }

    /** The shown texts in view order; an image shows as [its description]. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        // A TextView adds its text only when it is non-empty. A shown ImageView adds its content
        // description in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // After the view's own entry, the children's texts follow in child order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
