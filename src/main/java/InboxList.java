/*
 * Presents the received messages kept in a MessageStore named "inbox", one row per sender with a
 * read or unread icon and the unread count in the title. countUnread, refreshInbox and reloadInbox
 * each reload the shared messages vector from the store. commandAction and openSelected read that
 * vector through a reversed row index, so one of those loads must run before a command arrives.
 * openSelected passes an unread record to the store's updateRecord and then hands the message to
 * MainMenu.openMessage in view, forward or reply mode. Deleting goes through a confirmation alert
 * whose OK and Cancel, like the details form's Back, come back to this listener; refreshInbox
 * shows the rebuilt list, while reloadInbox rebuilds it in place.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class InboxList extends List implements CommandListener {

    private MainMenu mainMenu;
    
    /**
     * Per-item commands are added only while the inbox holds messages; OK and Cancel belong to the
     * confirmation alert and detailsBackCommand to the details form.
     */
    private Command backCommand,detailsBackCommand,forwardCommand,replyCommand,deleteCommand,
    viewCommand,editCommand,okCommand,cancelCommand,detailsCommand;

    private MessageStore inboxStore;

    /**
     * Replaced on every store read; the list rows show the same records in reverse order.
     */
    private Vector messages = null;

    private Alert deleteConfirm;

    /**
     * An icon not yet loaded when an IOException occurs stays null, and rows using it are appended
     * without an image.
     */
    private Image readIcon, unreadIcon;


    private Form detailsForm;

    public InboxList(MainMenu parent) {
        super("InBox", List.IMPLICIT);
        mainMenu = parent;
        createCommands();
    }

    private void createCommands() {
        backCommand = new Command("Back",Command.BACK,1);
        viewCommand = new Command("View",Command.SCREEN,1);
        replyCommand = new Command("Reply",Command.SCREEN,2);
        forwardCommand = new Command("Forward",Command.SCREEN,3);
        editCommand = new Command("Edit",Command.SCREEN,4);
        detailsCommand = new Command("Details",Command.SCREEN,5);
        deleteCommand = new Command("Delete",Command.SCREEN,6);
        okCommand = new Command("OK",Command.BACK,1);
        cancelCommand = new Command("Cancel",Command.BACK,2);
        detailsBackCommand = new Command("Back",Command.BACK,1);
        deleteConfirm = new Alert("Confirm Operation","Do you want to delete this record?",null,AlertType.CONFIRMATION);
        deleteConfirm.setTimeout(Alert.FOREVER);
        deleteConfirm.addCommand(okCommand);
        deleteConfirm.addCommand(cancelCommand);
        deleteConfirm.setCommandListener(this);
        addCommand(backCommand);
        setCommandListener(this);

        inboxStore = new MessageStore("inbox");

         // An IOException is only printed, so the screen still works with missing icons.
         try {

            readIcon = Image.createImage("/read.png");
            unreadIcon = Image.createImage("/unread.png");
        } catch (IOException ex) {
            System.out.println("Create InBox Images error =" + ex);
        }

    }

    /**
     * Builds a new form on each call with the sender and date; its Back calls refreshInbox.
     */
    private void showDetails(SmsRecord msg){
        detailsForm = new Form("Details");
        detailsForm.append("From : "+msg.getSender()+"\nDate : "+msg.getDate()+"" );
        detailsForm.addCommand(detailsBackCommand);
        detailsForm.setCommandListener(this);
        mainMenu.showScreen(detailsForm);
    }

    /**
     * Decides from the cached vector without reading the store again, so messages must already be
     * loaded, as countUnread does when MainMenu refreshes its inbox label.
     */
    public void deleteAllMessages() {
        if(messages.size() > 0){
            inboxStore.deleteStore();
        }
    }

    private void clearList() {
        int n =  this.size();
        while(n-- > 0) {
            this.delete(n);
        }
    }

    public int getNextRecordId() {
       return inboxStore.getNextRecordId();
    }
    

    /**
     * Counts records whose read flag is 0 as unread. As a side effect, it replaces the cached
     * messages vector.
     */
    public int countUnread() {
        int unRead = 0;
        if(inboxStore != null) {
            messages = inboxStore.getInBoxRecords();
        }
        
        if(messages !=null) {
            if (messages.size() > 0) {
                // Only a flag of exactly 0 counts; e.g. flags 0, 1, 0 give 2.
                for (int a = 0; a < messages.size(); a++) {
                    SmsRecord r = (SmsRecord)messages.elementAt(a);
                    if(r.getReadFlag() == 0)
                        unRead++;
                }
            } else {
                unRead = 0;
            }
        }
        
        return unRead;
    }
    

    /**
     * The title uses the unread count, e.g. "InBox (2)"; detailsForm is dropped so the next
     * Details builds a new one.
     */
    public void refreshInbox() {
        clearList();
        detailsForm = null;
        int unRead = countUnread();
        this.setTitle("InBox ("+unRead+")");
        if(inboxStore != null) {
            messages = inboxStore.getInBoxRecords();
        }
        
        // Removing first lets an emptied inbox lose the item commands; exceptions here are
        // ignored.
        try {
            this.removeCommand(forwardCommand);
            this.removeCommand(replyCommand);
            this.removeCommand(deleteCommand);
            this.removeCommand(detailsCommand);
           
        } catch(Exception e) {

        }
        if(messages != null) {
            if (messages.size() > 0) {
                // Appends the last record first, so row 0 shows the last record; a flag of 1 gets
                // the read icon and any other value the unread icon.
                for (int a = (messages.size() - 1); a > -1; a--) {
                    SmsRecord r = (SmsRecord)messages.elementAt(a);
                    if(r.getReadFlag() == 1) {
                        this.append(r.getSender(), readIcon);
                    } else {
                        this.append(r.getSender(), unreadIcon);
                    }
                }
            } else {
                // The placeholder row is not backed by a record.
                this.append("No Messages",null);
            }
        }
        
        // Item commands, View included, appear only when records exist.
        if(messages.size() > 0) {
            this.addCommand(viewCommand);
            this.addCommand(forwardCommand);            
            this.addCommand(replyCommand);
            this.addCommand(deleteCommand);
            this.addCommand(detailsCommand);
        }
        mainMenu.showScreen(this);
    }    

    /**
     * Rebuilds the list without switching screens. Like refreshInbox, it lists the records last to
     * first, which the commands' index mapping expects; it adds commands based on the store's
     * record count.
     */
    public void reloadInbox() {

        clearList();
        detailsForm = null;
        int unRead = countUnread();
        this.setTitle("InBox ("+unRead+")");
        if(inboxStore != null) {
            messages = inboxStore.getInBoxRecords();
        }
       
        try {
            this.removeCommand(forwardCommand);
            this.removeCommand(deleteCommand);
            this.removeCommand(detailsCommand);
           
        } catch(Exception e) {

        }
        if(messages != null) {
            if (messages.size() > 0) {
                for (int a = (messages.size() - 1); a > -1; a--) {
                    SmsRecord r = (SmsRecord)messages.elementAt(a);
                    if(r.getReadFlag() == 1) {
                        this.append(r.getSender(), readIcon);
                    } else {
                        this.append(r.getSender(), unreadIcon);
                    }
                }
            } else {
                this.append("No Messages",null);
            }
        }
        
        if(inboxStore.getRecordCount() > 0) {
            this.addCommand(viewCommand);
            this.addCommand(forwardCommand);            
            this.addCommand(replyCommand);
            this.addCommand(deleteCommand);
            this.addCommand(detailsCommand);
        }
    }    


    /**
     * New records get read flag 0, so they count as unread until opened.
     */
    public void saveMessage(int id, String date, String sender, String text){
        inboxStore.addInBoxRecord(id, date, sender, text,0);
    }

    private void returnToMenu() {
        mainMenu.onMenuSelect(0);
    }

    /**
     * Acts only on a non-empty vector. action becomes the openMessage mode: 0 views, 1 forwards or
     * edits, 2 replies, each with folder "IN" and the sender as recipient; any other value opens
     * nothing.
     */
    private void openSelected(int action) {
        
        if(messages.size() > 0) {
            int selected = 0;
            if(messages.size() > 1) {
                // Same reversed mapping as commandAction: with four messages, row 1 gives index 2.
                selected = (this.getSelectedIndex() - (messages.size()-1))*-1;
            } else {
                selected = this.getSelectedIndex();
            }
             SmsRecord msg = (SmsRecord)messages.elementAt(selected);
            if(msg.getReadFlag() == 0) { //mark as read
                inboxStore.updateRecord(msg);
            }
            if(action ==2) {
               mainMenu.openMessage(msg.getText(), msg.getSender(),2,"IN");
            }
            if(action ==1) {
                mainMenu.openMessage(msg.getText(), msg.getSender(),1,"IN");
            }
            if(action ==0) {
                mainMenu.openMessage(msg.getText(), msg.getSender(),0,"IN");
            }
        }
    }

    public void commandAction(Command c, Displayable s) {
        
       // Computed before the command is known; Details, Delete and OK use it, while openSelected
       // works out the index again for itself.
       int selected = 0;
       if(messages.size() > 1) {
            selected = (this.getSelectedIndex() - (messages.size()-1))*-1;
        } else {
            selected = this.getSelectedIndex();
        }

        if(c == backCommand){
            returnToMenu();
        } else if (c == detailsBackCommand) {
            refreshInbox();
        } else if (c==replyCommand) {
            openSelected(2);
        } else if (c== detailsCommand){
            SmsRecord msg = (SmsRecord)messages.elementAt(selected);
            if(msg != null) {
                showDetails(msg);
            }
        } else if (c == viewCommand) {
            openSelected(0);
        } else if (c== forwardCommand | c == editCommand) {
           openSelected(1);
        } else if (c == deleteCommand) {
            // Shows the confirmation when the selected record is present.
            if(messages.elementAt(selected) != null){
                mainMenu.showScreen(deleteConfirm);
            }
        } else if(c == cancelCommand) {
            // Cancel only rebuilds and shows the inbox.
            refreshInbox();
        } else if (c == okCommand) {
            // Deletes by the record's id rather than by row, then shows the rebuilt inbox.
            SmsRecord msg = (SmsRecord)messages.elementAt(selected);
            inboxStore.deleteRecord(msg.getId());
            refreshInbox();
        } else if (s == this) {
            openSelected(0); //viewing
        }
            
        }
}
