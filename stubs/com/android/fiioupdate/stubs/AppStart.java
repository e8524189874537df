/*
 * The start: boots the app under Robolectric on the device stand-in, with the JVM's proxies
 * pointed at the update server stand-in serving the folder given as -Dserver, opens the main
 * screen, waits (bounded) for the automatic update check to answer, prints the texts on screen
 * and writes a screenshot to -Dscreenshot. Run it as the README says.
 */
package com.android.fiioupdate.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(new File(System.getProperty("server", "server")));
        Device device = new Device(System.getProperty("model", "FiiO M11 Plus"),
                System.getProperty("version", "1.0.0"));
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
        View check = activity.findViewById(R.id.button_check_update);
        View log = activity.findViewById(R.id.ll_content);
        boolean answered = device.idleUntil(
                () -> log.getVisibility() == View.VISIBLE || check.isEnabled(), 60_000);
        System.out.println(answered ? "The update check answered." : "The update check did not answer in time.");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/main-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
