/*
 * Drives one launch end to end: it waits for the server label to fill, checks which fragment sits
 * at each pager position, then walks both pages' view trees and renders the whole decor view into
 * a bitmap that is saved as PNG.
 */
package com.quavinix.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinix.speedtest.history.HistoryFragment;
import com.quavinix.speedtest.test.SpeedTestFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The start: the launcher under Robolectric; prints the texts on screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTestAndHistoryPages() throws Exception {
        Launch app = new Launch();
        // The label is polled until it carries the "Server: " prefix, so the exact server name is
        // only asserted once it has been filled in.
        Launch.until(() -> app.text(R.id.ServerLabel).startsWith("Server: "));
        assertTrue(app.page(0) instanceof SpeedTestFragment);
        assertTrue(app.page(1) instanceof HistoryFragment);
        assertEquals("Server: London", app.text(R.id.ServerLabel));

        System.out.println("Test page:");
        print(app.page(0).getView());
        System.out.println("History page:");
        print(app.page(1).getView());
        View window = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void print(View view) {
        // An invisible view ends the walk for its whole subtree, so texts inside hidden layouts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // For a view that is not a ViewGroup the instanceof test fails at once and the loop body
        // never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
