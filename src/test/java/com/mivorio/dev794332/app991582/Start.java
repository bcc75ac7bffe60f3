/*
 * Opens one screen, chosen by the screen system property, with the test HTTP server running,
 * prints every shown non-empty text in its window and renders the window into a PNG under target.
 * Native graphics mode makes the drawing produce real pixels rather than an empty bitmap.
 */
package com.mivorio.dev794332.app991582;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): mvn -o test -Dtest=Start [-Dscreen=Audio549072]. Launches the screen
 * through the manifest, prints its visible texts and writes target/[screen].png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio549069");
        HttpServer server = ScreenHost.serve();
        try {
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            View root = new ScreenHost(name).screen.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote target/" + name + ".png");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Depth-first walk over the view tree; the loop condition's instanceof check gives leaves zero
     * iterations.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
