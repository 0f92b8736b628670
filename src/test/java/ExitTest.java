import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// Runs in a JVM of its own: after it the MIDlet is gone.
public class ExitTest {

    @Test
    public void exitRowDestroysTheMidletThroughTheHost() {
        GameCanvas menu = Emulator.showMenu();
        MIDlet midlet = menu.midlet;
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 4; i++) menu.keyPressed(56);
        menu.keyPressed(-6);
        // The host takes the destroyed MIDlet down and shows its launcher.
        Emulator.await("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
