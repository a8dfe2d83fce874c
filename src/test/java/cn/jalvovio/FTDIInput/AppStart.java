package cn.jalvovio.FTDIInput;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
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
        ViewPager pager = first.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        AppRun.idleFor(500);
        for (int i = 0; i < 8 && AppRun.shown(first) instanceof cn.jalvovio.FTDIInput.fragment.HelperFragment; i++) {
            pager.beginFakeDrag();
            pager.fakeDragBy(-100);
            pager.endFakeDrag();
            AppRun.idleFor(300);
        }
        first.finish();
        report(AppRun.start(false), "target/start-after-guide.png");
    }

    private static void report(MainActivity activity, String png) throws Exception {
        System.out.println("shows: " + AppRun.shown(activity).getClass().getSimpleName() + " -> " + png);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
