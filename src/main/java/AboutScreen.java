import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This screen displays an image
public class AboutScreen extends Canvas implements CommandListener {
    // Create the screen, show it and add a back button
    public AboutScreen(Display display, Displayable next) {
        // Keep track of the display and the screen to return to
        this.display = display;
        // The constructor makes this screen current at once, so building it is enough to show it.
        this.previousScreen = next;
        
        // Show this screen
        display.setCurrent(this);
        
        // Create the back command
        backCommand = new Command("Back", Command.BACK, 1);
        
        // Attach the command to this screen and listen for it
        addCommand(backCommand);
        setCommandListener(this);
        
    }
    
    // Return to the previous screen if the user hits the back button
    public void commandAction(Command command, Displayable screen) {
        // Back is the only command, so any command returns.
        returnToPrevious();
    }
    
    // If the user presses a key return to the previous screen
    public void keyPressed(int keyCode) {
        // Any key at all leaves the screen.
        returnToPrevious();
    }
    
    // Render this screen
    public void paint(Graphics g) {
        // Make the background white
        g.setColor(255, 255, 255);
        // The white fill clears whatever was drawn before.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        Image hero = null;
        
        try {
            // The image is reloaded on every repaint.
            hero = Image.createImage("/AboutUS.png");
        } catch (Exception e) {
        }
        
        // Centring: on a 240-wide screen, a 100-wide image is drawn at x = 120 - 50 = 70. An image
        // that can't be loaded leaves the screen white.
        if (hero != null) {
            g.drawImage(hero, this.getWidth() / 2 - hero.getWidth() / 2,
                    this.getHeight() / 2 - hero.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        
    }
    
    // Go back to the previous screen
    private void returnToPrevious() {
        display.setCurrent(previousScreen);
    }
    
    // The back command created in the constructor
    private Command backCommand;
    // The previous screen
    private Displayable previousScreen;
    // The display to use
    private Display display;
}
