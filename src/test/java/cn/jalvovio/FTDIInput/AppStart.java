/*
 * The two starts run in order: the first launch is a fresh install, its guide pager is swiped past
 * the last page, and that activity is finished before the second launch. The second screenshot
 * therefore shows the state the first launch left behind. report prints the class of the shown
 * fragment and then draws the whole window into a PNG.
 */
package cn.jalvovio.FTDIInput;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as a user does, on a fresh install and again once the
 * first-use guide is over; prints which screen shows and saves the window as target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity first = AppRun.start(true);
        report(first, "target/start-fresh-install.png");
        AppRun.swipePastLastPage(first, R.id.viewpager);
        first.finish();
        report(AppRun.start(false), "target/start-after-guide.png");
    }

    private static void report(MainActivity activity, String png) throws Exception {
        System.out.println("shows: " + AppRun.shown(activity).getClass().getSimpleName() + " -> " + png);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be measured.
        // A width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist. PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
