/*
 * Builds the application's top-level menu and routes between its screens: it owns the inbox,
 * sent-items and draft screens and one shared ComposeTarget editor, and each screen calls back
 * through showScreen, onMenuSelect and openMessage. openMessage and composeNew record the current
 * screen in previousScreen, set the editor's layout, commands and text, and switch to it;
 * onMenuSelect(1) later returns there. Incoming, sent and draft messages are saved with an id from
 * their store and a stamp from currentDate. Delete All on the Inbox, Drafts or Sent Items row goes
 * through a confirmation alert and empties that screen's store.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MainMenu extends List implements CommandListener {

    /**
     * Row order fixes the indices commandAction switches on: 0 new, 1 inbox, 2 drafts, 3 sent, 4
     * recommend, 5 about.
     */
    public static String [] menuItems = { " New Message", " Inbox", " Drafts",
                                          " Sent Items",  " Recommend", " About" };

    /**
     * Indexed like menuItems; an entry stays null when its image fails to load.
     */
    private Image[] icons = {null, null,null,null,null, null};

    public Display display;

    /**
     * okCommand and cancelCommand belong to the Delete All confirmation; okDraftCommand closes the
     * draft-saved notice and returns to the menu.
     */
    private Command quitCommand,selectCommand, deleteAllCommand, okCommand,okDraftCommand,cancelCommand;
    private Command backCommand, saveCommand, draftBackCommand;

    private Form detailsForm,composeForm,draftForm;

    private TextField recipientField, titleField;

    private Thaana midlet;

    private InboxList inboxList;

    private SentItemsScreen sentList;

    private DraftBox  draftList;

    public ComposeTarget editor;

    private Alert confirmAlert;

    /**
     * Screen to return to from the editor or the about screen; set by openMessage, composeNew and
     * showAbout.
     */
    private Displayable previousScreen;

    /**
     * Order matters: initLists creates the sub-screens with this menu as parent, and createEditor
     * needs the midlet already stored.
     */
    public MainMenu(Thaana midlet,Display d) {
        super("ThaanaSMS",List.IMPLICIT,menuItems,null);
        this.midlet = midlet;
        display = d;        
        createCommands();
        initLists();
        createEditor();
    
    }

    /**
     * A new form and title field are made on each call; saveCommand reads titleField, so this must
     * run before Save can be pressed.
     */
    public void showDraftForm() {
        draftForm = new Form("Draft");
        // Allows up to 100 characters with constraint 0, which is TextField.ANY.
        titleField = new TextField("Title:","",100,0);
        draftForm.append(titleField);
        draftForm.addCommand(saveCommand);
        draftForm.addCommand(draftBackCommand);        
        draftForm.setCommandListener(this);
        display.setCurrent(draftForm);
    }
    
    private void createCommands() {
        
        
        quitCommand = new Command("Quit",Command.EXIT,1);
        selectCommand = new Command("Select",Command.SCREEN,0);
        deleteAllCommand = new Command("Delete All",Command.SCREEN,1);
        okCommand = new Command("OK",Command.BACK,1);
        okDraftCommand = new Command("OK",Command.BACK,1);
        cancelCommand = new Command("Cancel",Command.CANCEL,1);
        backCommand = new Command("Back",Command.BACK,1);
        saveCommand = new Command("Save",Command.BACK,1);
        draftBackCommand = new Command("Back",Command.BACK,1);

        confirmAlert =  new Alert("ThaanaSMS","Do you want to delete record(s)?",null,AlertType.CONFIRMATION);
        confirmAlert.setTimeout(Alert.FOREVER);
        confirmAlert.addCommand(okCommand);
        confirmAlert.addCommand(cancelCommand);
        confirmAlert.setCommandListener(this);

        // Images load in the order 1, 3, 0, 2, 5, 4; an IOException leaves the rest null, and set
        // accepts a null image.
        try {
            icons[1] = Image.createImage("/inbox.png");
            icons[3] = Image.createImage("/sent.png");
            icons[0] = Image.createImage("/new.png");
            icons[2] = Image.createImage("/draft.png");
            icons[5] = Image.createImage("/about.png");
            icons[4] = Image.createImage("/friend.png");
        } catch (IOException ex ) {
            System.out.println("Create Main Box Images error =" + ex);
        }

        // Re-sets each row with its icon, keeping the labels of menuItems.
        this.set(0, " New Message", icons[0]);
        this.set(1, " Inbox", icons[1]);
        this.set(2, " Drafts", icons[2]);
        this.set(3, " Sent Items", icons[3]);
        this.set(4, " Recommend", icons[4]);
        this.set(5, " About", icons[5]);

    }

    private void createEditor() {
        editor = new ComposeTarget(midlet,this);
    }

    private void initLists() {
        addCommand(quitCommand);
        addCommand(selectCommand);
        addCommand(deleteAllCommand);
        setCommandListener(this);
        inboxList = new InboxList(this);
        sentList = new SentItemsScreen(this);
        draftList = new DraftBox(this);
    }

    /**
     * countUnread re-reads the inbox store on each call, so the label matches the store at this
     * moment; e.g. two unread records give " InBox (2)".
     */
    public void refreshInboxLabel() {
        detailsForm = null;
        composeForm = null;
        recipientField = null;
         if(inboxList.countUnread()> 0){
            this.set(1," InBox ("+inboxList.countUnread()+")",icons[1]);
         } else {
            this.set(1, " InBox", icons[1]);
         }       
        this.set(3, " Sent Items", icons[3]);
    }

    /**
     * Only 0 and 1 are handled: 0 shows the menu with a fresh inbox label, 1 returns to
     * previousScreen, reloading the inbox first when that screen is the inbox list.
     */
    public void onMenuSelect(int index) {
        switch (index) {
            case 0:
                refreshInboxLabel();
                display.setCurrent(this);
                break;
            case 1:
                if(previousScreen == inboxList) {
                    refreshInbox();
                }
                display.setCurrent(previousScreen);
                break;
        }
    }

    public void showScreen(Displayable screen) {
        display.setCurrent(screen);
    }

    public void refreshInbox() {
        inboxList.reloadInbox();
    }

    /**
     * Records the current screen so AboutScreen and onMenuSelect(1) can return to it.
     */
    private void showAbout() {
        previousScreen = midlet.display.getCurrent();
        new AboutScreen(midlet.display, previousScreen);
    }

    public String getUnsentText() {
        return editor.getText();
    }

    /**
     * A next id of -1 is taken as the first record and replaced by 1; the label refresh afterwards
     * updates the unread count on the menu.
     */
    public void saveInboxMessage(String sender, String message) {
        int id = inboxList.getNextRecordId();
        if(id == -1){
            id = 1;
        }
        inboxList.saveMessage(id, currentDate(), sender, message);
        refreshInboxLabel();
    }

    /**
     * Same -1 to 1 rule as incoming messages; the menu label is not refreshed here.
     */
    public void saveSentMessage(String recipient, String message) {
        int id = sentList.getNextRecordId();
        if(id ==-1){ // first record
            id = 1;
        }
        sentList.addMessage(id,currentDate(),recipient, message);
    }

    /**
     * Mode 0 opens the compact layout with the text in the ticker; modes 1 and 2 open the full
     * layout with a blinking cursor and an empty ticker. Only mode 2 keeps the recipient as the
     * midlet's phone number. The folder prefix picks the editor's command set: OUT gives 1, IN
     * gives 2, DRAFT gives 3 with no recipient.
     */
    public void openMessage(String txtMsg, String recipient,int mode,String folder) {
        previousScreen = display.getCurrent();
        if(mode > 0) {
            editor.compactLayout = false;
        } else {
            editor.compactLayout = true;
        }
        editor.stopBlink();
        if(mode ==2) {
            midlet.phoneNumber = recipient;
        } else {
            midlet.phoneNumber="";
        }

        if(folder.startsWith("OUT")) {
            editor.configureCommands(recipient,1,mode);
        }

        if(folder.startsWith("IN"))  {
            editor.configureCommands(recipient,2,mode);
        }

        if(folder.startsWith("DRAFT")) {
            editor.configureCommands("",3,mode);
        }
        // The editor is shown and cleared before any text is loaded.
        display.setCurrent(editor);
        editor.clearAll();
        //append txtMsg to current text
        if(txtMsg.length() >0 & (mode != 2 | !folder.startsWith("IN")))   {
            editor.loadText(txtMsg);
        }
        if(mode >0) {
            editor.startBlink();
            editor.setTickerText(""); // for editing
        } else {
            editor.setTickerText(txtMsg);
        }
    }

    /**
     * Starts an empty message with no phone number and the full layout; blinking restarts once the
     * editor is current.
     */
    public void composeNew() {
        previousScreen = display.getCurrent();
        midlet.phoneNumber = "";
        editor.compactLayout = false;
        editor.clearMessagePhone();
        editor.stopBlink();
        display.setCurrent(editor);
        editor.startBlink();
    }

    public void showEditor() {
        display.setCurrent(editor);
    }

    /**
     * Builds day/month/year with unpadded day and month, then a 24-hour time padded to two digits,
     * e.g. 9 h 7 min 3 s gives "09:07:03". Calendar.MONTH counts from 0, hence the +1.
     */
    private String currentDate(){
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DATE);
        int month = c.get(Calendar.MONTH)+1;
        int year = c.get(Calendar.YEAR);
        int hr = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        String time;
        String hour = String.valueOf(hr);
        String minute  = String.valueOf(min);
        String second = String.valueOf(sec);
        if(hour.length() == 1) {
            hour = "0"+hour;
        }
        if(minute.length() == 1)
        {
            minute = "0"+minute;
        }
        if(second.length() == 1) {
            second = "0"+second;
        }
        time = hour+":"+minute+":"+second;
        return String.valueOf(day)+"/" +String.valueOf(month)+"/" +String.valueOf(year)+ " " +time;
    }

    public void commandAction(Command c, Displayable s) {
        // Handled apart from the chain below, none of whose branches it matches. An empty title
        // shows a 1000 ms notice and keeps the form; otherwise the draft is saved with the
        // editor's text and the form is reused as a notice with only OK.
        if(c == saveCommand){
            String title = titleField.getString();
            if(title.length() > 0) {
                int id = draftList.getNextRecordId();
                if(id == -1){
                id = 1;
                }
                draftList.saveDraft(id,currentDate(),title, getUnsentText() );
                draftForm.removeCommand(saveCommand);
                draftForm.removeCommand(draftBackCommand);
                draftForm.deleteAll();
                draftForm.append("\n\nMessage saved as Draft");
                draftForm.addCommand(okDraftCommand);

            } else {
                Alert a = new Alert("Draft","Title field is empty",null,null);
                a.setType(AlertType.INFO);
                display.setCurrent(a);
                a.setTimeout(1000);
            }
        }
        if(c == quitCommand) {
            midlet.exitApplication();
        } else if (c == deleteAllCommand) {
            // Delete All acts only on the Inbox, Drafts and Sent Items rows.
            if((this.getSelectedIndex() == 1) | (this.getSelectedIndex() == 2) |
                  (this.getSelectedIndex() == 3)) {
                showScreen(confirmAlert);
            }
        } else if (c == cancelCommand) {
            onMenuSelect(0);
        } else if (c == okCommand) {
            // The menu row still selected when the alert was raised decides which store is
            // emptied.
            if(this.getSelectedIndex() == 1) {
                inboxList.deleteAllMessages();
            } else if(this.getSelectedIndex() == 3) {
                sentList.deleteAllMessages();
            } else if(this.getSelectedIndex() ==2) {
                draftList.deleteAllMessages();
            }
            onMenuSelect(0);
        } else if (c == backCommand | c == okDraftCommand) {
            onMenuSelect(0);
        } else if (c == draftBackCommand) {
            // Back on the draft form returns to the editor without saving.
            showEditor();
        } else if (c == selectCommand) {
            // Select and an implicit choice of a row lead to the same screens.
            if(this.getSelectedIndex() == 0) {
                editor.clearAll();
                editor.setTickerText("");
                composeNew();
            } else if(this.getSelectedIndex() ==1 ) {
                this.removeCommand(deleteAllCommand);
                this.addCommand(deleteAllCommand);
                inboxList.refreshInbox();
            } else if(this.getSelectedIndex() ==2) {
                draftList.refreshList();
            } else if(this.getSelectedIndex() ==3) {
                sentList.refreshList();
            } else if(this.getSelectedIndex() ==4) {
                midlet.showSetupIntroduce();
            } else if(this.getSelectedIndex() ==5) {
                showAbout();
            }
        } else if((s == this)) {
                switch (this.getSelectedIndex()) {
                    case 0: editor.clearAll();
                            editor.setTickerText("");
                            composeNew();
                            break;
                    case 1: inboxList.refreshInbox();
                            break;
                    case 2: draftList.refreshList();
                            break;
                    case 3: sentList.refreshList();
                            break;
                    case 4: midlet.showSetupIntroduce();
                            break;
                    case 5: showAbout();
                            break;
                 }
        }
    }
}
