import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the program; it has a phone of its own, since the MIDlet is gone after it. */
public class ExitTest {
    @Test
    public void exitAsksFirstThenClosesTheMidlet() throws Exception {
        Phone.title();
        MainMenu hud = Phone.hud();
        Phone.repeat(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(hud.entered);
        assertSame(Master.app, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet closed", () -> MIDletBridge.getCurrentMIDlet() != Master.app);
    }
}
