package com.quatalio.gamehelp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * README example: opens the app as a user does (WelcomeActivity, permissions granted) against the
 * stand-in server, lets the splash pass to MainActivity, saves target/start-screen.png and prints the
 * texts on the screen. Run: mvn -q test -Dtest=StartApp -Dtest.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come first: it sets the proxy properties before any activity starts a request.
        StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = null;
        // Up to 20 rounds, each sleeping 300 ms and moving the looper clock on by one second, so
        // about 20 seconds of splash time are covered.
        for (int i = 0; i < 20 && next == null; i++) {
            StandIn.until(() -> true);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(app).getNextStartedActivity();
            // Drains started intents meant for other activities; an intent with no component
            // counts as not being MainActivity.
            while (next != null && !MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        View root = main.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out; w360dp-h640dp at xhdpi (2x)
        // gives a window of 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        printTexts(root);
    }

    private void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden parent skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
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
