/*
 * Starts the phone with a message already waiting. This class's own startPhone replaces
 * PhoneTest's so that it can deliver first and check the alert shown at start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends PhoneTest {

    @BeforeClass
    public static void startPhone() throws IOException {
        // Delivered before the MIDlet starts, so it can arrive only as a message already waiting
        // when the connection opens.
        deliver("7771234", "Sent before the start");
        PhoneTest.startPhone();
        assertEquals("You have new Thaana message(s) in your MailBox", alert());
        showing(MainMenu.class);
    }

    @Test
    public void takesTheWaitingMessageAndShowsTheMainMenu() {
        assertEquals("ThaanaSMS", menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals(" New Message", menu.getString(0));
        assertEquals(" Drafts", menu.getString(2));
        assertEquals(" About", menu.getString(5));
        // The waiting message counts as one unread in the InBox label.
        assertEquals(" InBox (1)", menu.getString(1));
        select(1);
        assertEquals("7771234", items()[0]);
    }

    @Test
    public void aboutReturnsOnAnyKeyOrBack() {
        select(5);
        showing(AboutScreen.class);
        keys('5');
        assertSame(menu, showing(MainMenu.class));
        select(5);
        showing(AboutScreen.class);
        command("Back");
        showing(MainMenu.class);
    }
}
