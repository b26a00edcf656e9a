package com.yc.photoclear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yc.photoclear.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher: does the host's part (Android's, here Robolectric's) and no more. It starts the stub server,
 * points photoclear.api at it, starts MyApp and MainActivity as Android does, waits for the quota line,
 * prints every visible text and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // A limit of 10 gives the quota line a known value in the output.
        TestEnv.server().setDailyLimit(10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView quota = activity.findViewById(R.id.pc_home_quota);
        // The quota is filled in asynchronously from the server, and the "·" only appears once it
        // is.
        TestEnv.waitUntil(() -> quota.getText().toString().contains("·"));
        View root = activity.getWindow().getDecorView();
        print(root);
        // The config qualifiers fix the window at 360 x 720 dp at xhdpi (2x), so this draws a 720
        // x 1440 px image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown also checks ancestors, so hidden views and everything under them are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
