/*
 * Checks Sent Items, which is main menu item 3. A sent message can be viewed, resent from the
 * viewer and from the list, forwarded, edited, shown in details and deleted. Delete All is
 * answered both ways. File counts in the network and record counts in the "outbox" store show what
 * each step did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SentItemsTest extends PhoneTest {

    @Test
    public void sentItemsViewResendForwardEditDetailsAndDelete() throws Exception {
        send("7772222", '2', '2', '#');
        home();
        select(3);
        assertEquals("bà", view(position("7772222")));
        // Resent from the viewer, the message goes straight to the Send form; resent from the
        // list, it first shows the editor, so Send is chosen twice there.
        command("Resend");
        command("Send");
        assertEquals("\n Message sent successfully (1)", formText());
        home();
        select(3);
        highlight(position("7772222"));
        command("Resend");
        showing(ComposeTarget.class);
        command("Send");
        command("Send");
        assertEquals("\n Message sent successfully (1)", formText());
        // The first send and the two resends make three files, sorted oldest first, so index 2 is
        // the last resend.
        assertEquals(3, inNetwork("7772222/5000").length);
        assertEquals("From: 7770000\nbà", inNetwork("7772222/5000")[2]);
        home();
        select(3);
        highlight(position("7772222"));
        command("Forward");
        assertEquals("bà", ((ComposeTarget) showing(ComposeTarget.class)).getText());
        assertEquals("", app.phoneNumber);
        command("Exit Editor");
        highlight(position("7772222"));
        command("Edit");
        assertEquals("bà", ((ComposeTarget) showing(ComposeTarget.class)).getText());
        command("Exit Editor");
        highlight(position("7772222"));
        command("Details");
        assertTrue(formText().startsWith("To : 7772222\nDate : "));
        command("Back");
        deleteItem("7772222");
        command("Back");
        showing(MainMenu.class);
    }

    @Test
    public void deleteAllEmptiesSentItemsOpenedEmptyBefore() {
        deleteAll(3, "OK");
        select(3);
        assertEquals("No Messages", items()[0]);
        command("Back");
        send("7773333", '2');
        home();
        deleteAll(3, "Cancel");
        // Cancel leaves the one sent record in the "outbox" store; OK then removes it.
        assertEquals(1, new MessageStore("outbox").getRecordCount());
        deleteAll(3, "OK");
        assertEquals(0, new MessageStore("outbox").getRecordCount());
    }
}
