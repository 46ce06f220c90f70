package nl.branotor.mocambique;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (not a test; see README): launches the app's launcher activity against the stand-in
 * news server, then taps each text given in -Dtaps (separated by "|"; "<back>" presses Back) as a
 * user would. After the launch and after each step it prints the texts on screen and saves
 * target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver().withServer();
        try {
            driver.launch();
            driver.settleAll();
            show(driver, 0);
            String taps = System.getProperty("taps", "");
            int step = 1;
            for (String text : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                if (text.equals("<back>")) {
                    driver.back();
                } else {
                    driver.tap(text);
                }
                driver.settleAll();
                show(driver, step++);
            }
        } finally {
            driver.close();
        }
    }

    private void show(AppDriver driver, int step) throws Exception {
        if (driver.current() == null) {
            System.out.println("== screen " + step + ": the app has closed");
            return;
        }
        File png = new File("target/screen-" + step + ".png");
        driver.screenshot(png);
        System.out.println("== screen " + step + " (" + driver.current().getClass().getSimpleName() + ", " + png + ")");
        for (String text : driver.texts()) {
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
