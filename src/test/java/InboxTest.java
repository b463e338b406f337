/*
 * Checks receiving and reading messages in the InBox, which is main menu item 1. receive puts an
 * SMS into the network folder, waits for the new-message alert to go, and checks that the unread
 * count in the menu label has risen by one. It also records each sender's text in texts, so a test
 * can match a list item to what was sent. The tests then view, reply, forward, show details and
 * delete one or all messages, checking the count in the InBox title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InboxTest extends PhoneTest {

    /**
     * Maps each sender to the text received from it; it is static, so it keeps entries from every
     * earlier test in the JVM.
     */
    static final Map<String, String> texts = new HashMap<>();

    static int unread() {
        String label = menu.getString(1);
        // Every non-digit is stripped, so " InBox (3)" gives 3, and the bare label with no count
        // gives 0.
        return label.equals(" InBox") ? 0 : Integer.parseInt(label.replaceAll("\\D", ""));
    }

    static void receive(String sender, String text) throws Exception {
        int before = unread();
        texts.put(sender, text);
        deliver(sender, text);
        assertEquals("You have new Thaana message(s) in your MailBox", alert());
        // The menu label is read only after the alert has left the display.
        await(() -> !(display().getCurrent() instanceof Alert));
        assertEquals(before + 1, unread());
    }

    @Test
    public void receivedMessageIsStoredUnread() throws Exception {
        receive("7779999", "Hello");
        // Paused and resumed, as when the window is minimized and restored, it still receives.
        MIDletBridge.getMIDletAccess(app).pauseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        // A message after the resume must still arrive and raise the count.
        receive("7779998", "Hello again");
        home();
        select(1);
        assertTrue(position("7779999") >= 0);
        // The InBox title carries the same unread count as the menu label.
        assertEquals("InBox (" + unread() + ")", display().getCurrent().getTitle());
    }

    @Test
    public void inboxViewReplyForwardDetailsAndDelete() throws Exception {
        receive("+9601111111", "one");
        receive("+9602222222", "two");
        receive("+9603333333", "three");
        home();
        int unread = unread();
        select(1);
        assertEquals("three", view(position("+9603333333")));
        command("Back");
        // Viewing marks the message read, so the title's count drops by one.
        assertEquals("InBox (" + (unread - 1) + ")", showing(InboxList.class).getTitle());
        // Item 0 may be a message from an earlier test, so its expected text comes from texts.
        assertEquals(texts.get(items()[0]), view(0));
        command("Back");
        highlight(position("+9602222222"));
        command("Reply");
        assertEquals("", ((ComposeTarget) showing(ComposeTarget.class)).getText());
        // Reply fills the app's phone number with the sender and opens an empty editor; Forward
        // below clears the number and copies the text instead.
        assertEquals("+9602222222", app.phoneNumber);
        command("Back");
        highlight(position("+9601111111"));
        command("Forward");
        assertEquals("one", ((ComposeTarget) showing(ComposeTarget.class)).getText());
        assertEquals("", app.phoneNumber);
        command("Exit Editor");
        highlight(position("+9603333333"));
        command("Details");
        assertTrue(formText().startsWith("From : +9603333333\nDate : "));
        command("Back");
        deleteItem("+9603333333");
        assertEquals(-1, position("+9603333333"));
        command("Back");
        showing(MainMenu.class);
    }

    @Test
    public void aLongMessageOpensIsMarkedReadAndDeletes() throws Exception {
        // 420 characters, over 500 bytes as a record; the editor holds its first 149 items.
        String group = "bà dÄ ";
        // 70 groups of six characters make the 420; view returns the ticker, which holds all of
        // them, while the editor's text ends after 37 groups and "bà".
        String text = group.repeat(70);
        receive("7776666", text);
        home();
        int unread = unread();
        select(1);
        assertEquals(text, view(position("7776666")));
        assertEquals(group.repeat(37) + "bà", ((ComposeTarget) showing(ComposeTarget.class)).getText());
        command("Back");
        assertEquals("InBox (" + (unread - 1) + ")", showing(InboxList.class).getTitle());
        deleteItem("7776666");
    }

    @Test
    public void deleteAllEmptiesTheInbox() throws Exception {
        receive("7778888", "Bye");
        home();
        // Cancel keeps the messages, so the count stays above zero; OK then empties the inbox, and
        // the label loses its count.
        deleteAll(1, "Cancel");
        assertTrue(unread() > 0);
        deleteAll(1, "OK");
        assertEquals(" InBox", menu.getString(1));
        select(1);
        assertEquals("No Messages", items()[0]);
    }
}
