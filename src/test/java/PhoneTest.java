import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet headless in MicroEmulator with the SMS network stand-in, once per JVM (the
 * build forks one for each test class), and drives it by keys and commands as the phone does.
 */
public abstract class PhoneTest {

    static final String NUMBER = "7770000";
    static final String PORT = "5000";
    static final File network;
    static Thaana app;
    static MainMenu menu;

    static {
        try {
            network = Files.createTempDirectory("sms-network").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("sms.network", network.getPath());
        System.setProperty("sms.number", NUMBER);
    }

    @BeforeClass
    public static void startPhone() {
        Headless.main(new String[] {"--impl", "smsnetwork.SmsNetwork", "--appclassloader", "system",
                "--propertiesjad", "Thaana.jad", "Thaana"});
        app = await(() -> (Thaana) MIDletBridge.getCurrentMIDlet());
        menu = (MainMenu) showing(MainMenu.class);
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

    /** Runs after all that the display has queued, as the next event. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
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
                display().getDisplay().callSerially(() -> display().commandAction(command, screen));
                sync();
                return;
            }
        }
        throw new AssertionError("No " + label + " on " + screen);
    }

    /** Highlights the list item at that position and selects it. */
    static void select(int position) {
        List list = (List) showing(List.class);
        list.setSelectedIndex(position, true);
        display().getDisplay().callSerially(() -> display().commandAction(List.SELECT_COMMAND, list));
        sync();
    }
}
