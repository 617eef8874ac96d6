/*
 * Walks the app's first screens in Robolectric. Starting from the launch intent, it builds each
 * activity and renders its window, plus any dialog still showing, to a PNG. It prints the texts
 * visible there and follows the next activity that screen started. The walk ends after five
 * screens, or when nothing was started, the intent has no component, or the component belongs to
 * another package. NATIVE graphics mode makes draw render actual pixels into the bitmaps.
 */
package de.caltalin.smstalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine (README): Robolectric is the phone. Starts the manifest's
 * launcher activity with the real Application class, follows the activities it opens, and for
 * each screen shown writes a PNG under target/start/ and prints its visible texts.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File dir = new File("target/start");
        dir.mkdirs();
        for (int screen = 1; intent != null && intent.getComponent() != null
                && context.getPackageName().equals(intent.getComponent().getPackageName()) && screen <= 5; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Files are named by screen number and activity class, so screen 2 of class X becomes
            // 2-X.png.
            show(activity.getWindow().getDecorView(), new File(dir, screen + "-" + cls.getSimpleName() + ".png"));
            // getLatestDialog can return an older dialog; only one still showing is rendered.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(dialog.getWindow().getDecorView(), new File(dir, screen + "-" + cls.getSimpleName() + "-dialog.png"));
            }
            // Only the activity just shown is asked what it started next, and a null ends the
            // walk.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void show(View root, File png) throws Exception {
        // createBitmap rejects a zero width or height, so an unmeasured view still gets a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + png.getPath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view ends the descent, so texts inside hidden containers are not printed
        // either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
