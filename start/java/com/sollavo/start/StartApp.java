package com.sollavo.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.TestSupport;
import com.sollavo.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program (see README): the station stand-in on this machine, then the app under
 * Robolectric from its launcher. It runs the services the app starts, lets the home screen load,
 * saves a screenshot to target/home-screen.png, prints the texts on the screen, and stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the app so that its first fetches find the server, and stopped in finally
        // even if a step fails.
        StationServer server = TestSupport.startServer();
        try {
            Activity screen = TestSupport.openHome();
            System.out.println("Started " + screen.getClass().getSimpleName() + " from the launcher");
            // 30 rounds of 100 ms give the app about 3 seconds of Robolectric time.
            for (int i = 0; i < 30; i++) {
                TestSupport.idle(100);
                // Robolectric's clock moves only when told; delayed work, such as Picasso handing
                // over the hero's image, runs as it moves.
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // Robolectric only records started services, so each round runs the ones that were
                // started in that round.
                TestSupport.runStartedServices();
            }
            View decor = screen.getWindow().getDecorView();
            // The qualifiers give 360x640 dp at xhdpi (2x), so the bitmap is 720x1280 px.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory. If there is no target folder there,
            // the stream fails with FileNotFoundException.
            File png = new File("target/home-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen.getClass().getSimpleName() + " saved to " + png.getAbsolutePath());
            printTexts(decor);
        } finally {
            server.stop();
        }
    }

    /**
     * Prints only visible views with non-empty text. A view that is not visible hides its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
