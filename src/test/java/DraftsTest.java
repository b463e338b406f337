/*
 * Checks the Drafts folder, which is main menu item 2. The tests cover saving a draft under a
 * title, viewing, editing, showing details and deleting single drafts, and Delete All answered
 * both ways. saveDraft types a message and saves it; saveTitled fills the title form and ends on
 * the main menu, so each later step can select a folder by its position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DraftsTest extends PhoneTest {

    static void saveDraft(String title, int... codes) {
        newMessage(codes);
        command("Save");
        saveTitled(title);
    }

    /** Saves the draft form showing under that title. */
    static void saveTitled(String title) {
        enter(title);
        command("Save");
        assertEquals("\n\nMessage saved as Draft", formText());
        command("OK");
        showing(MainMenu.class);
    }

    @Test
    public void saveAsDraftNeedsATitle() {
        newMessage('2');
        command("Save");
        // Saving with the title field still empty raises this alert; saveTitled then fills the
        // title on the form and saves again.
        command("Save");
        assertEquals("Title field is empty", alert());
        saveTitled("Greeting");
        select(2);
        assertTrue(position("Greeting") >= 0);
    }

    @Test
    public void draftsViewEditDetailsAndDelete() {
        saveDraft("First", '2', '2');
        saveDraft("Second", '3', '#');
        select(2);
        // view returns the editor's ticker, which shows the draft's stored text.
        assertEquals("dà", view(position("Second")));
        command("Back");
        highlight(position("First"));
        command("Edit");
        assertEquals("bÄ", ((ComposeTarget) showing(ComposeTarget.class)).getText());
        command("Exit Editor");
        highlight(position("Second"));
        command("Details");
        assertTrue(formText().startsWith("Name : Second\nDate : "));
        command("Back");
        deleteItem("Second");
        assertEquals(-1, position("Second"));
        command("Back");
        showing(MainMenu.class);
    }

    @Test
    public void deleteAllEmptiesDraftsOpenedEmptyBefore() {
        // Emptying first means the count checks below hold whatever earlier tests in this class
        // have saved.
        deleteAll(2, "OK");
        select(2);
        assertEquals("No Messages", items()[0]);
        command("Back");
        saveDraft("Kept", '2');
        deleteAll(2, "Cancel");
        // A new MessageStore on "draft" reads the records the app wrote, so after Cancel the one
        // draft is still there.
        assertEquals(1, new MessageStore("draft").getRecordCount());
        deleteAll(2, "OK");
        assertEquals(0, new MessageStore("draft").getRecordCount());
    }
}
