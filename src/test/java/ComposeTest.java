/*
 * Drives the message editor through PhoneTest's key and command helpers: typing with
 * transliteration, clearing, number and easy modes, the symbol picker and the keypad help screen.
 * Each test opens a new message from the main menu with newMessage, presses keys and commands,
 * then checks the editor's text or ticker and which screen shows next.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ComposeTest extends PhoneTest {

    @Test
    public void thaanaKeysTypeTransliteratedText() {
        ComposeTarget editor = newMessage('2', '2', '#', '0', '3');
        command("Transliterate");
        assertEquals("bà dÄ", editor.ticker.getString());
        // These keys build a second line, so the editor's text then holds both lines split by a
        // newline.
        keys('*', '*', -5, '9', '9', '9', -8, '5', -4, -4, -3);
        assertEquals("bà dìì\nkÄ", editor.getText());
        keys('7', -4, -3);
        assertEquals("bà dìì\nkÄpÄ", editor.getText());
        // Delete ALL clears the whole text, not just the last character.
        command("Delete ALL");
        assertEquals("", editor.getText());
        command("Exit Editor");
        showing(MainMenu.class);
    }

    @Test
    public void vowelKeysActOnTheConsonantThatStandsLast() {
        ComposeTarget editor = newMessage('2', '2', '#', '3', -8, '#');
        assertEquals("bà", editor.getText());
        keys(-8);
        // Called on the editor itself rather than through keys(), so no sync runs before the next
        // keys call.
        editor.keyPressed('#');
        keys('2', '2');
        command("Delete ALL");
        editor.keyPressed('*');
        assertEquals("", editor.getText());
    }

    @Test
    public void numberModeAndEasyMode() {
        ComposeTarget editor = newMessage();
        command("English Mode");
        // In English Mode the final star opens the symbol picker, and Exit leaves it without
        // inserting anything.
        keys('2', '2', '#', '7', '7', '7', '7', '7', '*');
        showing(SymbolPicker.class);
        command("Exit");
        showing(ComposeTarget.class);
        command("Easy Mode (Off)");
        assertEquals("Use keys 2 & 8 to navigate keys \nUse keys 4 & 6 to select characters", alert());
        command("OK");
        showing(ComposeTarget.class);
        // The expected texts follow the rule in the alert: 2 and 8 move among keys, and 4 and 6
        // select characters.
        keys('8', '8', '6', '6', '6', '4');
        assertEquals(".b 7.b", editor.getText());
        keys('4');
        assertEquals(".b 7.a", editor.getText());
        keys('8', '2', '4');
        assertEquals(".b 7.a.a", editor.getText());
    }

    @Test
    public void symbolPickerInsertsSymbolsAndLineBreaks() {
        ComposeTarget editor = newMessage('1');
        showing(SymbolPicker.class);
        keys(-4, -5);
        showing(ComposeTarget.class);
        keys('1');
        showing(SymbolPicker.class);
        // This second picker visit moves before choosing Use, which leaves ".\n" as the whole
        // text.
        keys(-2, -2, -2, -2, -4, -4, -4, -4);
        command("Use");
        showing(ComposeTarget.class);
        assertEquals(".\n", editor.getText());
    }

    @Test
    public void helpShowsTheKeypadAndReturns() {
        newMessage();
        command("Help");
        // The help screen is a plain Form, so its title is what tells it apart.
        assertEquals("Keypad Help", showing(Form.class).getTitle());
        command("Back");
        showing(ComposeTarget.class);
    }
}
