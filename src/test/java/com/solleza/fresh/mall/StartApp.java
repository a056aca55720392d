/*
 * Starts the app from its launcher intent under Robolectric, on a 360×640 dp xhdpi screen with
 * native graphics. It then keeps following any activity the current one starts, until 4 seconds
 * pass with no new start. Finally it prints the last activity's class name and the text of its
 * visible TextViews. It also draws that activity's window into a PNG at the path in the screenshot
 * property, or target/screen.png when the property is unset.
 */
package com.solleza.fresh.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start (README): the shop server stand-in, then the app's launcher activity,
 * following every activity the app starts itself until the screen settles; prints the visible texts
 * and writes a screenshot to the file named by -Dscreenshot (default target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        System.out.println("shop server stand-in at " + server.baseUrl());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity current = launch(intent);
        long quietSince = System.currentTimeMillis();
        // quietSince restarts whenever a new activity opens, so the loop ends only after 4 s
        // without a start. Each pass gives the looper 200 ms.
        while (System.currentTimeMillis() - quietSince < 4000) {
            settle(200);
            // getNextStartedActivity takes the intent off the shadow's list, so each start is
            // followed once. Only the current activity's starts are looked at.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                current = launch(next);
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("screen: " + current.getClass().getSimpleName());
        View root = current.getWindow().getDecorView();
        printTexts(root);
        // The bitmap is sized to the decor view as laid out by setup, and ARGB_8888 keeps full
        // colour and alpha.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Only explicit intents can be followed, because the class is taken from the intent's
        // component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
