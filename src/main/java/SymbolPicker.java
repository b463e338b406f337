/*
 * Lets the user pick one entry from a symbol grid drawn as a single image and hands it to the
 * compose editor. The constructor makes the canvas current, registers Use and Exit, and fills the
 * symbols table. keyPressed moves a 1-based row and column cursor that indexes symbols directly,
 * and repaint redraws the highlight. Use, or the -5 key, inserts the entry for the current cell,
 * or a line break for cell (5,6), and then switches back to the editor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws Symbol.png with a 16-pixel highlight over the selected cell. It inserts the
 * chosen symbol into the editor, then returns to it.
 */
public class SymbolPicker
        extends Canvas
        implements CommandListener {

    private Display display;
    private ComposeTarget editor;
    /**
     * The key handling keeps row within 1..6 and column within 1..7, so index 0 of each array
     * dimension is never read.
     */
    private int row = 1;
    private int column = 1;
    /**
     * Top-left corner of the grid's one-pixel frame, recomputed on every paint and used only to
     * place the highlight.
     */
    private int originX;
    private int originY = 0;
    private Command useCommand;
    private Command exitCommand;
    /**
     * Seven rows by eight columns, where only [0][0] and rows 1..6, columns 1..7 are filled.
     */
    private String[][] symbols;

    /**
     * Commands are matched by label text, so both labels must stay exactly "Use" and "Exit". Both
     * return to the editor, and only Use inserts.
     */
    public void commandAction(Command comm, Displayable disp) {
        String label = comm.getLabel();
        if (label.equals("Use")) {
            // Cell (5,6) inserts a line break, so its "x" entry is never inserted.
            boolean isSpecial = ((row == 5) & (column == 6));
            if (isSpecial) {
                this.editor.addLineBreak();
            } else {
                this.editor.insertSymbol("sym", 100, this.symbols[row][column]);
            }
            display.setCurrent(this.editor);
        } else if (label.equals("Exit")) {
            display.setCurrent(this.editor);
        }
    }

    /**
     * The canvas becomes current before loadSymbols runs. paint never reads symbols, so an early
     * paint does not depend on the table.
     */
    public SymbolPicker(Display disp, ComposeTarget editor) {
        this.display = disp;
        this.editor = editor;
        display.setCurrent(this);

        useCommand = new Command("Use", Command.OK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);
        this.addCommand(useCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);

        loadSymbols();
    }

    private void loadSymbols() {
        // Eight columns so that column 7 is a valid index, while column 0 stays null in rows 1..6.
        symbols = new String[7][8];
        symbols[0][0] = "";
        symbols[1][1] = "\u00e4llah";
        symbols[1][2] = ".";
        symbols[1][3] = "CM";
        symbols[1][4] = "-";
        symbols[1][5] = "?";
        symbols[1][6] = "!";
        symbols[1][7] = "BD";
        symbols[2][1] = "'";
        symbols[2][2] = "@";
        symbols[2][3] = ":";
        symbols[2][4] = ";";
        symbols[2][5] = "/";
        symbols[2][6] = "+";
        symbols[2][7] = ".?";
        symbols[3][1] = "#";
        symbols[3][2] = "$";
        symbols[3][3] = "%";
        symbols[3][4] = "&";
        symbols[3][5] = "*";
        symbols[3][6] = "(";
        symbols[3][7] = ")";
        symbols[4][1] = "_";
        symbols[4][2] = "DQ";
        symbols[4][3] = "PI";
        symbols[4][4] = "[";
        symbols[4][5] = "]";
        symbols[4][6] = "{";
        symbols[4][7] = "}";
        symbols[5][1] = "=";
        symbols[5][2] = "<";
        symbols[5][3] = ">";
        symbols[5][4] = "BS";
        symbols[5][5] = "PN";
        symbols[5][6] = "x";
        symbols[5][7] = "()";
        symbols[6][1] = ":)";
        symbols[6][2] = ";)";
        symbols[6][3] = ":@";
        symbols[6][4] = ":L";
        symbols[6][5] = ";L";
        symbols[6][6] = "-:";
        symbols[6][7] = ":-";
    }

    public void keyPressed(int keyCode) {
        // arrow keys move the selection, wrapping around the 6x7 grid
        switch (keyCode) {
            // -1 moves up a row: row 1 becomes 7, then is decremented, wrapping to 6.
            case -1:
                if (row < 2) {
                    row = 7;
                }
                row--;
                break;
            // -2 moves down a row: row 6 becomes 0, then is incremented, wrapping to 1.
            case -2:
                if (row > 5) {
                    row = 0;
                }
                row++;
                break;
            // -3 moves left. Leaving column 1 lands on column 7 of the previous row, and row 1
            // column 1 wraps to row 6 column 7.
            case -3:
                if (column < 2) {
                    column = 8;
                    row--;
                    if (row < 1) {
                        row = 6;
                    }
                }
                column--;
                break;
            // -4 moves right. Leaving column 7 lands on column 1 of the next row, and row 6 column
            // 7 wraps to row 1 column 1.
            case -4:
                if (column > 6) {
                    column = 0;
                    row++;
                    if (row > 6) {
                        row = 1;
                    }
                }
                column++;
                break;
        }
        // The -5 key does what Use does. Every other key, including codes that matched no case,
        // only repaints.
        if (keyCode == -5) {
            boolean isSpecial = ((row == 5) & (column == 6));
            if (isSpecial) {
                this.editor.addLineBreak();
            } else {
                this.editor.insertSymbol("sym", 100, this.symbols[row][column]);
            }
            display.setCurrent(this.editor);
        } else {
            this.repaint();
        }
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        Image symbol = null;
        try {
            // The image is loaded again on each paint, and its size places both the frame and the
            // highlight.
            symbol = Image.createImage("/Symbol.png");
        } catch (Exception e) {
        }
        // This centres the image. On a 240x320 canvas with a 112x96 image, it starts at (64,112).
        g.drawImage(symbol,
                this.getWidth() / 2 - symbol.getWidth() / 2,
                this.getHeight() / 2 - symbol.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 215, 0);
        g.drawRect(this.getWidth() / 2 - symbol.getWidth() / 2 - 1,
                this.getHeight() / 2 - symbol.getHeight() / 2 - 1,
                symbol.getWidth() + 1, symbol.getHeight() + 1);
        // The origin sits one pixel up and left of the image, the same corner as the frame, which
        // is (63,111) in that example.
        this.originX = this.getWidth() / 2 - symbol.getWidth() / 2 - 1;
        this.originY = this.getHeight() / 2 - symbol.getHeight() / 2 - 1;
        g.setColor(0, 200, 0);
        // Cells are 16 pixels apart from the origin. In that example, row 2 column 3 is
        // highlighted at (63+32, 111+16) = (95,127).
        g.drawRect(this.originX + (column - 1) * 16, this.originY + 16 * (row - 1), 16, 16);
    }
}
