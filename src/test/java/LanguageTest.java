/*
 * Checks the language on the first run and in Settings, comparing screen texts with lines of the
 * src/main/resources files t_de and t_en. The first test starts with an empty record store, picks
 * German in the language menu, and then restarts to see the choice kept and the language menu
 * skipped. The second test switches the language in Settings: backing out undoes it, and FIRE
 * keeps it across a restart.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Jobs 2 and 4: the language, chosen on the first run and in Settings, and kept for the next start. */
public class LanguageTest {
    static final int DEUTSCH = 44;
    static final int LANGUAGE = 42;
    static final int SETTINGS_TEXT = 92;
    static final int GERMAN_LOGO_SHEET = 16777216 + 77;

    /**
     * Reads the resource file's lines by zero-based index, so line id holds text id.
     */
    static String line(String file, int id) throws Exception {
        return Files.readAllLines(Paths.get("src/main/resources", file), StandardCharsets.UTF_8).get(id);
    }

    @Test
    public void firstRunChoiceIsSavedAndTheNextStartSkipsTheLanguageMenu() throws Exception {
        Phone.firstStart();
        Phone.waitForMenu(0);
        Phone.choose(DEUTSCH);
        Phone.waitForMenu(2);
        assertEquals(line("t_de", SETTINGS_TEXT), Phone.text(SETTINGS_TEXT));

        Phone.start();
        // Checked right after the restart: the run opens on screen 0 instead of the language menu.
        assertEquals("the splash, not the language menu", 0, Phone.getInt("BSC4Midlet", "screen"));
        Phone.waitForMenu(2);
        assertEquals(line("t_de", SETTINGS_TEXT), Phone.text(SETTINGS_TEXT));
    }

    @Test
    public void settingsSwitchTheLanguageAtOnceBackUndoesItSelectKeepsIt() throws Exception {
        Phone.toMainMenu();
        Phone.choose(MenuTest.SETTINGS);
        Phone.waitForMenu(5);
        // MicroEmulator has neither MIDI nor a vibrator: the language is the one setting shown
        assertEquals(LANGUAGE, Phone.selectedItem());
        // Right on the language item applies German at once, before the setting is confirmed.
        Phone.press(Phone.RIGHT);
        assertEquals(line("t_de", SETTINGS_TEXT), Phone.text(SETTINGS_TEXT));
        assertEquals("the logos switch too", GERMAN_LOGO_SHEET, ((int[]) Phone.get("BSC4Midlet", "spriteIds"))[1]);
        // Backing out with the soft key restores English.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(2);
        assertEquals(line("t_en", SETTINGS_TEXT), Phone.text(SETTINGS_TEXT));

        Phone.choose(MenuTest.SETTINGS);
        Phone.waitForMenu(5);
        Phone.press(Phone.RIGHT);
        // FIRE keeps the choice, so it is still German after the restart.
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        Phone.start();
        Phone.waitForMenu(2);
        assertEquals(line("t_de", SETTINGS_TEXT), Phone.text(SETTINGS_TEXT));
    }
}
