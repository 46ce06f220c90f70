/*
 * Tests the images in headline rows. ImageLoader first shows a placeholder, then the image fetched
 * from the test server, and keeps it in memory and on disk. Rows hide the image for a default URL
 * or when the "block images" setting is on. imageOf goes from a headline's text view two parents
 * up to its row and looks up the row's image. showsPlaceholder compares the drawable's resource
 * with R.drawable.loading.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The headline images of the lists (HeadlineRow, ImageLoader, MemoryCache, FileCache). */
@RunWith(RobolectricTestRunner.class)
public class HeadlineImagesTest {
    /**
     * The image the test server gives for the "Nova ponte liga os dois bairros" headline.
     */
    private static final String IMAGE = "http://news-feed.example/images/h101.png";
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private ImageView imageOf(String headline) {
        // Depends on the row layout: the headline text sits two levels below the row view that
        // holds the image.
        return ((View) driver.view(headline).getParent().getParent()).findViewById(R.id.ImgHeadline_Image);
    }

    private static boolean showsPlaceholder(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.loading;
    }

    @Test
    public void imageIsFetchedIntoTheRowAndKeptOnDisk() {
        driver.tapAndWaitFor("Diário da Costa", "Nova ponte liga os dois bairros");
        ImageView image = imageOf("Nova ponte liga os dois bairros");

        driver.waitFor(() -> !showsPlaceholder(image));

        assertEquals(View.VISIBLE, image.getVisibility());
        // FileCache maps the URL to a file, and that file exists once the download is done.
        assertTrue(new FileCache(driver.app()).fileFor(IMAGE).exists());
    }

    @Test
    public void placeholderWhileLoadingThenMemoryThenDisk() {
        ImageLoader loader = new ImageLoader(driver.app());
        ImageView image = new ImageView(driver.app());

        loader.displayImage(IMAGE, image);
        // The placeholder is set at once, before the download completes.
        assertTrue(showsPlaceholder(image));
        driver.waitFor(() -> !showsPlaceholder(image));

        ImageView again = new ImageView(driver.app());
        loader.displayImage(IMAGE, again);
        // A second request for the same URL on the same loader shows the image straight away, from
        // memory.
        assertFalse(showsPlaceholder(again));

        driver.close();
        ImageView offline = new ImageView(driver.app());
        new ImageLoader(driver.app()).displayImage(IMAGE, offline);
        // The test expects the placeholder to be replaced here too, through the third path it
        // names: the copy kept on disk.
        driver.waitFor(() -> !showsPlaceholder(offline));
    }

    @Test
    public void imageIsHiddenForTheDefaultUrlAndWhenImagesAreBlocked() {
        driver.tapAndWaitFor("Diário da Costa", "Chuvas fortes previstas para o fim de semana");
        // This headline carries the default image URL, so its image is GONE.
        assertEquals(View.GONE, imageOf("Chuvas fortes previstas para o fim de semana").getVisibility());

        driver.current().finish();
        driver.settle();
        // The setting is saved after leaving the list, so the next list is built with images
        // blocked and even the bridge headline hides its image.
        new GeneralDatabaseHelper(driver.app()).saveSetting(new SettingEntry("block images", 1));
        driver.tapAndWaitFor("Diário da Costa", "Nova ponte liga os dois bairros");
        assertEquals(View.GONE, imageOf("Nova ponte liga os dois bairros").getVisibility());
    }
}
