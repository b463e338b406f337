/*
 * Runs the messaging app. It reads settings from application properties, owns the SMS connection
 * opened on the SMSPORT port, and builds the phone-entry, keypad-help and progress screens on
 * demand. Incoming messages are received on a new thread, split into sender and text, and passed
 * to the main menu. Sending validates the number, then starts a 100 ms progress timer and an
 * SmsSender thread. The sender writes sendState and segmentInfo through the static accessors, and
 * the timer task polls sendState to show the outcome. introduceMode, chosen by which setup entry
 * opened the form, swaps the body for the download URL.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class Thaana extends MIDlet implements CommandListener, Runnable,
        MessageListener {

    private Command sendCommand = new Command("Send", Command.ITEM, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command saveCommand = new Command("Save", Command.OK, 99);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 99);
    private Command resultBackCommand = new Command("Back",
            Command.BACK, 1);
    private Command okCommand = new Command("OK", Command.OK, 0);
    private TextField phoneField;
    private Form setupForm;
    private Form keypadHelpForm;
    private Form progressForm;
    private Gauge progressGauge;
    private Timer progressTimer;
    private TimerTask progressTask;
    private boolean paused;
    /**
     * Written by the sender thread and read by the timer thread, hence volatile. It is -1 before
     * any send and 0 while a send is running.
     */
    private volatile int sendState = -1;
    private int retryCount = 1;
    private SmsSender sendThread;
    private MessageConnection smsConnection;
    public Display display;
    /**
     * Screen restored by any OK command. It is captured by pauseApp and by each run call before
     * the received alert is shown.
     */
    public Displayable previousScreen;
    private String downloadUrl;
    private String company;
    private String product;
    /**
     * Segment count of the last successful send as text, shown in the success message.
     */
    private String segmentInfo;
    private String smsPort;
    /**
     * Push connections with input waiting, as found by the latest checkForMessages.
     */
    public String[] pushConnections;
    public String phoneNumber = "";

    public Message lastMessage;
    public Alert receivedAlert;
    private MainMenu mainMenu;
    public Thread receiveThread;
    private boolean introduceMode = false;

    /**
     * The alert and the main menu are created here, so both exist before startApp starts a receive
     * thread or selects a menu entry.
     */
    public Thaana() {
        display = Display.getDisplay(this);
        readAppProperties();
        this.createReceivedAlert();
        mainMenu = new MainMenu(this, Display.getDisplay(this));
    }

    private void createReceivedAlert() {
        this.receivedAlert = new Alert("Thaana SMS Receiver", "", null,
                AlertType.INFO);
        // The alert closes after 1000 ms.
        receivedAlert.setTimeout(1000);
    }

    private void readAppProperties() {
        this.company = this.getAppProperty("COMPANY");
        this.smsPort = this.getAppProperty("SMSPORT");
        this.product = this.getAppProperty("PRODUCT");
        this.downloadUrl = this.getAppProperty("DOWNLOADURL");
    }

    /**
     * Returns cached values for three names only. DOWNLOADURL and any other name give "", while a
     * known name whose property is absent gives the null that getAppProperty returned.
     */
    public String getMIDletProperty(String propName) {
        if (propName.equals("SMSPORT")) {
            return this.smsPort;
        }
        if (propName.equals("PRODUCT")) {
            return this.product;
        }
        if (propName.equals("COMPANY")) {
            return this.company;
        }
        return "";
    }

    public MessageConnection getSmsConnection() {
        return smsConnection;
    }

    /**
     * Built once and cached. If Help.png fails to load, the form keeps neither image nor text but
     * still gets Back.
     */
    private void buildKeypadHelp() {
        if (keypadHelpForm == null) {
            keypadHelpForm = new Form("Keypad Help");
            Image helpImage;
            try {
                helpImage = Image.createImage("/Help.png");
                ImageItem imageItem = new ImageItem("", helpImage,
                        ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
                        | ImageItem.LAYOUT_NEWLINE_AFTER, "");
                keypadHelpForm.append(imageItem);
                keypadHelpForm
                        .append("Use (UP,DOWN) to scroll and (LEFT,RIGHT) to select");
            } catch (IOException e) {
            }
            keypadHelpForm.addCommand(backCommand);
            keypadHelpForm.setCommandListener(this);
        }
    }

    private void buildSetupForm() {
        if (setupForm == null) {
            try {
                setupForm = new Form("ThaanaSMS");
                // Accepts at most 15 characters, with the phone-number constraint applied.
                phoneField = new TextField("Phone:", "", 15,
                        TextField.ANY | TextField.PHONENUMBER);
                setupForm.append(phoneField);
                setupForm.addCommand(backCommand);
                setupForm.setCommandListener(this);
                setupForm.addCommand(sendCommand);
            } catch (Exception ex) {
                setupForm.append(ex.getMessage());
            }
        }
        // Runs on every show, so the field is refilled with the last number entered under Send.
        // Before any send, phoneNumber is "", which leaves the field empty.
        this.phoneField.setString(phoneNumber);
    }

    /**
     * Errors while closing, including from a connection that was never opened, are ignored.
     */
    public void pauseApp() {
        paused = true;
        try {
            smsConnection.close();
        } catch (Exception e) {
        }
        // Cleared, so that startApp's checkForMessages opens the connection again on resume.
        smsConnection = null;
        // Remembered so that an OK command after resuming can return to this screen.
        previousScreen = display.getCurrent();
    }

    /**
     * The listener is removed before the connection is closed, and any exception, including one
     * from a null connection, is swallowed.
     */
    public void destroyApp(boolean unconditional) {
        paused = true;
        try {
            smsConnection.setMessageListener(null);
            smsConnection.close();
        } catch (Exception e) {
        }
    }

    public void showKeypadHelp() {
        buildKeypadHelp();
        display.setCurrent(keypadHelpForm);
    }

    /**
     * Plain setup: the body comes from the main menu and SmsSender adds the port to the address.
     */
    public void showSetup() {
        introduceMode = false;
        buildSetupForm();
        display.setCurrent(setupForm);
    }

    /**
     * Introduce setup: the body becomes downloadUrl and the address has no port.
     */
    public void showSetupIntroduce() {
        introduceMode = true;
        buildSetupForm();
        display.setCurrent(setupForm);
    }

    /**
     * Receiving runs on a new thread executing run, so this callback returns without blocking on
     * receive.
     */
    public void notifyIncomingMessage(MessageConnection mc) {
        new Thread(this).start();
    }

    /**
     * Runs on first start and on each resume. After pauseApp has cleared the connection,
     * checkForMessages reopens it, and then menu entry 0 is selected.
     */
    public void startApp() {
        checkForMessages();
        mainMenu.onMenuSelect(0);
    }

    public void checkForMessages() {
        // A server-mode address with no host, listening on the configured port.
        String smsAddress = "sms://:" + this.smsPort;

        // Opened only when absent, so repeated calls reuse one connection. If opening fails, the
        // connection stays null.
        if (smsConnection == null) {
            try {
                smsConnection = (MessageConnection) Connector.open(smsAddress);
                smsConnection.setMessageListener(this);
            } catch (Exception e) {
            }
        }
        // When any push connection has input waiting, run is started to receive it at once.
        pushConnections = PushRegistry.listConnections(true);
        if (pushConnections.length > 0) {
            paused = false;
            receiveThread = new Thread(this);
            receiveThread.start();
        }
    }

    public void exitApplication() {
        destroyApp(
                true);
        notifyDestroyed();
    }

    /**
     * receive blocks until a message arrives, so each run call takes at most one message. Non-text
     * messages leave text as "".
     */
    public void run() {
        String phone = "";
        String text = "";
        previousScreen = display.getCurrent();
        try {
            lastMessage = smsConnection.receive();
            if (lastMessage != null) {
                String address = lastMessage.getAddress();
                if (lastMessage instanceof TextMessage) {
                    TextMessage smsMessage = (TextMessage) lastMessage;
                    text = smsMessage.getPayloadText();
                }

                // sender number sits between the "sms://" prefix and an optional ":port"
                int addressEnding = address.indexOf(":", 6);
                if (addressEnding < 6) {
                    addressEnding = address.length();
                }
                phone = address.substring(6, addressEnding);
                mainMenu.saveInboxMessage(phone, text);
                receivedAlert.setString("You have new Thaana message(s) in your MailBox");
                display.setCurrent(receivedAlert);

            }

        } catch (IOException ex) {
        }
    }

    /**
     * The label is tested before identity, so any command labelled "OK" returns to previousScreen
     * before the other branches are checked.
     */
    public void commandAction(Command comm, Displayable disp) {
        if (comm.getLabel().equals("OK")) {
            display.setCurrent(previousScreen);
        } else if (comm == exitCommand) {
            exitApplication();
        } else if (comm == okCommand) {
            mainMenu.composeNew();
        } else if (comm == resultBackCommand) {
            this.mainMenu.onMenuSelect(0);
        } else if (comm == cancelCommand) {
            this.mainMenu.onMenuSelect(0);
        } else if (comm == backCommand) {
            if (introduceMode) {
                mainMenu.onMenuSelect(0);
                introduceMode = false;
            } else {
                if (keypadHelpForm != null) {
                    keypadHelpForm = null;
                }
                mainMenu.showEditor();
            }
        } else if (comm == sendCommand) {
            // Stored before validation, so the setup field is refilled even with a rejected entry.
            phoneNumber = phoneField.getString();
            if (isValidPhone(phoneNumber)) {
                String unsentMsg = this.mainMenu.getUnsentText();
                if (introduceMode) {
                    unsentMsg = this.downloadUrl;
                }

                if (unsentMsg.length() > 0) {
                    this.progressForm = new Form("ThaanaSMS");
                    // Non-interactive gauge with a maximum of 100, starting at 50.
                    this.progressGauge = new Gauge("Please wait ... ", false,
                            100, 50);

                    this.progressForm.append(progressGauge);
                    // startProgress runs before the sender thread starts, so its reset of
                    // sendState to 0 cannot overwrite the new thread's 1 or 2.
                    startProgress();
                    display.setCurrent(this.progressForm);
                    sendThread = new SmsSender(this, smsPort, phoneNumber,
                            unsentMsg);
                    sendThread.start();
                } else {
                    Alert alert = new Alert("ThaanaSMS",
                            "No Message to send", null, null);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                }
            } else {
                Alert alert = new Alert("ThaanaSMS",
                        "Phone number is empty or invalid", null, null);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        }
    }

    /**
     * Accepts an optional leading '+' followed by digits only. An empty string or a lone "+"
     * fails.
     */
    private static boolean isValidPhone(String phone) {
        char chars[] = phone.toCharArray();
        if (chars.length == 0 || phone.equals("+")) {
            return false;
        }
        int start = 0;
        if (chars[0] == '+') {
            start = 1;
        }
        for (int i = start; i < chars.length; i++) {
            // Character.isDigit also accepts digits from other scripts.
            if (!Character.isDigit(chars[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the gauge with the message and adds the result Back command, which returns to menu
     * entry 0.
     */
    private void showSendResult(String msg, boolean go_back) {
        progressForm.deleteAll();

        progressForm.append("\n" + msg);
        progressForm.addCommand(resultBackCommand);
        progressForm.setCommandListener(this);
    }

    private void startProgress() {
        progressTask = new TimerTask() {

            public void run() {
                // Each 100 ms tick advances the gauge by one, wrapping from 100 to 1, so it shows
                // activity rather than real progress.
                if (progressGauge.getValue() < progressGauge.getMaxValue()) {
                    progressGauge.setValue(progressGauge.getValue() + 1);
                } else {
                    progressGauge.setValue(1);
                }
                // sendState is set by SmsSender: 1 = sent, 2 = failed
                switch (sendState) {
                    case 1:
                        // Cancelling from inside the task lets the current tick finish, so the
                        // result screen below is still shown.
                        stopProgress();
                        if (introduceMode) {
                            showSendResult(
                                    " Thankyou for introducing your friend",
                                    true);
                        } else {
                            // Uses the main menu's unsent text as it is when the send finishes.
                            mainMenu.saveSentMessage(phoneNumber,
                                    mainMenu.getUnsentText());
                            showSendResult(" Message sent successfully ("
                                    + segmentInfo + ")", true);
                        }
                        break;
                    case 2:
                        stopProgress();
                        showSendResult(" Message couldn't be sent ", false);
                        break;
                }
            }
        };
        // Reset before the task is scheduled, so its first tick can't read the previous send's 1
        // or 2.
        sendState = 0;
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(progressTask, 0, 100);
    }

    /**
     * Guarded by progressTask, so a second call after a cancel does nothing.
     */
    private void stopProgress() {
        if (progressTask != null) {
            progressTask.cancel();
            // Each send makes its own timer, so its thread ends with the task.
            progressTimer.cancel();
            progressTask = null;
        }
    }

    /**
     * These static accessors take the instance explicitly, so SmsSender can read and write private
     * state such as introduceMode, the connection and the send result.
     */
    public static boolean isIntroduceMode(Thaana thaana) {
        return thaana.introduceMode;
    }

    public static MessageConnection getSmsConnection(Thaana thaana) {
        return thaana.smsConnection;
    }

    public static void setSegmentInfo(Thaana thaana, String segmentInfo) {
        thaana.segmentInfo = segmentInfo;
    }

    public static int getSendState(Thaana thaana) {
        return thaana.sendState;
    }

    public static void setSendState(Thaana thaana, int sendState) {
        thaana.sendState = sendState;
    }
}
