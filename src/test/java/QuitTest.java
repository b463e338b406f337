/*
 * After Quit ends the MIDlet, a message delivered later stays as a file in the port folder,
 * because nothing takes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends PhoneTest {

    @Test
    public void quitClosesTheSmsConnectionAndEnds() throws Exception {
        command("Quit");
        await(() -> MIDletBridge.getCurrentMIDlet() != app);
        deliver("7771234", "After the end");
        Thread.sleep(500);
        assertEquals(1, inNetwork(NUMBER + "/5000").length);
    }
}
