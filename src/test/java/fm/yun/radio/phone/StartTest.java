package fm.yun.radio.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app in Robolectric against the backend stand-in, from the
 * launcher activity to the main screen, then prints the texts on screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            host.launch();
            host.waitFor(HelpActivity.class); // the intro pages show on first start
            host.back();
            MainActivityPhone main = host.waitFor(MainActivityPhone.class);
            host.until(() -> main.getSupportFragmentManager().getFragments().size() > 0);
            host.run(3000);
            assertEquals("MyRadioActivity",
                    ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
            assertTrue(main.findViewById(R.id.imageCenter).isShown()); // the rotating menu, folded
            System.out.println("=== " + host.top().getClass().getSimpleName() + " shows:\n" + host.texts());
            View screen = host.top().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screenshot: " + png);
        } finally {
            host.close();
        }
    }
}
