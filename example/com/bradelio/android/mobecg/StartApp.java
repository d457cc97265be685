/*
 * Renders the app's first screen as a picture under Robolectric. The manifest's launch intent
 * starts ActivityLauncher, and the activity it starts next is built as MainActivity. The main
 * looper then runs until the background login check fills the status line, and the window's decor
 * view is drawn into a bitmap and saved as PNG. The qualifiers fix a 360 by 640 dp screen at
 * xhdpi, two pixels per dp, so 720 by 1280 pixels. Native graphics mode makes the draw produce
 * real pixels.
 */
package com.bradelio.android.mobecg;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradelio.android.mobecg.activities.ActivityLauncher;
import com.bradelio.android.mobecg.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the phone. It launches the app as the home screen does, follows
 * the launcher into MainActivity and writes that screen to target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        Intent launcherIntent = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, launcherIntent).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        // The stored login is checked in the background on opening
        TextView status = main.findViewById(R.id.currentConnectedMsg);
        // Polls at most 100 times 50 ms, about five seconds: the sleep gives the background check
        // time, and idle runs what it posted to the main thread. If the text is still empty after
        // that, the screen is drawn anyway and nothing fails.
        for (int i = 0; i < 100 && status.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Sign-in screen written to target/start.png");
    }
}
