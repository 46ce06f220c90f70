/*
 * Opens one newspaper from the main screen and checks its headline list. Each row gives a title, a
 * source and a time, and a report row follows the headlines. The tests also check the report mail,
 * the website action that follows the browser choice, and refresh followed by share. setUp starts
 * the server and reaches the main screen. Each test then taps the newspaper, waits for the
 * headline the list shows last, and scrolls to the end so the report row is laid out.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The headline list of one "single" newspaper (HeadlinesListFragment, SingleSourceTask). */
@RunWith(RobolectricTestRunner.class)
public class SingleSourceHeadlinesTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void listShowsTheSourceHeadlinesAndTheReportRow() {
        // Waits for the oldest headline, which the list shows last, so the whole list has loaded.
        driver.tapAndWaitFor("Diário da Costa", "Preço do caju sobe no mercado");
        driver.scrollToEnd(R.id.lvHeadlinesList);

        // Headlines come newest first, as title, source and time, with the report row after the
        // fourth one. Only the first 13 texts are compared, so any other texts on screen after
        // them are ignored.
        assertEquals(Arrays.asList("Nova ponte liga os dois bairros", "Diário da Costa", "2024-05-02 08:30",
                "Chuvas fortes previstas para o fim de semana", "Diário da Costa", "2024-05-02 07:10",
                "Clube da casa vence por 2-1", "Diário da Costa", "2024-05-01 21:00",
                "Preço do caju sobe no mercado", "Diário da Costa", "2024-05-01 18:45", "Report a problem"),
                driver.texts().subList(0, 13));
    }

    @Test
    public void reportFormSendsAMailToTheContactAddress() {
        driver.tapAndWaitFor("Diário da Costa", "Preço do caju sobe no mercado");
        driver.scrollToEnd(R.id.lvHeadlinesList);

        driver.tap("Report a problem");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etWrite)).setText("Headlines are a day old.");
        driver.tap("Send");

        Intent mail = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:redaccao@news-feed.example", mail.getDataString());
        // The subject is built from the newspaper's name plus a bracketed suffix.
        assertEquals("Problem with Diário da Costa (mozambique)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void websiteOpensInTheAppOrInTheBrowserAsSet() {
        driver.tapAndWaitFor("Diário da Costa", "Preço do caju sobe no mercado");
        driver.scrollToEnd(R.id.lvHeadlinesList);

        // With no browser choice stored, the web action opens WebViewActivity, passing the name
        // and page address as appData.
        shadowOf(driver.current()).clickMenuItem(R.id.action_web);
        driver.settle();
        assertTrue(driver.current() instanceof WebViewActivity);
        assertArrayEquals(new String[]{"Diário da Costa", "http://news-feed.example/pages/diario.html"},
                driver.current().getIntent().getStringArrayExtra("appData"));

        driver.current().finish();
        driver.settle();
        // Stores browser choice 1 straight into the database and recreates the activity on top of
        // the driver's stack before the menu is used again.
        new GeneralDatabaseHelper(driver.app()).saveSetting(new SettingEntry("browser choice", 1));
        driver.stack.peek().recreate();
        shadowOf(driver.current()).clickMenuItem(R.id.action_web);
        Intent browser = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news-feed.example/pages/diario.html", browser.getDataString());
    }

    @Test
    public void refreshFetchesAgainAndShareListsTheHeadlines() {
        driver.tapAndWaitFor("Diário da Costa", "Preço do caju sobe no mercado");
        driver.scrollToEnd(R.id.lvHeadlinesList);
        GeneralDatabaseHelper settings = new GeneralDatabaseHelper(driver.app());
        // Sets the source's time keeper to 1, so a finished refresh can be detected by a larger
        // value.
        settings.saveTimeKeeper(new FileEntry("sourcediario", 1));

        shadowOf(driver.current()).clickMenuItem(R.id.action_refresh);
        driver.waitFor(() -> settings.getTimeKeeperValue("sourcediario") > 1);
        // Lets the list update triggered by the refresh finish before the share dialog is opened.
        driver.settleAll();

        shadowOf(driver.current()).clickMenuItem(R.id.action_share);
        driver.settle();
        // The share dialog lists the headlines in list order, newest first.
        assertEquals("Nova ponte liga os dois bairros",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }
}
