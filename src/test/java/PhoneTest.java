import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import smsnetwork.SmsNetwork;

/**
 * Starts the MIDlet headless in MicroEmulator with the SMS network stand-in, once per JVM (the
 * build forks one for each test class), and drives it by keys and commands as the phone does.
 */
public abstract class PhoneTest {

    static final String NUMBER = "7770000";
    static final File network;
    static Thaana app;
    static MainMenu menu;

    static {
        try {
            network = Files.createTempDirectory("sms-network").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("sms.network", network.getPath());
        System.setProperty("sms.number", NUMBER);
    }

    @BeforeClass
    public static void startPhone() throws IOException {
        Headless.main(new String[] {"--impl", "smsnetwork.SmsNetwork", "--appclassloader", "system",
                "--propertiesjad", "Thaana.jad", "Thaana"});
        app = await(() -> (Thaana) MIDletBridge.getCurrentMIDlet());
        menu = (MainMenu) showing(MainMenu.class);
    }

    @Before
    public void home() {
        app.display.setCurrent(menu);
        showing(MainMenu.class);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Waits up to five seconds for a value that is not null or false. */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            sync();
        }
        throw new AssertionError("Timed out; showing " + display().getCurrent());
    }

    /** Returns once all that the display has queued has run. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable showing(Class<?> screen) {
        return await(() -> screen.isInstance(display().getCurrent()) ? display().getCurrent() : null);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
        }
        sync();
    }

    /** Chooses the command of the current screen with that label, as its soft key does. */
    static void command(String label) {
        sync();
        Displayable screen = display().getCurrent();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                DisplayAccess access = display();
                app.display.callSerially(() -> access.commandAction(command, screen));
                sync();
                return;
            }
        }
        throw new AssertionError("No " + label + " on " + screen);
    }

    /** Highlights the item at that position of the list showing. */
    static List highlight(int position) {
        List list = (List) showing(List.class);
        list.setSelectedIndex(position, true);
        return list;
    }

    /** Selects the item at that position of the list showing, as the select key does. */
    static void select(int position) {
        List list = highlight(position);
        app.display.callSerially(() -> display().commandAction(List.SELECT_COMMAND, list));
        sync();
    }

    static String[] items() {
        List list = (List) showing(List.class);
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** The position of the item in the list showing. */
    static int position(String item) {
        return Arrays.asList(items()).indexOf(item);
    }

    /** Views the message at that position of the list showing; returns the editor's ticker. */
    static String view(int position) {
        highlight(position);
        command("View");
        return ((ComposeTarget) showing(ComposeTarget.class)).ticker.getString();
    }

    static ComposeTarget newMessage(int... codes) {
        select(0);
        ComposeTarget editor = (ComposeTarget) showing(ComposeTarget.class);
        keys(codes);
        return editor;
    }

    /** Deletes the item from the list showing, after a Cancel that must keep it. */
    static void deleteItem(String item) {
        int count = items().length;
        for (String answer : new String[] {"Cancel", "OK"}) {
            highlight(position(item));
            command("Delete");
            command(answer);
        }
        assertEquals(count - 1, items().length);
    }

    /** Answers Delete All on that main menu item with OK or Cancel. */
    static void deleteAll(int folder, String answer) {
        menu.setSelectedIndex(folder, true);
        command("Delete All");
        assertEquals("Do you want to delete record(s)?", alert());
        command(answer);
        showing(MainMenu.class);
    }

    /** Fills the first field of the form showing. */
    static void enter(String value) {
        ((TextField) ((Form) showing(Form.class)).get(0)).setString(value);
    }

    static String alert() {
        return ((Alert) showing(Alert.class)).getString();
    }

    /** The text of the form showing, once it has some. */
    static String formText() {
        return await(() -> {
            StringBuilder text = new StringBuilder();
            if (display().getCurrent() instanceof Form) {
                Form form = (Form) display().getCurrent();
                for (int i = 0; i < form.size(); i++) {
                    if (form.get(i) instanceof StringItem) {
                        text.append(((StringItem) form.get(i)).getText());
                    }
                }
            }
            return text.length() > 0 ? text.toString() : null;
        });
    }

    /** Sends text, typed with keys, to number, and waits for the result. */
    static String send(String number, int... codes) {
        newMessage(codes);
        command("Send");
        enter(number);
        command("Send");
        return formText();
    }

    /** Puts an SMS from sender for this phone's SMSPORT into the network. */
    static void deliver(String sender, String text) throws IOException {
        SmsNetwork.deliver(sender, "sms://" + NUMBER + ":5000", text);
    }

    /** The messages that the network holds in that folder, oldest first. */
    static String[] inNetwork(String folder) throws IOException {
        File[] files = new File(network, folder).listFiles(File::isFile);
        Arrays.sort(files);
        String[] messages = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            messages[i] = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
        }
        return messages;
    }
}
