/*
 * Drives a fresh first start of the game under a chosen default locale and follows the language
 * menu, the two splash steps and the main menu through the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Job 1: the start. */
public class StartTest {
    /**
     * Captured when JUnit creates the test instance, before any test changes it, and restored
     * after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void firstRunShowsTheLanguageMenuThenTheSplashesThenTheMainMenu() throws Exception {
        Locale.setDefault(Locale.US);
        Phone.firstStart();
        Phone.waitForMenu(0);
        assertEquals("English is preselected", 43, Phone.selectedItem());
        Phone.press(Phone.FIRE);
        // Screen 0 is the splash; it must have its image, and its animated step must come only
        // once 3000 ms have elapsed.
        Phone.waitFor("the splash", () -> Phone.getInt("BSC4Midlet", "screen") == 0);
        assertNotNull("splash image", Phone.get("BSC4Midlet", "splashImage"));
        Phone.waitFor("the animated splash", () -> Phone.getInt("BSC4Midlet", "splashStep") == 2);
        assertTrue("after 3 s", Phone.getInt("BSC4Midlet", "stateElapsed") >= 3000);
        assertNotNull("splash layer", Phone.get("BSC4Midlet", "splashLayer"));
        Phone.waitForMenu(2);
        assertEquals("Battleship is selected", 0, Phone.selectedItem());
    }

    @Test
    public void theLanguageMenuPreselectsThePhonesLanguage() throws Exception {
        // MicroEmulator's microedition.locale is the language alone: "fr" finds fr-fr
        Locale.setDefault(Locale.FRANCE);
        Phone.firstStart();
        Phone.waitForMenu(0);
        assertEquals("Français is preselected", 45, Phone.selectedItem());
        // A Chinese locale finds no match among the languages, so the selection falls back to
        // English, item 43.
        Locale.setDefault(Locale.CHINA);
        Phone.firstStart();
        Phone.waitForMenu(0);
        assertEquals("else English", 43, Phone.selectedItem());
    }
}
