import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start. */
public class StartTest {

    @Test
    public void firstRunShowsTheLanguageMenuThenTheSplashesThenTheMainMenu() throws Exception {
        Phone.firstStart();
        Phone.waitForMenu(0);
        assertEquals("English is preselected", 43, Phone.selectedItem());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the splash", () -> Phone.getInt("BSC4Midlet", "screen") == 0);
        assertNotNull("splash image", Phone.get("BSC4Midlet", "splashImage"));
        Phone.waitFor("the animated splash", () -> Phone.getInt("BSC4Midlet", "splashStep") == 2);
        assertTrue("after 3 s", Phone.getInt("BSC4Midlet", "stateElapsed") >= 3000);
        assertNotNull("splash layer", Phone.get("BSC4Midlet", "splashLayer"));
        Phone.waitForMenu(2);
        assertEquals("Battleship is selected", 0, Phone.selectedItem());
    }
}
