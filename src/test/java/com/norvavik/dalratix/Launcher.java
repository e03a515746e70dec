/*
 * Starts the app through AppHost.launch, then, for the loading screen and the song screen, prints
 * the texts found in each view tree and draws the view into a PNG named after the screen, written
 * to the folder given by the app.out property or to target.
 */
package com.norvavik.dalratix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README: mvn test -Dtest=Launcher), prints what each screen
 * shows and writes pictures of them to target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        try (AppHost host = AppHost.launch()) {
            show("loading", host.loading.get().getWindow().getDecorView());
            MainActivity main = host.openMain();
            host.pump(500);
            show("song screen", main.getWindow().getDecorView());
        }
    }

    static void show(String name, View root) throws Exception {
        System.out.println("== " + name + ": " + AppHost.texts(root));
        // The bitmap takes the root's current size, so the view must already be laid out;
        // createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Spaces in the screen name become dashes in the file name.
        File file = new File(System.getProperty("app.out", "target"), name.replace(' ', '-') + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}
