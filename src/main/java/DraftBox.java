/*
 * Shows the drafts held in a MessageStore named "draft", one title per row, and lets the user
 * view, edit, inspect or delete one. refreshList reads the drafts vector from the store, fills the
 * list in reverse order and adds the per-item commands. commandAction maps the selected row back
 * to a vector index and hands the draft to MainMenu.openMessage or to the store. The delete
 * confirmation and the details form share this one listener, so each command is told apart by
 * identity.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class DraftBox extends List implements CommandListener{
    
    private MainMenu mainMenu;    

    /**
     * View, Edit, Details and Delete sit on the list only while it holds drafts; OK and Cancel
     * belong to the confirmation alert.
     */
    private Command backCommand,viewCommand,editCommand,deleteCommand,okCommand,cancelCommand,detailsCommand;
    
    /**
     * Kept apart from backCommand so that Back on the details form rebuilds the list instead of
     * leaving for the menu.
     */
    private Command detailsBackCommand;

    private MessageStore draftStore;

    /**
     * Filled by refreshList or deleteAllMessages. commandAction dereferences it, so one of them
     * must run before any command arrives.
     */
    private Vector drafts = null;

    private Alert deleteConfirm;

    private Form detailsForm;

    public DraftBox(MainMenu parent) {
        super("Draft", List.IMPLICIT);
        mainMenu = parent;
        createCommands();
    }

    private void createCommands() {
        backCommand = new Command("Back",Command.BACK,1);
        viewCommand = new Command("View",Command.SCREEN,1);
        editCommand = new Command("Edit",Command.SCREEN,2);
        detailsCommand = new Command("Details",Command.SCREEN,3);
        deleteCommand = new Command("Delete",Command.SCREEN,4);
        okCommand = new Command("OK",Command.BACK,1);
        cancelCommand = new Command("Cancel",Command.BACK,2);
        detailsBackCommand = new Command("Back",Command.BACK,1);
        // With a FOREVER timeout the confirmation stays up until OK or Cancel is pressed, and both
        // come back to this listener.
        deleteConfirm = new Alert("Confirm Operation","Do you want to delete this record?",null,AlertType.CONFIRMATION);
        deleteConfirm.setTimeout(Alert.FOREVER);
        deleteConfirm.addCommand(okCommand);
        deleteConfirm.addCommand(cancelCommand);
        deleteConfirm.setCommandListener(this);
        addCommand(backCommand);
        setCommandListener(this);
        
        // Opens the store under the name "draft"; deleteAllMessages repeats the same null guard
        // before using it.
        if(draftStore == null){
            draftStore = new MessageStore("draft");
        }

    }

    /**
     * A new form is built on every call, showing the draft's title and save date; its Back
     * rebuilds the list.
     */
    private void showDetails(SmsMessage msg){
        detailsForm = new Form("Details");
        detailsForm.append("Name : "+msg.getTitle()+"\nDate : "+msg.getDate());
        detailsForm.addCommand(detailsBackCommand);
        detailsForm.setCommandListener(this);
        mainMenu.showScreen(detailsForm);
    }

    /**
     * Passes on the store's next id; MainMenu turns a result of -1 into 1 before saving.
     */
    public int getNextRecordId() {
       return  draftStore.getNextRecordId();
    }
    
    public int getDraftCount() {
        return draftStore.getRecordCount();
    }
    
    /**
     * Runs when Delete All is confirmed on Drafts. The drafts are read again, and the whole draft
     * store is deleted only when it holds entries.
     */
    public void deleteAllMessages() {  	
            if(draftStore == null){
                draftStore = new MessageStore("draft");
            }
            drafts = draftStore.getDraftRecords();
            if(drafts.size() > 0){
                draftStore.deleteStore();
            }                    
    }

    /**
     * Deletes from the last index downward, so each index stays in range while the list shrinks.
     */
    private void clearList() {
        int n =  this.size();
        while(n-- > 0) {
            this.delete(n);
        }
    }    

    public void refreshList() {
        clearList();
        // The count comes from the store, e.g. three saved drafts give the title "Draft (3)".
        this.setTitle("Draft ("+getDraftCount()+")");
        // Per-item commands are removed first so that an emptied list loses them; any exception
        // from removal is ignored.
        try {
            this.removeCommand(editCommand);
            this.removeCommand(viewCommand);
            this.removeCommand(deleteCommand);
            this.removeCommand(detailsCommand);
        } catch(Exception e){

        }
        if(draftStore != null){
            drafts = draftStore.getDraftRecords();
        }
        if(drafts != null) {
            if (drafts.size() > 0) {
                // Rows are appended from the last vector element to the first, so row 0 shows the
                // last draft; commandAction undoes this.
                for (int i = (drafts.size() - 1); i > -1; i--) {
                    SmsMessage r = (SmsMessage)drafts.elementAt(i);
                    this.append(r.getTitle(),null);
                }
            }else {
                this.append("No Messages",null);
            }
        }
        
        if(drafts.size() > 0){
            this.addCommand(editCommand);
            this.addCommand(viewCommand);
            this.addCommand(deleteCommand);
            this.addCommand(detailsCommand);
        }    	
        
        mainMenu.showScreen(this);
        
    }

    public void saveDraft(int id, String date, String title, String message) {
        draftStore.addDraftRecord(id, date, title, message);
    }

   
    private void returnToMenu(){
        mainMenu.onMenuSelect(0);
    }
    
    
    public void commandAction(Command c, Displayable s) {
        int selected = 0;
        // Reverse the index of selected item            
         if(drafts.size() > 1) {
            // Maps the row back to the vector index size-1-row: with three drafts, row 0 gives 2
            // and row 2 gives 0. A single draft needs no mapping.
            selected = (this.getSelectedIndex() - (drafts.size()-1))*-1;
        } else {
            selected = this.getSelectedIndex();
        }
        if(c == backCommand){
            returnToMenu();
        } else if (c == detailsBackCommand) {
            refreshList();
        } else if (c == detailsCommand){
            SmsMessage msg = (SmsMessage)drafts.elementAt(selected);
            if(msg != null) {
                showDetails(msg);
            }
        } else if (c == editCommand) { 
            SmsMessage msg = (SmsMessage)drafts.elementAt(selected);
            // Edit passes mode 1 and View mode 0; the recipient is empty and the folder "DRAFT"
            // picks the draft command set in the editor.
            mainMenu.openMessage(msg.getText(), "",1,"DRAFT");
        } else if (c == viewCommand) {
            SmsMessage msg = (SmsMessage)drafts.elementAt(selected);
            mainMenu.openMessage(msg.getText(), "",0,"DRAFT");
        }  else if (c == deleteCommand) {
            // Confirmation is asked only while the store holds records; OK then deletes the draft
            // under the row still selected.
            if(draftStore.getRecordCount() > 0) {
                mainMenu.showScreen(deleteConfirm);
            }
        } else if(c == cancelCommand) {
            refreshList();
        } else if (c == okCommand) {
            SmsMessage msg = (SmsMessage)drafts.elementAt(selected);
            draftStore.deleteRecord(msg.getId());
            refreshList();
        } else if (s == this) {
            if(drafts.size() > 0){
                SmsMessage msg = (SmsMessage)drafts.elementAt(selected);
                mainMenu.openMessage(msg.getText(), "",0,"DRAFT");
            }
        }
     }
}
