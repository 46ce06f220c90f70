/*
 * Opens About from the settings screen and checks that the InfoActivity titled "About" shows each
 * of its nine info and license strings.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void aboutInSettingsShowsTheInfoTexts() {
        driver.open(SettingsActivity.class);
        driver.tap("About");
        InfoActivity info = (InfoActivity) driver.current();
        assertEquals("About", info.getSupportActionBar().getTitle().toString());
        List<String> texts = driver.texts();
        for (int id : new int[] {R.string.info_intro, R.string.info_copyright, R.string.info_disclaimer,
                R.string.info_rights, R.string.label_licenses, R.string.info_license_wikipedia,
                R.string.info_license_icon_archive, R.string.info_license_open_library,
                R.string.info_license_lazy_list_adapter}) {
            // The expected string doubles as the failure message, so a failing run names the
            // missing text.
            assertTrue(info.getString(id), texts.contains(info.getString(id)));
        }
    }
}
