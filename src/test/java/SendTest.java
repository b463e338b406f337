/*
 * Checks sending from the editor's Send form. The text reaches the recipient's network folder from
 * this phone's number. Invalid numbers, an empty text and a failed send are each refused, and
 * Recommend sends the download link.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SendTest extends PhoneTest {

    @Test
    public void sendsTheTextFromThisNumberAndFilesIt() throws Exception {
        assertEquals("\n Message sent successfully (1)", send("7771234", '2', '2', '#', '0', '3'));
        // Each network file holds the "From:" line with this phone's number, then the text.
        assertArrayEquals(new String[] {"From: 7770000\nbà dÄ"}, inNetwork("7771234/5000"));
        command("Back");
        select(3);
        assertTrue(position("7771234") >= 0);
    }

    @Test
    public void refusesBadNumbersEmptyTextAndAFailedSend() {
        newMessage('2');
        command("Send");
        // An empty number, a sign alone and a number with a letter each raise the same alert,
        // which OK dismisses before the next try.
        for (String number : new String[] {"", "+", "77a1"}) {
            enter(number);
            command("Send");
            assertEquals("Phone number is empty or invalid", alert());
            command("OK");
        }
        // A send's result must not come from the send before it, which the progress task's first
        // tick could read about one time in ten, so each order is tried often.
        for (int i = 0; i < 40; i++) {
            home();
            assertEquals("\n Message sent successfully (1)", send("7791111", '2'));
            home();
            // Pointing the network property at a file instead of a folder makes the send fail;
            // finally restores it so that later sends and tests work.
            System.setProperty("sms.network", "pom.xml");
            try {
                assertEquals("\n Message couldn't be sent ", send("7791111", '2'));
            } finally {
                System.setProperty("sms.network", network.getPath());
            }
        }
        home();
        newMessage();
        command("Send");
        enter("7771234");
        command("Send");
        assertEquals("No Message to send", alert());
    }

    @Test
    public void recommendSendsTheDownloadUrlWithNoPort() throws Exception {
        select(4);
        enter("7775678");
        command("Send");
        assertEquals("\n Thankyou for introducing your friend", formText());
        // With no port in the address, the message lands in the number's folder alone.
        assertArrayEquals(new String[] {"From: 7770000\nhttp://example.com/thaana/Thaana.jad"},
                inNetwork("7775678"));
    }
}
