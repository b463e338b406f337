/*
 * Shows the outbox as an implicit list, newest message first, loaded from a MessageStore named
 * "outbox", and lets the user view, forward, edit, resend, delete or see details of a message.
 * refreshList rebuilds the rows and the command set from the store and then displays this list
 * through MainMenu. The messages vector is shared state loaded by refreshList or
 * deleteAllMessages, so commandAction expects one of them to have run first. Each action first
 * maps the selected row back to a store index, because the rows are in reverse order.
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

public class SentItemsScreen extends List implements CommandListener {
      
    private MainMenu mainMenu;
    private Command backCommand, detailsBackCommand, viewCommand,
        forwardCommand, resendCommand, editCommand,
        detailsCommand, deleteCommand, okCommand, cancelCommand;
    private MessageStore messageStore;
    /**
     * Stays null until refreshList or deleteAllMessages loads it; its order is the store order,
     * the reverse of the rows.
     */
    private Vector messages = null;
    private Alert deleteConfirm;
    private Form detailsForm;
    private Image sentImage;

    public SentItemsScreen(MainMenu mainMenu)
    {
        super("OutBox", List.IMPLICIT);
        this.mainMenu = mainMenu;
        createCommands();
    }

    private void createCommands() {
        backCommand = new Command("Back", Command.BACK, 1);
        viewCommand = new Command("View", Command.SCREEN, 1);
        forwardCommand = new Command("Forward", Command.SCREEN, 2);
        resendCommand = new Command("Resend", Command.SCREEN, 3);
        editCommand = new Command("Edit", Command.SCREEN, 4);
        detailsCommand = new Command("Details", Command.SCREEN, 5);
        deleteCommand = new Command("Delete", Command.SCREEN, 6);
        okCommand = new Command("OK", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);
        detailsBackCommand = new Command("Back", Command.BACK, 1);
        // With a FOREVER timeout the alert stays up until OK or Cancel, and both commands come
        // back to this listener.
        deleteConfirm = new Alert("Confirm Operation", "Do you want to delete this record?", null, AlertType.CONFIRMATION);
        deleteConfirm.setTimeout(Alert.FOREVER);
        deleteConfirm.addCommand(okCommand);
        deleteConfirm.addCommand(cancelCommand);
        deleteConfirm.setCommandListener(this);
                
        this.addCommand(backCommand);
        this.setCommandListener(this);
        messageStore = new MessageStore("outbox");
        
        try
        {
            // If loading fails, sentImage stays null and the rows are appended without an icon.
            sentImage = Image.createImage("/msent.png"); 
        }
        catch (IOException e)
        {
            System.out.println("Create InBox Images error =" + e);
        }
    }

    private void showDetails(SentMessage message)
    {
        detailsForm = new Form("Details");
        // Only the recipient and date are shown here; the body is opened through MainMenu instead.
        detailsForm.append("To : " + message.getRecipient() + "\nDate : " +
                          message.getDate());
        detailsForm.addCommand(detailsBackCommand);
        detailsForm.setCommandListener(this);
        mainMenu.showScreen(detailsForm);        
    }
    
    public int getNextRecordId()
    {
        // Based on the store's next record id, unlike getSentCount, which uses the current
        // record count.
        return messageStore.getNextRecordId();
    }

    public int getSentCount()
    {
        return messageStore.getRecordCount();
    }    
    
    public void deleteAllMessages() {
        // The store is already created in createCommands, so this only guards a null store.
        if (messageStore == null)
            messageStore = new MessageStore("outbox");
        
        // Runs when Delete All is confirmed on Sent Items: messages are read again, and a non-empty
        // result then deletes the whole outbox store.
        messages = messageStore.getOutBoxRecords();

        if (messages.size() > 0)
            messageStore.deleteStore();
    }
   
    private void clearList()
    {        
        int messageCount = this.size();
        // Deletes from the last index down so the remaining indices stay valid, e.g. size 3
        // deletes rows 2, 1, then 0.
        while (messageCount-- > 0) {
            this.delete(messageCount);
        }
    }
    
    public void refreshList()
    {
        clearList();
        this.setTitle("Sent Items (" + getSentCount() + ")");
        try {
            // Every message command is removed first and added back below only when messages
            // exist; the catch swallows any failure while removing.
            removeCommand(editCommand);
            removeCommand(viewCommand);
            removeCommand(forwardCommand);
            removeCommand(resendCommand);
            removeCommand(deleteCommand);
            removeCommand(detailsCommand);
        } catch (Exception e) {
        }
        
        if (messageStore != null)
            messages = messageStore.getOutBoxRecords();

        // The list shows the newest message first
        if (messages != null) {
            if (messages.size() > 0) {
                for (int i = messages.size() - 1; i > -1; i--) {
                    append(((SentMessage)messages.elementAt(i)).getRecipient(),sentImage );                    
                }
            }
            else
                append("No Messages", null);
        }
        // With an empty store only Back is attached, so the "No Messages" row offers no message
        // actions.
        if (messages.size() > 0) {
            this.addCommand(editCommand);
            this.addCommand(viewCommand);
            this.addCommand(forwardCommand);
            this.addCommand(resendCommand);
            this.addCommand(deleteCommand);
            this.addCommand(detailsCommand);
        }
        mainMenu.showScreen(this);
    }

    public void addMessage(int messageId, String date, String recipient, String body)
    {
        // Only writes to the store; the visible list changes on the next refreshList.
        messageStore.addOutBoxRecord(messageId, date, recipient, body);
    }
    
    private void returnToMenu()
    {
        // Menu entry 0 of the main menu is the screen Back returns to.
        mainMenu.onMenuSelect(0);
    }
    
    private void openSelected(int action) {
        SentMessage m = null;
        int index = 0;
        // Map the list position back to the store order (list is reversed)
        if (messages.size() > 1) {
            // Reverses the row position: with 5 messages, row 0 gives (0 - 4) * -1 = 4 and row 4
            // gives 0.
            index =  ((( getSelectedIndex()) - (messages.size() - 1)) * -1);
        }
        else
            index = getSelectedIndex();

        m = (SentMessage) messages.elementAt(index);
        if (m != null)
            mainMenu.openMessage(m.getBody(), m.getRecipient(), action,
                    "OUT");
    }
    
    public void commandAction(Command command, Displayable screen) {
        // Uses the same row-to-store mapping as openSelected, so index points into the messages
        // vector.
        int index = 0;
        if (messages.size() > 1) {
            index =  ((( getSelectedIndex()) - (messages.size() - 1)) * -1);
        }
        else
            index = getSelectedIndex();
        if (command == backCommand) {
            returnToMenu();
        } else if (command == detailsBackCommand) {
            refreshList();
        } else if (command == detailsCommand) {
            SentMessage m = (SentMessage) messages.elementAt(index);
            if (m != null)
                showDetails(m);
        } else if (command == forwardCommand | command == editCommand) {
            // Forward and Edit both open with action 1, Resend uses 2, and View uses 0.
            openSelected(1);
        } else if (command == resendCommand) {
            openSelected(2);
        } else if (command == viewCommand) {
            openSelected(0);
        } else if (command == deleteCommand) {
            // Only shows the confirmation; the record is removed on OK, using the index worked out
            // again from the selection at that moment.
            SentMessage m = (SentMessage) messages.elementAt(index);
            if(m != null)
                mainMenu.showScreen(deleteConfirm);
        } else if (command == cancelCommand) {
            refreshList();
        } else if (command == okCommand) {
            SentMessage m = (SentMessage) messages.elementAt(index);
            // Deletes by the message id stored in the record, not by list position.
            messageStore.deleteRecord(m.getMessageId());
            refreshList();
        } else {
            // Any other command, such as the list's select command when a row is chosen, opens the
            // message with action 0 as View does, and only when there are messages.
            if(screen == this && messages.size() > 0) {
                openSelected(0);
            }
        }        
    }
        
        
}
