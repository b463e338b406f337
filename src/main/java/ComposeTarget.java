/*
 * Implements a right-to-left text editor on an MIDP Canvas: multi-tap keypad presses pick tokens
 * from sprite sheets, and each chosen glyph is drawn into an off-screen buffer. A press goes
 * through keyPressed, and through mapKeyCode in easy mode, into handleThaanaKey or
 * handleEnglishKey. The handler picks a token by cycleIndex and hands it to commitGlyph, which
 * finds the glyph's columns in activeMap, crops it from keyImage and records it in the parallel
 * item arrays. getText turns the item tokens into a string, and loadText parses such a string back
 * into tokens that loadItems redraws. Two timers share state with the handlers: one blinks the
 * cursor, and the other zeroes cycleIndex a second after a press so the next press starts a new
 * item.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;

public class ComposeTarget extends Canvas implements CommandListener
{
	/**
	 * Supplies the display, phoneNumber and the setup and help screens that commandAction uses;
	 * the symbol picker and the warning sound in commitGlyph also go through owner.display.
	 */
	public Thaana owner;

	/**
	 * Built on the first symbol-key press and kept afterwards, so later presses show the same
	 * picker instance.
	 */
	private SymbolPicker chartScreen;

	/**
	 * Off-screen image 300 px tall that holds every text row; paint draws it at y = scrollOffset,
	 * and clearAll replaces it with a new image instead of erasing it.
	 */
	private Image buffer;
	/**
	 * 24-px header image that paint draws over the top of the screen outside compactLayout; the
	 * key sheet and its highlight go on the left, the character count in the rightmost 28 px, and
	 * the mode icon near the right edge.
	 */
	private Image titleBar;
	/**
	 * Holds either the glyph last cropped by commitGlyph or addItem, or the icon last read by
	 * loadIcon, so each use loads it again before drawing.
	 */
	private Image indicatorImage;
	private Image charImage;
	/**
	 * Sprite sheet last loaded by loadGlyph; commitGlyph and addItem crop glyphs from it and
	 * drawSelection shows it whole in the header. It is null when the resource could not be read.
	 */
	private Image keyImage;

	/**
	 * Commands live in fields because commandAction matches several by identity and resetCommands
	 * and configureCommands add and remove them; replyCommand, forwardCommand, modeCommand and
	 * easyModeCommand are rebuilt with new labels at run time.
	 */
	private Command editCommand;
	private Command replyCommand;
	private Command deleteAllCommand;
	private Command backCommand;

	private Command sendCommand;
	private Command transliterateCommand;

	private Command helpCommand;
	private Command clearCommand;
	private Command forwardCommand;
	private Command exitCommand;
	private Command saveCommand;
	private Command modeCommand;
	private Command easyModeCommand;

	/**
	 * Shows the transliteration when Transliterate is chosen and the raw text passed to loadText;
	 * resetCommands blanks it.
	 */
	public Ticker ticker;

	/**
	 * Drawing contexts for buffer and titleBar; createImages replaces them together with the
	 * images, so a reference to them is valid only until the next clearAll.
	 */
	private Graphics bufferGraphics;
	private Graphics headerGraphics;

	/**
	 * blinkTimer drives the cursor blink; idleTimer ends a key's cycle after a second without
	 * presses. Each is null while stopped.
	 */
	private Timer blinkTimer;
	private Timer idleTimer;

	private TimerTask blinkTask;
	private TimerTask idleTask;

	private MainMenu mainMenu;

	/**
	 * Buffer shared by containsToken and findMapIndex; each call empties it through resetBuffer
	 * before building its search string.
	 */
	private StringBuffer scratch;

	/**
	 * Glyph maps of pipe-separated entries "key,first,last"; locateMapEntry reads first as the
	 * glyph's left column in the loaded sheet and last as its inclusive right column.
	 */
	public String thaanaMap;
	public String englishMap;
	/**
	 * Map that locateMapEntry searches; it follows englishMode, except while loadItems runs.
	 */
	public String activeMap;
	/**
	 * Sheet name that encodeSyllable gave for the item addItem is placing; an "E" ending selects
	 * an extra 2 px gap.
	 */
	private String encodedKey;

	/**
	 * Number that configureCommands stores for the viewed message; "Reply" and "Resend" copy it to
	 * owner.phoneNumber. Starting empty lets clearMessagePhone test its length directly.
	 */
	private String messagePhone = "";
	/**
	 * Token that the # and * handlers inspect: a value ending in Ä or Å lets them mark it, while
	 * any other value, such as "0" after a space or "LB" after a line break, makes those keys do
	 * nothing.
	 */
	private String lastKey;
	/**
	 * Token chosen by the latest key press; commitGlyph looks it up in activeMap and stores it in
	 * itemText.
	 */
	private String currentKey;

	/**
	 * Parallel arrays of 150 slots, one per item: the x of the item's right edge, the y of its row
	 * top and its key token. A null in itemText ends the text for getText, so deleting an item
	 * nulls its slot.
	 */
	private int[] itemX;
	private int[] itemY;
	private String[] itemText;

	/**
	 * itemIndex is the last filled slot, -1 when empty; every path that adds, removes or resets
	 * items changes both, so itemCount always equals itemIndex + 1.
	 */
	private int itemCount = 0;
	private int itemIndex = -1;

	// Width of the glyph being placed
	private int charWidth = 0;
	// Length of the transliterated text
	private int textLength = 0;
	/**
	 * Vertical offset at which the buffer is drawn, moved in 24-px rows and never positive; -24
	 * lifts the first text row, which starts at y 25, to the top of the screen.
	 */
	private int scrollOffset = 0;
	/**
	 * Left column and width of the glyph found by the latest locateMapEntry; a width of 0 means
	 * the key has no entry and no glyph is cropped.
	 */
	private int glyphX = 0;
	private int glyphWidth = 9;

	/**
	 * Insertion point in buffer coordinates. Text runs right to left, so cursorX starts near the
	 * right edge and drops by each glyph's width, and each new row is 24 px below the last.
	 */
	private int cursorX;
	private int cursorY;
	private int cursorHeight;

	public int glyphGap = 6;
	/**
	 * Position of the latest findMapIndex match in activeMap, -1 when there is none.
	 */
	public int matchIndex;
	private int glyphRow = 0;
	/**
	 * Code of the previous handled press, which the handlers compare to tell a repeat (next
	 * option) from a new key. 0 forces a fresh cycle; insertSymbol sets 100, which no keypad code
	 * matches.
	 */
	private int lastKeyCode = 0;
	/**
	 * 1-based option of the key being cycled. 0, set by the idle timer or by easy-mode navigation,
	 * makes the next repeat press open a new item at option 1.
	 */
	private int cycleIndex = 1;
	/**
	 * Key selected in easy mode, 1 to 10 once 2 or 8 has been pressed; keys 6 and 4 turn it into
	 * that key's code.
	 */
	private int numberValue = 0;

	/**
	 * Selects handleEnglishKey and the English map, and adds a 2 px gap after each glyph
	 * commitGlyph draws.
	 */
	private boolean englishMode = false;
	/**
	 * Phase of the cursor blink, flipped by the blink task on each run.
	 */
	private boolean blinkOn;
	private boolean forceRedraw = false;
	/**
	 * Cleared by the handlers' default branches and by commitGlyph when a glyph is missing;
	 * handleThaanaKey records lastKeyCode only while it is true.
	 */
	private boolean keyHandled = false;

	/**
	 * Tells commitGlyph whether to open a new slot or to replace the glyph in the current slot
	 * while a key is being cycled.
	 */
	private boolean newItem = true;
	/**
	 * When true, paint draws no title bar and keyPressed ignores every key; the Edit, Forward and
	 * Reply commands set it back to false.
	 */
	public boolean compactLayout = false;
	private boolean easyMode = false;

	public ComposeTarget(Thaana owner,MainMenu mainMenu)
	{
		this.owner = owner;
		this.mainMenu = mainMenu;

		// Runs first because createImages sizes both images from getWidth and createCommands
		// attaches the initial command set.
		initLayout();

		thaanaMap = "|BD,313,319|.?,322,329|_,332,340|=,344,351|<,381,388|>,392,399|BS,404,409|PN,414,421|[,354,358|],361,364|{,366,371|},374,379|ällah,120,136|.,138,140|CM,142,145|-,148,153|?,155,161|!,164,166|',169,172|@,175,186|:,191,193|;,197,201|/,203,209|+,213,221|#,225,235|$,238,245|%,248,261|&,263,273|*,276,282|(,298,303|),306,309|DQ,285,290|Pìì,293,296|:),0,13|;),14,28|:@,29,43|:L,44,57|;L,58,72|(),73,87|-:,90,103|:-,104,117|Å,25,34|bÄ,11,21|chÄ,0,10|dÄ,26,32|dhÄ,13,24|fÄ,0,10|gÄ,24,33|GnÄ,13,23|hÄ,0,10|jÄ,44,54|kÄ,35,43|lÄ,23,33|khÄ,12,22|lhÄ,0,12|mÄ,16,24|nÄ,0,14|pÄ,33,43|rÄ,19,31|sÄ,1,18|thÄ,22,31|tÄ,9,19|vÄ,0,8|shÄ,41,54|yÄ,28,39|ShÄ,11,27|zÄ,0,8|aH,0,9|o,12,21|e,25,34|u,37,47|i,49,58|a,62,71|O,0,10|E,12,22|U,25,34|I,37,47|A,50,59|b,1,11|bò,15,26|bè,31,41|bù,48,57|bì,62,72|bà,78,88|bòò,0,11|bèè,15,26|bùù,31,41|bìì,46,57|bàà,62,72|ch,0,11|chò,12,24|chè,25,36|chù,39,49|chì,51,61|chà,64,74|chòò,0,12|chèè,12,24|chùù,25,37|chìì,38,49|chàà,51,62|d,0,8|dò,9,17|dè,21,27|dù,31,39|dì,42,48|dà,51,58|dòò,0,8|dèè,10,19|dùù,20,29|dìì,31,39|dàà,41,49|dh,0,12|dhò,13,25|dhè,27,39|dhù,40,52|dhì,54,66|dhà,68,80|dhòò,0,12|dhèè,13,25|dhùù,27,39|dhìì,40,52|dhàà,54,66|f,0,9|fò,10,21|fè,23,33|fù,35,45|fì,46,57|fà,59,69|fòò,0,10|fèè,11,22|fùù,22,33|fìì,35,45|fàà,47,57|g,0,9|gò,12,22|gè,26,34|gù,38,47|gì,51,60|gà,64,73|gòò,1,9|gèè,13,22|gùù,26,34|gìì,37,47|gàà,52,61|Gn,1,12|Gnò,15,26|Gnè,30,40|Gnù,44,54|Gnì,59,69|Gnà,73,82|Gnòò,1,11|Gnèè,15,26|Gnùù,29,40|Gnìì,44,54|Gnàà,58,68|h,1,11|hò,13,23|hè,26,35|hù,38,47|hì,50,58|hà,61,71|hòò,0,10|hèè,12,21|hùù,25,34|hìì,35,46|hàà,49,58|j,0,10|jò,13,23|jè,26,36|jù,39,49|jì,54,63|jà,67,76|jòò,0,10|jèè,13,23|jùù,26,36|jìì,40,50|jàà,53,63|k,1,9|kò,12,22|kè,26,34|kù,39,47|kì,51,60|kà,65,73|kòò,0,9|kèè,12,22|kùù,25,35|kìì,37,47|kàà,52,60|l,0,12|lò,12,24|lè,25,37|lù,37,49|lì,51,62|là,64,75|lòò,0,12|lèè,13,24|lùù,26,37|lìì,38,49|làà,50,61|kh,1,11|khò,14,23|khè,25,35|khù,37,46|khì,49,59|khà,62,71|khòò,0,9|khèè,12,21|khùù,24,33|khìì,35,45|khàà,48,57||lh,0,12|lhò,15,27|lhè,29,41|lhù,45,56|lhì,59,71|lhà,75,86|lhòò,0,12|lhèè,14,26|lhùù,29,41|lhìì,44,56|lhàà,59,70|m,0,11|mò,12,23|mè,24,33|mù,36,45|mì,48,57|mà,60,69|mòò,1,11|mèè,12,21|mùù,23,33|mìì,35,46|màà,47,56||n,0,15|nò,17,31|nè,34,49|nù,51,65|nì,69,83|nà,85,99|nòò,0,14|nèè,17,31|nùù,34,47|nìì,51,64|nàà,67,82|p,0,9|pò,10,21|pè,23,33|pù,35,45|pì,47,57|pà,59,69|pòò,0,10|pèè,11,22|pùù,22,33|pìì,35,46|pàà,47,57|r,0,13|rò,16,30|rè,32,44|rù,46,59|rì,62,75|rà,77,90|ròò,1,14|rèè,16,30|rùù,32,44|rìì,47,60|ràà,63,75|s,0,16|sò,20,36|sè,41,57|sù,61,78|sì,82,99|sà,103,120|sòò,0,16|sèè,21,37|sùù,42,58|sìì,62,78|sàà,83,99|th,0,10|thò,13,23|thè,25,35|thù,38,48|thì,50,60|thà,64,73|thòò,0,10|thèè,12,22|thùù,24,35|thìì,36,47|thàà,51,60|t,0,10|tò,14,26|tè,30,40|tù,46,56|tì,61,71|tà,77,87|tòò,0,11|tèè,15,27|tùù,31,42|tìì,46,58|tàà,62,72|v,1,9|vò,11,19|vè,22,30|vù,31,40|vì,43,51|và,54,62|vòò,0,8|vèè,10,19|vùù,20,29|vìì,31,40|vàà,42,50|sh,0,15|shò,16,31|shè,34,47|shù,50,63|shì,66,79|shà,81,95|shòò,0,14|shèè,17,30|shùù,33,46|shìì,48,62|shàà,64,78|y,0,12|yò,15,27|yè,31,42|yù,46,57|yì,61,72|yà,76,87|yòò,0,12|yèè,15,28|yùù,30,42|yìì,45,57|yàà,61,72|Sh,0,16|Shò,21,37|Shè,42,57|Shù,62,78|Shì,83,99|Shà,104,120|Shòò,0,16|Shèè,21,37|Shùù,41,57|Shìì,62,78|Shàà,83,99|z,0,9|zò,12,21|zè,26,34|zù,38,46|zì,50,58|zà,63,71|zòò,0,9|zèè,12,22|zùù,24,34|zìì,37,46|zàà,50,59|";
		englishMap = "|BD,313,319|.?,322,329|_,332,340|=,344,351|<,381,388|>,392,399|BS,404,409|PN,414,421|[,354,358|],361,364|{,366,371|},374,379|ällah,120,136|.,138,140|CM,142,145|-,148,153|?,155,161|!,164,166|',169,172|@,175,186|:,191,193|;,197,201|/,203,209|+,213,221|#,225,235|$,238,245|%,248,261|&,263,273|*,276,282|(,298,303|),306,309|DQ,285,290|PI,293,296|:),0,13|;),14,28|:@,29,43|:L,44,57|;L,58,72|(),73,87|-:,90,103|:-,104,117|0,1,5|1,1,6|.a,1,5|.b,8,12|.c,16,20|2,22,26|.A,29,35|.B,38,43|.C,46,50|.d,1,5|.e,8,12|.f,15,18|3,21,25|.D,29,34|.E,38,42|.F,46,50|.g,1,5|.h,9,13|.i,16,17|4,19,24|.G,28,33|.H,37,42|.I,45,47|.j,1,3|.k,6,11|.l,14,15|5,17,21|.J,24,27|.K,31,36|.L,39,43|.m,1,9|.n,13,17|.o,20,24|6,28,32|.M,36,42|.N,46,51|.O,54,60|.p,1,5|.q,9,13|.r,16,19|.s,21,24|7,28,32|.P,35,39|.Q,43,49|.R,53,58|.S,61,65|.t,0,3|.u,5,9|.v,12,17|8,20,24|.T,27,33|.U,35,40|.V,43,49|.w,0,8|.x,10,15|.y,17,22|.z,24,28|9,31,35|.W,37,47|.X,49,55|.Y,57,63|.Z,66,70|";

		// Typing starts in Thaana mode, matching englishMode false and the "English Mode" label
		// that createCommands gives modeCommand.
		activeMap = thaanaMap;

		ticker = new Ticker("");
		this.setTicker(ticker);

		// Empty, so # and * do nothing until a consonant has been typed.
		lastKey = "";
	}

	/**
	 * Maps a key token to the name of the sheet holding its glyph, for addItem. A bare consonant
	 * such as "k" gives "k1"; "kÄ" loses its mark and gives its keypad digit "5"; symbols give
	 * "sym"; digits and dot letters give their digit plus "E"; a consonant with a vowel mark gives
	 * the consonant plus 1 for a single mark or 2 for a double, so "kàà" gives "k2".
	 */
	private String encodeSyllable(String key)
		{
			// Stays empty for keys longer than one character that match no rule below, such as
			// "SP".
			String compoundKey = "";

			String baseKeys     = "|BD|.?|_|=|<|>|BS|PN|[|]|{|}|ällah|.|-|'|!|?|!|CM|@|:|;|/|+|#|&|%|$|*|DQ|(|)|PI|:)|;)|:@|:L|;L|()|-:|:-|";

			String bkeys = "|Å|b|ch|";
			String dkeys = "|d|dh|f|";
			String gkeys = "|g|Gn|h|";
			String jkeys = "|j|k|l|kh|lh|";
			String mkeys = "|m|n|";
			String pkeys = "|p|r|s|";
			String tkeys = "|th|t|v|";
			String skeys = "|sh|y|Sh|z|";
			String zero = "|0|";
			String one = "|1|";
			String two =  "|.a|.b|.c|2|.A|.B|.C|";
			String three =  "|.d|.e|.f|3|.D|.E|.F|";
			String four =  "|.g|.h|.i|4|.G|.H|.I|";
			String five =  "|.j|.k|.l|5|.J|.K|.L|";
			String six =  "|.m|.n|.o|6|.M|.N|.O|";
			String seven =  "|.p|.q|.r|.s|7|.P|.Q|.R|.S|";
			String eight =  "|.t|.u|.v|8|.T|.U|.V|";
			String nine =  "|.w|.x|.y|.z|9|.W|.X|.Y|.Z|";
			String aallah = "|aH|";

			// The consonant test runs before Ä is stripped, so only bare consonants reach the "1"
			// form; marked ones like "kÄ" fall through to the digit groups.
			if (isConsonant(key))
			{
			compoundKey = key + "1";
			}
			else
			{
				if (key.endsWith("Ä"))
			  key = key.substring(0,key.length() - 1);

				// Groups are tried in order and the first one containing the key decides the
				// sheet.
				if (containsToken(baseKeys,key)) // Symbols aallah
					compoundKey = "sym";
						else
							if (containsToken(bkeys,key)) // bX
					compoundKey = "2";
					else
							if (containsToken(dkeys,key)) // dX
					compoundKey = "3";
					else
							if (containsToken(gkeys,key)) // gX
					compoundKey = "4";
					else
							if (containsToken(jkeys,key)) // jX
					compoundKey = "5";
					else
							if (containsToken(mkeys,key)) // mX
					compoundKey = "6";
					else
							if (containsToken(pkeys,key)) // pX
					compoundKey = "7";
					else
							if (containsToken(tkeys,key)) // tX
					compoundKey = "8";
					else
							if (containsToken(skeys,key)) // sh,y,z,Sh comb
					compoundKey = "9";
					else
						if (containsToken(zero,key)) // Zero
					compoundKey = "0E";
				else
						if (containsToken(one,key)) // One
					compoundKey = "1E";
				else
					if (containsToken(two,key)) // Two
					compoundKey = "2E";
				else
					if (containsToken(three,key)) // Three
					compoundKey = "3E";
				else
					if (containsToken(four,key)) // Four
					compoundKey = "4E";
				else
					if (containsToken(five,key)) // Five
					compoundKey = "5E";
				else
					if (containsToken(six,key)) // Six
					compoundKey = "6E";
				else
					if (containsToken(seven,key)) // Seven
					compoundKey = "7E";
				else
					if (containsToken(eight,key)) // Eight
					compoundKey = "8E";
				else
					if (containsToken(nine,key)) // Nine
					compoundKey = "9E";
				else
					if (containsToken(aallah,key)) // Vowels aallah
					compoundKey = "a1";
				else
					if (key.length() > 1) // Vowel Key oò
				{
					// Double marks are tested first because "kàà" also ends with "à"; testing the
					// single mark first would cut one character and give "kà1".
					if (  key.endsWith("àà") | key.endsWith("èè") | key.endsWith("ìì") | key.endsWith("òò") | key.endsWith("ùù") )
						compoundKey = key.substring(0,key.length() - 2) + "2";
					else
						if ( key.endsWith("à") | key.endsWith("è") | key.endsWith("ì") | key.endsWith("ò") | key.endsWith("ù") )
						compoundKey = key.substring(0,key.length() - 1) + "1";
				}
				else // Vowel Key AEIOU
				if (key.endsWith("H") | key.endsWith("a") | key.endsWith("e") | key.endsWith("i") | key.endsWith("o") | key.endsWith("u") )
					compoundKey = "a1";
				else
					if (key.endsWith("A") | key.endsWith("E") | key.endsWith("I") | key.endsWith("O") | key.endsWith("U")  )
					compoundKey = "a2";
					else
					compoundKey = "2";
			}
			return compoundKey;
		}

	/**
	 * Wraps token in pipes before searching, so only a whole entry matches: "d" is found in
	 * "|d|dh|f|", but "h" is not, since only "|h|" would match.
	 */
	private boolean containsToken(String tokenList, String token)
	{
		int tokenIndex = -1;
		resetBuffer();
		scratch.append("|");
		scratch.append(token);
		scratch.append("|");
		tokenIndex =  tokenList.indexOf(scratch.toString());
		if (tokenIndex >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Copies the off-screen buffer to the screen at scrollOffset. Outside compactLayout the title
	 * bar is drawn after the buffer so it covers rows scrolled beneath it, and two-tone borders
	 * outline the header and the text area; compactLayout draws one border around the whole
	 * screen.
	 */
	public void paint(Graphics g)
	{
		if (!compactLayout)
		{
			g.drawImage(buffer,0,scrollOffset, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(titleBar,0,0, Graphics.LEFT | Graphics.TOP);
			g.setColor(51,51,153);
			g.drawRect(1,24,getWidth() - 2,getHeight() - 25);
			g.drawRect(1,1,getWidth() - 2,24);
			g.setColor(102,102,255);
			g.drawRect(0,24,getWidth() - 2,getHeight() - 26);
			g.drawRect(0,0,getWidth() - 2,24);
		}
		else
		{
			g.drawImage(buffer,0,scrollOffset, Graphics.LEFT | Graphics.TOP);
			g.setColor(51,51,153);
			g.drawRect(1,1,getWidth() - 2,getHeight() - 2);
			g.setColor(102,102,255);
			g.drawRect(0,0,getWidth() - 2,getHeight() - 2);
		}
	}

	/**
	 * Routes a raw key code to the handler for the current mode. Codes -1 and -2 only scroll, -3
	 * and -4 replay lastKeyCode (or become 4 and 6 in easy mode), and the rest must pass a filter
	 * before dispatch.
	 */
	public void keyPressed(int keyCode)
	{
		if (!compactLayout)
		{
		switch (keyCode)
		{
			case -1:
			// scrollOffset only moves in 24-px steps at or below 0, so this stops once the top row
			// is in view.
			if (scrollOffset != 0)
			  scrollOffset += 24;
			break;
		case -2:
			// Scrolls down only while the cursor row lies below the visible area.
			if (cursorY + scrollOffset + 24 > getHeight())
				scrollOffset -= 24;
			break;
		// Outside easy mode, this replays the last key one option back.
		case -3:
			if (!easyMode)
			{
				keyCode = lastKeyCode;
				stepCycleBack();
			}
			else
				keyCode = KEY_NUM4;
			break;
		// Replaying lastKeyCode makes the handler see a repeat and step to the next option, as a
		// second press of that key would.
		case -4:
			if (!easyMode)
					keyCode = lastKeyCode;
			else
				keyCode = KEY_NUM6;
					break;
		}
		// Admits -5 (line break), -8 (delete) and positive codes below 100; once the text holds
		// 149 or more characters, only -8 passes. textLength is the getText length stored by the
		// last updateCountDisplay.
		if ( keyCode < 100 && ((keyCode == -5 | keyCode == -8 | keyCode > 0) & ( textLength + 1 < 150 | keyCode == -8)))
		{
			if (easyMode)
			{
				keyCode =  mapKeyCode(keyCode);
			}

			// Checked again because mapKeyCode returns 0 for keys that easy mode ignores, and 0
			// must not reach a handler.
			if (keyCode == -5 | keyCode == -8 | keyCode > 0)
			{
				if (englishMode)
				     handleEnglishKey(keyCode);
				else
					   handleThaanaKey(keyCode);
			}
		}
		// Runs for every key, scroll and ignored keys included, so the count and the Back/Clear
		// command follow each change.
		updateCountDisplay();
		}
	}

		public void setTickerText(String s)
		{
			ticker.setString(s);
		}

		/**
		 * Records an "LB" item at the cursor and moves the cursor to the right edge of the next
		 * row. The cursor line is erased first so none stays behind on the old row, and wrapLine
		 * scrolls when the new row is off screen.
		 */
		public void addLineBreak()
    {
			eraseCursor();
  		itemCount += 1;
  		updateCountDisplay();
  		itemIndex += 1;
  		itemX[itemIndex] = cursorX;
  		itemY[itemIndex] = cursorY;
  		itemText[itemIndex] = "LB";
  		// As after a space, # and * do nothing until a new consonant is typed.
  		lastKey = "LB";
  		cursorY = cursorY + 24;
  		cursorX = getWidth() - 3;
  		wrapLine();
    }

    /**
     * Lowering cycleIndex by 2 before the key handler adds 1 steps the selection back by one: from
     * 3 it goes to 2, and from 1 it goes to 0 and then wraps to the last option. From 2 it would
     * give 0, the idle timer's "start a new character" value, so it goes to 9 instead, past every
     * key's last option, and the handler wraps it to option 1 in place.
     */
    private void stepCycleBack()
    {
    	if (cycleIndex == 2)
    		cycleIndex = 9;
    	else
    		cycleIndex = cycleIndex - 2;
    }

    /**
     * Easy-mode translation: 2 and 8 move numberValue through 1 to 10 and load that key's sheet, 6
     * and 4 emit the selected key's code, and the other digit keys and 58 become 0 so keyPressed
     * drops them. Key 0, # and * pass through unchanged.
     */
    private int mapKeyCode(int keyCode)
    {
    	switch (keyCode)
    	{
    	case KEY_NUM6:
			//Right
			keyCode = numberValue + '0';
			break;
    	case KEY_NUM4:
			//Left, stepping back as the Left key does. At cycleIndex 0 (after 2, 8 or the idle
			// timer) it stays 0, so 4 starts a new item as 6 does.
			keyCode = numberValue + '0';
			if (cycleIndex != 0)
				stepCycleBack();
			break;
		case KEY_NUM1:
			keyCode = 0;
			break;
		case KEY_NUM3:
			keyCode = 0;
			break;
		case KEY_NUM5:
			keyCode = 0;
			break;
		case KEY_NUM7:
			keyCode = 0;
			break;
		case KEY_NUM9:
			keyCode = 0;
			break;
		case 58:
			keyCode = 0;
			break;
		case KEY_NUM2:
			//Up
			numberValue--;
			if (numberValue < 1)
			{
				numberValue = 10;
			}
			if (englishMode)
				loadGlyph(String.valueOf(numberValue) + "E");
			else
				loadGlyph(String.valueOf(numberValue));
			clearStatusBar();
			// Zeroing cycleIndex makes the next 6 open a new item at option 1, even when the
			// selected key equals lastKeyCode.
			cycleIndex = 0;
			keyCode = 0;
			break;
		case KEY_NUM8:
			//Down
			numberValue++;
			if (numberValue > 10)
			{
				numberValue = 1;
			}
			if (englishMode)
				loadGlyph(String.valueOf(numberValue) + "E");
			else
				loadGlyph(String.valueOf(numberValue));
			clearStatusBar();
			cycleIndex = 0;
			keyCode = 0;
			break;
		}
		return keyCode;
	}

	/**
	 * English keypad: 0 and 1 add their digit as a new item, 2 to 9 cycle lower-case letters, the
	 * digit and capitals, * opens the symbol picker, # adds a space, -5 a line break and -8
	 * deletes the last item. lastKeyCode is set on every call, even for unhandled codes.
	 */
	private void handleEnglishKey(int keyCode)
	{
		keyHandled = true;
		newItem = true;

		stopIdleTimer();

		// 0x29 < keyCode < 0x3a covers codes 42 to 57, that is * and the digit keys. The timer
		// restarts on each press, so a cycle continues only while presses come within a second of
		// each other.
		if (keyCode > 0x29 & keyCode < 0x3a)
			startIdleTimer();

		newItem = true;

		switch(keyCode)
		{
			case Canvas.KEY_NUM0:
				newItem = true;
				// The sheet is loaded only when the previous key differed; on a repeat, keyImage
				// still holds it.
				if (lastKeyCode != keyCode)
					loadGlyph("0E");
				currentKey = "0";
				commitGlyph(keyCode);
				lastKey = currentKey;
				lastKeyCode = KEY_NUM0;
				break;
			case Canvas.KEY_NUM1:
				newItem = true;
				if (lastKeyCode != keyCode)
					loadGlyph("1E");
				currentKey = "1";
				commitGlyph(keyCode);
				lastKey = currentKey;
				lastKeyCode = KEY_NUM1;
				break;
			case Canvas.KEY_NUM2:
				// Same key again: the option advances and replaces the glyph, unless the idle
				// timer zeroed cycleIndex, in which case a new item starts at option 1. A
				// different key starts at option 1 with its own sheet. Example: three quick
				// presses give ".a", ".b", ".c" in one slot, and a fourth gives "2". Keys 3 to 9
				// follow the same pattern.
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("2E");
					}
				// The upper bound wraps after the last option; the lower bound catches -3 stepping
				// back from option 1, since 1 - 2 + 1 = 0 becomes 7, the last option.
				if (cycleIndex > 7)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 7;
				if (cycleIndex == 1)
					currentKey = ".a";
				if (cycleIndex == 2)
					currentKey = ".b";
				if (cycleIndex == 3)
					currentKey = ".c";
				if (cycleIndex == 4)
					currentKey = "2";
				if (cycleIndex == 5)
					currentKey = ".A";
				if (cycleIndex == 6)
					currentKey = ".B";
				if (cycleIndex == 7)
					currentKey = ".C";
				commitGlyph(keyCode);
				// Redraws the header with the whole sheet and a frame around the chosen option,
				// using the glyphX and glyphWidth that commitGlyph just found for currentKey.
				drawSelection("2E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM3:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("3E");
					}
				if (cycleIndex > 7)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 7;
				if (cycleIndex == 1)
					currentKey = ".d";
				if (cycleIndex == 2)
					currentKey = ".e";
				if (cycleIndex == 3)
					currentKey = ".f";
				if (cycleIndex == 4)
					currentKey = "3";
				if (cycleIndex == 5)
					currentKey = ".D";
				if (cycleIndex == 6)
					currentKey = ".E";
				if (cycleIndex == 7)
					currentKey = ".F";
				commitGlyph(keyCode);
				drawSelection("3E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM4:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("4E");
					}
				if (cycleIndex > 7)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 7;
				if (cycleIndex == 1)
					currentKey = ".g";
				if (cycleIndex == 2)
					currentKey = ".h";
				if (cycleIndex == 3)
					currentKey = ".i";
				if (cycleIndex == 4)
					currentKey = "4";
				if (cycleIndex == 5)
					currentKey = ".G";
				if (cycleIndex == 6)
					currentKey = ".H";
				if (cycleIndex == 7)
					currentKey = ".I";
				commitGlyph(keyCode);
				drawSelection("4E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM5:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("5E");
					}
				if (cycleIndex > 7)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 7;
				if (cycleIndex == 1)
					currentKey = ".j";
				if (cycleIndex == 2)
					currentKey = ".k";
				if (cycleIndex == 3)
					currentKey = ".l";
				if (cycleIndex == 4)
					currentKey = "5";
				if (cycleIndex == 5)
					currentKey = ".J";
				if (cycleIndex == 6)
					currentKey = ".K";
				if (cycleIndex == 7)
					currentKey = ".L";
				commitGlyph(keyCode);
				drawSelection("5E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM6:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("6E");
					}
				if (cycleIndex > 7)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 7;
				if (cycleIndex == 1)
					currentKey = ".m";
				if (cycleIndex == 2)
					currentKey = ".n";
				if (cycleIndex == 3)
					currentKey = ".o";
				if (cycleIndex == 4)
					currentKey = "6";
				if (cycleIndex == 5)
					currentKey = ".M";
				if (cycleIndex == 6)
					currentKey = ".N";
				if (cycleIndex == 7)
					currentKey = ".O";
				commitGlyph(keyCode);
				drawSelection("6E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM7:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("7E");
					}
				// Keys 7 and 9 carry four letters each, so their cycles have nine options instead
				// of seven.
				if (cycleIndex > 9)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 9;
				if (cycleIndex == 1)
					currentKey = ".p";
				if (cycleIndex == 2)
					currentKey = ".q";
				if (cycleIndex == 3)
					currentKey = ".r";
				if (cycleIndex == 4)
					currentKey = ".s";
				if (cycleIndex == 5)
					currentKey = "7";
				if (cycleIndex == 6)
					currentKey = ".P";
				if (cycleIndex == 7)
					currentKey = ".Q";
				if (cycleIndex == 8)
					currentKey = ".R";
				if (cycleIndex == 9)
					currentKey = ".S";
				commitGlyph(keyCode);
				drawSelection("7E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM8:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("8E");
					}
				if (cycleIndex > 7)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 7;
				if (cycleIndex == 1)
					currentKey = ".t";
				if (cycleIndex == 2)
					currentKey = ".u";
				if (cycleIndex == 3)
					currentKey = ".v";
				if (cycleIndex == 4)
					currentKey = "8";
				if (cycleIndex == 5)
					currentKey = ".T";
				if (cycleIndex == 6)
					currentKey = ".U";
				if (cycleIndex == 7)
					currentKey = ".V";
				commitGlyph(keyCode);
				drawSelection("8E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_NUM9:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("9E");
					}
				if (cycleIndex > 9)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 9;
				if (cycleIndex == 1)
					currentKey = ".w";
				if (cycleIndex == 2)
					currentKey = ".x";
				if (cycleIndex == 3)
					currentKey = ".y";
				if (cycleIndex == 4)
					currentKey = ".z";
				if (cycleIndex == 5)
					currentKey = "9";
				if (cycleIndex == 6)
					currentKey = ".W";
				if (cycleIndex == 7)
					currentKey = ".X";
				if (cycleIndex == 8)
					currentKey = ".Y";
				if (cycleIndex == 9)
					currentKey = ".Z";
				commitGlyph(keyCode);
				drawSelection("9E");
				lastKey = currentKey;
				break;
			case Canvas.KEY_STAR:
				// The first press only constructs the picker; later presses show the stored
				// instance.
				if (chartScreen == null)
				{
					chartScreen = new SymbolPicker(owner.display,this);
				}
				else
				{
					owner.display.setCurrent(chartScreen);
				}
				break;

			case Canvas.KEY_POUND:
			    // A space gets a fixed advance and no glyph; clearHeader removes the sheet shown
			    // for the previous key.
			    currentKey = "SP";
			    appendCurrentKey();
			    clearHeader();
				break;

			case -5:
			    addLineBreak();
				break;
			case -8:
			//Clear rubbout
			    currentKey = "bk";
				deleteLastItem();
				break;
			default:
				keyHandled = false;
		}
		lastKeyCode = keyCode;
	}


	/**
	 * Thaana keypad: 2 to 9 cycle consonant tokens ending in Ä (key 2 starts with Å), # and * add
	 * short or long vowel marks to the last consonant, 58 cycles eight emoticon tokens, 1 opens
	 * the symbol picker, 0 adds a space, -5 a line break and -8 deletes. Only handled keys update
	 * lastKeyCode.
	 */
	private void handleThaanaKey(int keyCode)
	{
		keyHandled = true;
		stopIdleTimer();

		// 0x30 < keyCode < 0x3b covers 49 to 58, keys 1 to 9 and 58. Key 0, # and * leave no idle
		// timer running, so vowel cycling with # and * has no time limit.
		if (keyCode > 0x30 & keyCode < 0x3b)
			startIdleTimer();

		newItem = true;
		switch(keyCode)
		{
			case Canvas.KEY_NUM0:
			    currentKey = "SP";
			    appendCurrentKey();
			    clearHeader();
				break;
			case -8:
			//Clear
			    currentKey = "bk";
				deleteLastItem();
				// Also clears the header so the deleted key's sheet no longer shows.
				clearHeader();
				break;
			case -5:
		    addLineBreak();
			break;

			case Canvas.KEY_POUND:
					// thisKey, declared here, is also used by the * case below through the shared
					// switch scope; that case assigns it before reading it.
					String thisKey = "";
					// Å gives an empty base, so the marks yield stand-alone vowels; a token ending
					// in Ä gives its consonant, so "kÄ" gives "k"; any other lastKey leaves the
					// switch with nothing drawn.
					if (lastKey.endsWith("Å"))
						thisKey = "";
					else
			  		if (lastKey.endsWith("Ä"))
							thisKey = lastKey.substring(0,lastKey.length() -1);
					else
						break;
					// lastKey is not updated by this case, so repeated # presses keep cycling on
					// the same consonant; switching between # and * restarts at option 1 with the
					// other sheet.
					if (lastKeyCode == keyCode)
						cycleIndex = cycleIndex + 1;
					else
						{
							cycleIndex = 1;
							if (thisKey.length() == 0)
								loadGlyph("a1");
							else
								loadGlyph(thisKey +  "1");
						}
					// The marked syllable replaces the consonant glyph in its slot instead of
					// adding a new item.
					newItem = false;
					if (cycleIndex > 6)
						cycleIndex = 1;
					if (cycleIndex < 1)
						cycleIndex = 6;
					// Example: after "kÄ", presses give "kà", "kì", "kù", "kè", "kò", then option
					// 6 the bare "k", and a seventh press wraps back to "kà".
					if (cycleIndex == 1)
						currentKey = thisKey + "à";
					if (cycleIndex == 2)
						currentKey = thisKey + "ì";
					if (cycleIndex == 3)
						currentKey = thisKey + "ù";
					if (cycleIndex == 4)
						currentKey = thisKey + "è";
					if (cycleIndex == 5)
						currentKey = thisKey + "ò";
					if (cycleIndex == 6)
					{
						currentKey = thisKey;
						if (thisKey.length() == 0)
							currentKey = "aH";
					}
					// With no consonant, single marks become plain vowel tokens, so "ì" becomes
					// "i", which the Thaana map lists.
					if (thisKey.length() == 0 )
					{
						if (currentKey.equals("à"))
							currentKey = "a";
						if (currentKey.equals("ì"))
							currentKey = "i";
						if (currentKey.equals("ù"))
							currentKey = "u";
						if (currentKey.equals("è"))
							currentKey = "e";
						if (currentKey.equals("ò"))
							currentKey = "o";
					}
					commitGlyph(keyCode);
					drawSelection("ULS");
				break;
				case Canvas.KEY_STAR:
					if (lastKey.endsWith("Å"))
						thisKey = "";
					else
	  				if (lastKey.endsWith("Ä"))
							thisKey = lastKey.substring(0,lastKey.length() -1);
					else
						break;
					if (lastKeyCode == keyCode)
						cycleIndex = cycleIndex + 1;
					else
						{
							cycleIndex = 1;
							if (thisKey.length() ==  0)
								loadGlyph("a2");
							else
								loadGlyph(thisKey +  "2");
						}
					newItem = false;
					// * offers five long-vowel options and no bare form, so it wraps after option
					// 5.
					if (cycleIndex > 5)
						cycleIndex = 1;
					if (cycleIndex < 1)
						cycleIndex = 5;
					if (cycleIndex == 1)
						currentKey = thisKey + "àà";
					if (cycleIndex == 2)
						currentKey = thisKey + "ìì";
					if (cycleIndex == 3)
						currentKey = thisKey + "ùù";
					if (cycleIndex == 4)
						currentKey = thisKey + "èè";
					if (cycleIndex == 5)
						currentKey = thisKey + "òò";
					if (thisKey.length() == 0 )
					{
						// With no consonant, double marks become the capital vowel tokens, so "àà"
						// becomes "A".
						if (currentKey.equals("àà"))
							currentKey = "A";
						if (currentKey.equals("ìì"))
							currentKey = "I";
						if (currentKey.equals("ùù"))
							currentKey = "U";
						if (currentKey.equals("èè"))
							currentKey = "E";
						if (currentKey.equals("òò"))
							currentKey = "O";
					}
					commitGlyph(keyCode);
					drawSelection("ULS");
				break;



			case Canvas.KEY_NUM1:
				if (chartScreen == null)
				{
					chartScreen = new SymbolPicker(owner.display,this);
				}
				else
				{
					owner.display.setCurrent(chartScreen);
				}
				break;
			case Canvas.KEY_NUM2:
				// Example: three presses within a second give "Å", "bÄ", "chÄ" in one slot; once
				// the idle timer has fired, the next 2 opens a new slot at "Å".
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("2");
					}
				if (cycleIndex > 3)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 3;
				if (cycleIndex == 1)
					currentKey = "Å";
				if (cycleIndex == 2)
					currentKey = "bÄ";
				if (cycleIndex == 3)
					currentKey = "chÄ";
				commitGlyph(keyCode);
				// Recording the consonant lets a following # or * mark it.
				lastKey = currentKey;
				drawSelection("2S");
				break;
			case Canvas.KEY_NUM3:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("3");
					}
				if (cycleIndex > 3)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 3;
				if (cycleIndex == 1)
					currentKey = "dÄ";
				if (cycleIndex == 2)
					currentKey = "dhÄ";
				if (cycleIndex == 3)
					currentKey = "fÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("3S");
				break;
			case Canvas.KEY_NUM4:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("4");
					}
				if (cycleIndex > 3)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 3;
				if (cycleIndex == 1)
					currentKey = "gÄ";
				if (cycleIndex == 2)
					currentKey = "GnÄ";
				if (cycleIndex == 3)
					currentKey = "hÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("4S");
				break;
			case Canvas.KEY_NUM5:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("5");
					}
				if (cycleIndex > 5)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 5;
				if (cycleIndex == 1)
					currentKey = "jÄ";
				if (cycleIndex == 2)
					currentKey = "kÄ";
				if (cycleIndex == 3)
					currentKey = "lÄ";
				if (cycleIndex == 4)
					currentKey = "khÄ";
				if (cycleIndex == 5)
					currentKey = "lhÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("5S");
				break;
			case Canvas.KEY_NUM6:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("6");
					}
				if (cycleIndex > 2)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 2;
				if (cycleIndex == 1)
					currentKey = "mÄ";
				if (cycleIndex == 2)
					currentKey = "nÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("6S");
				break;
			case Canvas.KEY_NUM7:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("7");
					}
				if (cycleIndex > 3)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 3;
				if (cycleIndex == 1)
					currentKey = "pÄ";
				if (cycleIndex == 2)
					currentKey = "rÄ";
				if (cycleIndex == 3)
					currentKey = "sÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("7S");
				break;
			case Canvas.KEY_NUM8:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("8");
					}
				if (cycleIndex > 3)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 3;
				if (cycleIndex == 1)
					currentKey = "thÄ";
				if (cycleIndex == 2)
					currentKey = "tÄ";
				if (cycleIndex == 3)
					currentKey = "vÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("8S");
				break;
			case Canvas.KEY_NUM9:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("9");
					}
				if (cycleIndex > 4)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 4;
				if (cycleIndex == 1)
					currentKey = "shÄ";
				if (cycleIndex == 2)
					currentKey = "yÄ";
				if (cycleIndex == 3)
					currentKey = "ShÄ";
				if (cycleIndex == 4)
					currentKey = "zÄ";
				commitGlyph(keyCode);
				lastKey = currentKey;
				drawSelection("9S");
				break;
			// Code 58, which easy mode produces for selection 10, cycles eight emoticon tokens on
			// sheet "10". It leaves lastKey unchanged, so # and * still act on the consonant typed
			// before it.
			case 58:
				if (lastKeyCode == keyCode)
					{
					if (cycleIndex  == 0)
						newItem = true;
					else
						newItem = false;
					cycleIndex = cycleIndex + 1;
					}
				else
					{
						cycleIndex = 1;
						newItem = true;
						loadGlyph("10");
					}
				if (cycleIndex > 8)
					cycleIndex = 1;
				if (cycleIndex < 1)
					cycleIndex = 8;
				if (cycleIndex == 1)
					currentKey = ":)";
				if (cycleIndex == 2)
					currentKey = ";)";
				if (cycleIndex == 3)
					currentKey = ":@";
				if (cycleIndex == 4)
					currentKey = ":L";
				if (cycleIndex == 5)
					currentKey = ";L";
				if (cycleIndex == 6)
					currentKey = "()";
				if (cycleIndex == 7)
					currentKey = "-:";
				if (cycleIndex == 8)
					currentKey = ":-";
				commitGlyph(keyCode);
				drawSelection("10");
				break;
			default:
				// Unhandled codes clear the header and, with keyHandled false, leave lastKeyCode
				// as it was.
				keyHandled = false;
				clearHeader();
		}
		// When commitGlyph found no glyph and only sounded a warning, keyHandled is false here and
		// lastKeyCode keeps the 0 commitGlyph set, so the next press starts a fresh cycle.
		if (keyHandled)
			lastKeyCode = keyCode;

	}

// Command Processing
	public void commandAction(Command c, Displayable d)
	{
		// Commands whose label changes at run time are matched by identity against the current
		// field. The others are matched by label. A "Resend" reply command keeps the viewed text
		// for the "Resend" label block; only "Reply" clears it.
		if (c == helpCommand)
		{
			owner.showKeypadHelp();
		}

		String label = c.getLabel();

		// Edit, Forward and Reply switch from viewing to editing: full layout, top of the buffer,
		// editing commands and a blinking cursor. The destination number is cleared, except that
		// Reply sets it to messagePhone and clears the shown text.
		if (c == editCommand | c == forwardCommand | c == replyCommand)
		{
			compactLayout = false;
			scrollOffset = 0;
			resetCommands();
			startBlink();
			owner.phoneNumber = "";
			if (c == replyCommand & label.equals("Reply"))
			{
				owner.phoneNumber = messagePhone;
				clearAll();
				// With the text cleared, Back replaces Clear, as updateCountDisplay does for empty
				// text.
				this.removeCommand(clearCommand);
				this.addCommand(backCommand);
			}
		}

		// The command is rebuilt to relabel it, so later identity checks must use the new field.
		// The label names the mode that the command switches to. Clearing lastKeyCode makes the next
		// key start a fresh cycle on the other sheet.
		if (c == modeCommand)
		{
			if (!englishMode)
			{
				englishMode = true;
				this.removeCommand(modeCommand);
				modeCommand = new Command("Thaana Mode", Command.SCREEN, 2);
				this.addCommand(modeCommand);
				activeMap = englishMap;
				lastKeyCode = 0;
				updateModeImage();
			}
			else
			{
				englishMode = false;
				this.removeCommand(modeCommand);
				modeCommand = new Command("English Mode", Command.SCREEN, 2);
				this.addCommand(modeCommand);
				activeMap = thaanaMap;
				lastKeyCode = 0;
				updateModeImage();
			}
		}

		if (c == easyModeCommand)
		{
			if (!easyMode)
			{
				easyMode = true;
				this.removeCommand(easyModeCommand);
				easyModeCommand = new Command("Easy Mode (On)", Command.SCREEN, 2);
				this.addCommand(easyModeCommand);
				// Alert.FOREVER keeps the help text up until it is dismissed, and setCurrent(a,
				// this) returns to this canvas afterwards.
				Alert a = new Alert("Eash - Easy KeyPad",
					             "Use keys 2 & 8 to navigate keys \nUse keys 4 & 6 to select characters",null,
								  AlertType.CONFIRMATION);
		        a.setTimeout(Alert.FOREVER);
        		owner.display.setCurrent(a,this);

			}
			else
			{
				easyMode = false;
				this.removeCommand(easyModeCommand);
				easyModeCommand = new Command("Easy Mode (Off)", Command.SCREEN, 2);
				this.addCommand(easyModeCommand);
			}
		}




		if (label.equals("Clear"))
		{
			//Clear Rubbout
		    currentKey = "bk";
			deleteLastItem();
			// Recording -8 as the last key makes the next digit press count as a new key and start
			// at option 1.
			lastKeyCode = -8;
		}
		if (label.equals("Send"))
		{
			owner.showSetup();
		}

		if (label.equals("Resend"))
		{
			// Presets owner.phoneNumber from messagePhone before the setup screen; Send leaves
			// whatever number owner already holds.
			owner.phoneNumber = messagePhone;
			owner.showSetup();
		}
		if (label.equals("Delete ALL"))
		{
			//Clear All
			clearAll();
		}
		if (label.equals("Save"))
		{
			mainMenu.showDraftForm();
		}

		if (label.equals("Exit Editor"))
		{
			// Exit Editor and Back both hand control to main menu selection 1.
			mainMenu.onMenuSelect(1);
		}
		if (label.equals("Back"))
		{
			mainMenu.onMenuSelect(1);
		}
		if (label.equals("Transliterate"))
		{
			// The ticker shows the string that getText builds from the items.
			setTickerText(this.getText());
		}
	}

	/**
	 * Installs the editing command set. MIDP ignores removing a command that is absent and adding
	 * one already present, so this works from either state; Clear is added here, and
	 * updateCountDisplay swaps it for Back while the text is empty.
	 */
	public void resetCommands()
	{
		this.removeCommand(editCommand);
		this.removeCommand(replyCommand);
		this.removeCommand(backCommand);
		this.removeCommand(transliterateCommand);
		this.removeCommand(saveCommand);
		this.removeCommand(deleteAllCommand);
		this.removeCommand(helpCommand);
		this.removeCommand(modeCommand);
		this.removeCommand(easyModeCommand);
		this.removeCommand(exitCommand);
		this.removeCommand(forwardCommand);

		this.addCommand(sendCommand);
		this.addCommand(transliterateCommand);
		this.addCommand(saveCommand);
		this.addCommand(deleteAllCommand);
		this.addCommand(clearCommand);
		this.addCommand(helpCommand);
		this.addCommand(modeCommand);
		this.addCommand(easyModeCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
		// Blanks the ticker and returns the view to the top row.
		ticker.setString("");
		scrollOffset = 0;
	}


	/**
	 * editorMode 0 installs the viewing set: Back, Edit and, unless messageType is 3, Forward plus
	 * a reply command labelled "Resend" (type 1) or "Reply" (type 2). phone is kept in messagePhone
	 * for those commands.
	 */
	public void configureCommands(String phone, int messageType, int editorMode)
	{

		// Any editorMode above 0 starts from the editing set; 0 removes every command except Send
		// and Clear, and Clear is removed further down.
		if (editorMode > 0)
			resetCommands();
		else
		{
			this.removeCommand(forwardCommand);
			this.removeCommand(editCommand);
			this.removeCommand(replyCommand);
			this.removeCommand(backCommand);
			this.removeCommand(transliterateCommand);
			this.removeCommand(saveCommand);
			this.removeCommand(deleteAllCommand);
			this.removeCommand(helpCommand);
			this.removeCommand(modeCommand);
			this.removeCommand(easyModeCommand);
			this.removeCommand(exitCommand);
		}

		if (messageType == 1 & editorMode == 0)
		{
			// A new reply command is built on each call so its label can differ; commandAction
			// then matches this instance by identity.
			replyCommand = new Command("Resend", Command.SCREEN, 1);
		}

		if (messageType == 2 & editorMode == 0)
		{
			replyCommand = new Command("Reply", Command.SCREEN, 1);
		}


		if (messageType != 3 & editorMode == 0)
		{
			forwardCommand = new Command("Forward", Command.SCREEN, 2);
			this.addCommand(forwardCommand);
			this.addCommand(replyCommand);
		}

		if (editorMode == 0)
		{
			this.removeCommand(clearCommand);
			this.addCommand(backCommand);
			this.addCommand(editCommand);
		}

		messagePhone = phone;
		this.setCommandListener(this);

		// -24 shifts the buffer up one row, so the first text row, at y 25, is drawn at the top.
		if (editorMode == 0)
			scrollOffset = -24;
		else
			scrollOffset = 0;

		// Mode 2 with type 2 keeps the editing set but shows Back in place of Clear.
		if (editorMode == 2 & messageType == 2)
		{
			this.removeCommand(clearCommand);
			this.addCommand(backCommand);
		}




	}
	/**
	 * Builds every command once and installs the first editing set with Back rather than Clear,
	 * since the text starts empty. Lower priority values rank a command higher within its type.
	 */
	private void createCommands()
	{
		clearCommand = new Command("Clear", Command.BACK, 1);
 		editCommand = new Command("Edit", Command.SCREEN, 1);
		sendCommand = new Command("Send", Command.SCREEN, 1);
		transliterateCommand = new Command("Transliterate", Command.SCREEN, 2);
		exitCommand = new Command("Exit Editor", Command.SCREEN, 3);
		modeCommand = new Command("English Mode", Command.SCREEN, 5);
		helpCommand = new Command("Help", Command.SCREEN, 6);
		easyModeCommand = new Command("Easy Mode (Off)", Command.SCREEN, 2);
		deleteAllCommand = new Command("Delete ALL", Command.SCREEN, 7);
		saveCommand = new Command("Save", Command.SCREEN, 8);
		backCommand = new Command("Back", Command.BACK, 1);
		// Created here so that resetCommands can remove them before configureCommands first
		// replaces them for viewing.
		replyCommand = new Command("Reply", Command.SCREEN, 1);
		forwardCommand = new Command("Forward", Command.SCREEN, 2);


		this.addCommand(sendCommand);
		this.addCommand(transliterateCommand);
		this.addCommand(saveCommand);
		this.addCommand(deleteAllCommand);
		this.addCommand(backCommand);
		this.addCommand(helpCommand);
		this.addCommand(modeCommand);
		this.addCommand(easyModeCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);

	}


	/**
	 * Cancels both the timer and its task and drops the references; the null check lets it run
	 * when no blink was started.
	 */
	public void stopBlink()
	{
		if (blinkTask != null)
		{
			blinkTimer.cancel();
			blinkTask.cancel();
			blinkTimer = null;
			blinkTask = null;
		}
	}

	public void startBlink()
	{
		// After 600 ms, and then every 300 ms, the task alternately draws and erases the cursor
		// line in the buffer and repaints. It runs on the Timer thread and uses the static helpers
		// at the end of the class.
		blinkTask = new TimerTask()
		{
			public void run()
			{
				if (isBlinkOn(ComposeTarget.this))
				{
					setBlinkOn(ComposeTarget.this, false);
					redrawCursor(ComposeTarget.this);
				}
				else
				{
					setBlinkOn(ComposeTarget.this, true);
					eraseCursorFor(ComposeTarget.this);
				}
				ComposeTarget.this.repaint();
			}
		};
		blinkTimer = new Timer();
    	blinkTimer.scheduleAtFixedRate(blinkTask,600,300);
	}

	private void startIdleTimer()
	{
		// Fires a second after the last digit press: it zeroes cycleIndex so the next press of the
		// same key opens a new item, cancels its own timer so it runs only once per start, and
		// clears the key sheet from the header.
		idleTask = new TimerTask()
		{
			public void run()
			{
				setCycleIndex(ComposeTarget.this, 0);
				getIdleTimer(ComposeTarget.this).cancel();
				setIdleTimer(ComposeTarget.this, null);
				getHeaderGraphics(ComposeTarget.this).setColor(0,0,0);
				clearStatusBarFor(ComposeTarget.this);
			}
		};

		idleTimer = new Timer();
    	idleTimer.scheduleAtFixedRate(idleTask,1000,1000);
	}


	private void stopIdleTimer()
	{
		// Called before each press is handled, which restarts the one-second window; a timer that
		// already fired has set idleTimer to null itself.
		if (idleTimer != null)
		{
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	/**
	 * Draws a black vertical line one row high at the cursor into the buffer, except in
	 * compactLayout, and leaves white selected.
	 */
	private void drawCursor()
	{
		if (!compactLayout)
		{
			bufferGraphics.setColor(0,0,0);
			bufferGraphics.drawLine(cursorX,cursorY,cursorX,cursorY + cursorHeight);
  		bufferGraphics.setColor(255,255,255);
  		}
	}

	/**
	 * Overdraws the cursor line in white; callers run it before moving the cursor so no stale line
	 * remains.
	 */
	private void eraseCursor()
	{
		bufferGraphics.setColor(255,255,255);
		bufferGraphics.drawLine(cursorX,cursorY,cursorX,cursorY + cursorHeight);
	}

	/**
	 * Starts the cursor at the right edge of the first row; y 25 lies just below the 24-px band
	 * that the title bar covers. The 150 slots match the limits in keyPressed and loadText.
	 */
	private void initLayout()
	{
		cursorY = 25;
		cursorX = getWidth() - 2;
		cursorHeight = 23;
		itemX = new int[150];
		itemY = new int[150];
		itemText = new String[150];
		createImages();
		createCommands();
	}

	/**
	 * Mutable MIDP images start white, so new images give an empty buffer and header. The buffer's
	 * 300-px height bounds the rows the cursor may reach.
	 */
	private void createImages()
	{
		buffer = Image.createImage(getWidth() - 1,300);
		titleBar = Image.createImage(getWidth() -1, 24);
		bufferGraphics = buffer.getGraphics();
		headerGraphics = titleBar.getGraphics();
		headerGraphics.setColor(240,24,24);
		bufferGraphics.setColor(0,0,0);
	}

	/**
	 * Copies a width by height window starting at column left of source into a new image by
	 * drawing source shifted left by that amount; the clip keeps the rest out. With left 12 and
	 * width 10, columns 12 to 21 are copied.
	 */
	public static final Image cropImage(Image source,int left, int top, int width, int height)
	{
    //Allocate buffer big enough for sprite
    Image image = Image.createImage(width, height);
    //Set the graphics clip first then paint the whole chart.
    image.getGraphics().setClip(0,0, width, height);
    //draw Chart now and paint sprite at LHS of Image
    image.getGraphics().drawImage(source,-left,-0, Graphics.LEFT | Graphics.TOP);

    return image;
	}

	/**
	 * items must be null-terminated. During loading, both maps are searched, with the Thaana copy
	 * winning for entries they share. The map for the current mode is restored afterwards.
	 */
	public void loadItems(String[] items)
	{
		// Resets the item counters but not the cursor, buffer or scroll, so items are drawn from
		// where the cursor stands.
		int s = 0;
		itemCount = 0;
		itemIndex = -1;
		activeMap = thaanaMap + englishMap;

		while (items[s] != null)
		{
			if (items[s].equals("LB"))
			    addLineBreak();
		    else
			        addItem(items[s]);
		    currentKey = items[s];
		    s++;
		}
		if (englishMode)
			activeMap = englishMap;
		else
			activeMap = thaanaMap;
		this.repaint();
	}

	/**
	 * Places one loaded token without keypad cycling: its columns come from the map, its sheet
	 * from encodeSyllable, and it is drawn at the cursor like a new item in commitGlyph. A key
	 * with no map entry gets no glyph.
	 */
	private void addItem(String key)
	{
		locateMapEntry(key);
  	encodedKey = encodeSyllable(key);
  	loadGlyph(encodedKey);
  	if (keyImage != null && glyphWidth > 0)
    	indicatorImage = cropImage(keyImage,glyphX,glyphRow*24,glyphWidth,24);
  	else
  		indicatorImage = null;

    if (key.equals("SP"))
		{
			itemCount += 1;
			itemIndex += 1;
			charWidth = 6;
			itemX[itemIndex] = cursorX;
			itemY[itemIndex] = cursorY;
			itemText[itemIndex] = key;

			// A space advances only while another row still fits in the 300-px buffer; at cursorX
			// 4, the 6-px space wraps to the next row.
			if (cursorY + 24 <= 300)
			{
				if ( cursorX - charWidth < 0 )
				{
    			cursorX = getWidth();
    			cursorY = cursorY + 24;
    		}
    		else
    			cursorX = cursorX - charWidth;

    		if (cursorY + scrollOffset + 24 > getHeight())
    			scrollOffset = scrollOffset - 24;
			}
		}




   	// "SP" has no map entry, so a space never reaches this block and is counted only once.
   	if (indicatorImage != null)
  	{
  		itemCount += 1;
  		itemIndex += 1;
  		wrapLine();
  		charWidth = indicatorImage.getWidth();
		itemX[itemIndex] = cursorX;
		itemY[itemIndex] = cursorY;
  		itemText[itemIndex] = key;
	  	charWidth = indicatorImage.getWidth();
	  	// Example: a 10-px glyph at cursorX 100 is recorded at 100, drawn from x 90, and leaves
	  	// the cursor at 90, or 88 for "E" sheets.
	  	cursorX = itemX[itemIndex] - charWidth;

    	// Digit and dot keys (sheet names ending in "E") get a 2 px gap, matching the English
    	// mode spacing in commitGlyph.
    	if (encodedKey.endsWith("E"))
    		cursorX -= 2;

  		bufferGraphics.drawImage(indicatorImage,itemX[itemIndex] - charWidth,itemY[itemIndex], Graphics.LEFT | Graphics.TOP);
	}
	}

	/**
	 * This wraps to the right edge of the next row when the glyph of width charWidth no longer
	 * fits. It also scrolls up one row when the cursor row would fall below the screen.
	 */
	private void wrapLine()
	{
		if ( cursorX - charWidth < 0 )
		{
    		cursorX = getWidth() - 3;
    		// Past the 300-px buffer the row no longer advances, so further glyphs start again at
    		// the right of the same row.
    		if (cursorY + 24 <= 300)
    		cursorY = cursorY + 24;
    	}
   		if (cursorY + scrollOffset + 24 > getHeight())
    		scrollOffset = scrollOffset - 24;
	}

    /**
     * Records currentKey, a space, as a 5-px item with no glyph. Setting lastKey to "0" stops #
     * and * from marking the consonant before the space.
     */
    private void appendCurrentKey()
    {
		itemCount += 1;
		eraseCursor();
		itemIndex += 1;
		charWidth = 5;
  		itemX[itemIndex] = cursorX;
  		itemY[itemIndex] = cursorY;
  		itemText[itemIndex] = currentKey;
  		lastKey = "0";
  		if (cursorY + 24 <= 350)
	    {
  			if ( cursorX - charWidth < 0 )
	      {
    			cursorX = getWidth() - 3;
    			cursorY = cursorY + 24;
    		}
    		else
    			cursorX = cursorX - charWidth;

    		if (cursorY + scrollOffset + 24 > getHeight())
    			scrollOffset = scrollOffset - 24;
	    }
   }

	/**
	 * Removes the last item: the cursor returns to its recorded right edge, its slot is nulled so
	 * getText stops before it, and lastKey becomes the previous token so # and * can mark that
	 * consonant again. On empty text only the count display changes.
	 */
	private void deleteLastItem()
	{
    	eraseCursor();
 		if (itemIndex >= 0)
		{
            itemCount = itemCount - 1;
            cursorX = itemX[itemIndex];
            cursorY = itemY[itemIndex];
			itemText[itemIndex] = null;
 		    if (itemIndex - 1 >= 0)
  	 	    	lastKey = itemText[itemIndex - 1];
  	 	    else
  	 	    	lastKey = "";
			bufferGraphics.setColor(255,255,255);
			// Whites out from the left edge to the item's right edge, from its row downwards;
			// since text runs right to left, that covers the item and everything after it.
			bufferGraphics.fillRect(0,itemY[itemIndex],itemX[itemIndex],getHeight() - 1);
			bufferGraphics.setColor(0,0,0);
  			itemIndex--;
    		// Scrolls back one row once two rows of room open below the cursor, stopping at 0.
    		if (cursorY + scrollOffset + 48 < getHeight() & scrollOffset != 0)
    			scrollOffset = scrollOffset + 24;
   		}
   		updateCountDisplay();
   	}

	/**
	 * Whites out the header except its rightmost 28 px, which hold the count and the mode icon.
	 */
	private void clearHeader()
	{
		headerGraphics.setColor(255,255,255);
		headerGraphics.fillRect(0,0,getWidth() - 8 - 20, 24);
	}

	public void clearMessagePhone()
	{
		// The reply command and both stored numbers are dropped only when a number was set; the
		// editing set and count are restored either way.
		if (messagePhone.length() > 0)
		{
			this.removeCommand(replyCommand);
			messagePhone = "";
			owner.phoneNumber = "";
		}
		this.resetCommands();
		updateCountDisplay();
	}

	/**
	 * Empties the text by reallocating the item arrays and images rather than erasing them, then
	 * draws the mode icon into the new header. compactLayout keeps the -24 offset used for
	 * viewing.
	 */
	public void clearAll()
	{
		cursorY = 25;
		cursorX = getWidth() - 3;
		cursorHeight = 23;
		itemX = new int[150];
		itemY = new int[150];
		itemText = new String[150];
		itemCount = 0;
		itemIndex = -1;
		lastKey = "";
		createImages();
		if (compactLayout)
			scrollOffset = -24;
		else
			scrollOffset = 0;

		clearHeader();

		indicatorImage = null;
		charImage = null;
		updateModeImage();
   		this.repaint();
		setTickerText("");
	}

	private void clearStatusBar()
	{
		headerGraphics.setColor(255,255,255);
		headerGraphics.fillRect(0,0,getWidth() - 28, 24);
	}

	/**
	 * Resets the cycle so the next key starts fresh, then draws the NUMMODE or TXTMODE icon near
	 * the right edge of the header. English mode also loads the "num" sheet into keyImage.
	 */
	public void updateModeImage()
	{
		if (englishMode)
		{
			lastKeyCode = 0;
			cycleIndex = 1;
			loadGlyph("num");
  			clearHeader();
			loadIcon("NUMMODE");
			headerGraphics.drawImage(indicatorImage,getWidth()-10,2,Graphics.TOP | Graphics.LEFT );
		}
		else
		{
			lastKeyCode = 0;
			cycleIndex = 1;
			loadIcon("TXTMODE");
			headerGraphics.drawImage(indicatorImage,getWidth()-10,2,Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Rebuilds the text through getText to count its characters and draws the count in the
	 * header's right corner; items "kÄ" and "SP" give "kÄ " and a count of 3. Non-empty text shows
	 * Clear, empty text shows Back.
	 */
	public void updateCountDisplay()
	{
		headerGraphics.setColor(0xFFFFFF);
		headerGraphics.fillRect(getWidth()-28, 10, 28, 20);
		textLength = getText().length();
		if (textLength > 0)
		{
			headerGraphics.setColor(0);
			headerGraphics.drawString(String.valueOf(textLength),getWidth()-28,10,0);
			this.removeCommand(backCommand);
			this.addCommand(clearCommand);
		}
		else
		{
			this.removeCommand(clearCommand);
			this.addCommand(backCommand);
		}
	}

	public void loadIcon(String iconName)
	{
		try
		{
			// indicatorImage becomes null when the resource cannot be read.
			indicatorImage = Image.createImage("/" + iconName + ".png");
		}
		catch (IOException e)
		{
			indicatorImage = null;
        }
	}

	/**
	 * Shows the loaded sheet at the header's left and frames the chosen option with two rounded
	 * rectangles, grey inset by one pixel and blue at full height. Because the sheet is drawn at x
	 * 0, glyphX from locateMapEntry also places the frame.
	 */
	private void drawSelection(String key)
	{
        headerGraphics.setColor(255,255,255);
		headerGraphics.fillRect(0,0,getWidth() - 28,24);
		if (keyImage != null)
		{
			headerGraphics.drawImage(keyImage,0,0, Graphics.LEFT | Graphics.TOP);
			headerGraphics.setColor(204,204,204);
			if (glyphX > 0)
			{
				headerGraphics.drawRoundRect(glyphX,1,glyphWidth,22,2,2);
				headerGraphics.setColor(51,102,153);
				headerGraphics.drawRoundRect(glyphX,0,glyphWidth,23,2,2);
			}
			else
			{
				headerGraphics.drawRoundRect(glyphX,1,glyphWidth,22,2,2);
				headerGraphics.setColor(51,102,153);

				headerGraphics.drawRoundRect(glyphX,0,glyphWidth,23,2,2);
			}
		}
	}

	/**
	 * Loads "/name.png" into keyImage. Names starting with a capital D, H, S, T or Z get a doubled
	 * lower-case prefix, so "Sh1" loads "ssh1" and "Dh2" loads "ddh2", which keeps them apart from
	 * "sh1" and "dh2".
	 */
	public void loadGlyph(String fileToLoad)
	{
        if (fileToLoad != null)
		{
        	if (fileToLoad.startsWith("Dh"))
        		fileToLoad = "dd" + fileToLoad.substring(1);
        	else
        		if (fileToLoad.startsWith("D"))
        			fileToLoad = "dd" + fileToLoad.substring(1);
       		else
				if (fileToLoad.startsWith("H"))
		       		fileToLoad = "hh" + fileToLoad.substring(1);
        	else
				if (fileToLoad.startsWith("S"))
	        		fileToLoad = "ss" + fileToLoad.substring(1);
	        else
        		if (fileToLoad.startsWith("T"))
	        		fileToLoad = "tt" + fileToLoad.substring(1);
        	else
        		if (fileToLoad.startsWith("Z"))
	        		fileToLoad = "zz" + fileToLoad.substring(1);
		}
		// Cleared first so a failed load never leaves the previous sheet in place.
		keyImage = null;
		try
		{
			keyImage = Image.createImage("/" + fileToLoad + ".png");
		}
		catch (IOException e)
		{
			keyImage = null;
        }
	}

    /**
     * Commits a glyph from the given sheet as token thisKey. lastKeyCode 100 matches no keypad
     * code, so the next press starts a fresh cycle rather than replacing the symbol.
     */
    public void insertSymbol(String fileToLoad,int keyCode, String thisKey)
	{
		lastKeyCode = 100;
    	loadGlyph(fileToLoad);
    	currentKey = thisKey;
		commitGlyph(keyCode);
    }

	/**
	 * Turns currentKey into a glyph cropped from keyImage and draws it into the off-screen buffer.
	 * The order matters: locateMapEntry must run against the sheet loaded for this key, and
	 * charWidth must be set before wrapLine reads it.
	 */
	private void commitGlyph(int keyCode)
	{
		locateMapEntry(currentKey);
		if (keyImage != null && glyphWidth > 0)
	    	indicatorImage = cropImage(keyImage,glyphX,0,glyphWidth,24);
  		else
	  		indicatorImage = null;

		// If the current sheet has no glyph for the key, the keystroke is replayed through
		// handleThaanaKey with lastKeyCode cleared. That restarts the cycle at 1 with freshly
		// loaded artwork. If the cycle was already at 1, it only plays the warning sound instead
		// of replaying.
		if (indicatorImage == null)
		{
			keyHandled = false;
			lastKeyCode = 0;
			if (cycleIndex != 1)
		    	handleThaanaKey(keyCode);
			else
				AlertType.WARNING.playSound(owner.display);
		}
	    else
		{
			eraseCursor();
			charWidth = indicatorImage.getWidth();
      // A new item takes the next slot at the cursor, wrapping first when it would not fit; a
      // repeat press reuses the slot's x, so the new option replaces the old one at the same right
      // edge.
      if (newItem)
		  {
		  	itemCount += 1;
  		  	itemIndex += 1;
  		  	wrapLine();
  			itemX[itemIndex] = cursorX;
  			itemY[itemIndex] = cursorY;
  			itemText[itemIndex] = currentKey;
	  		cursorX = itemX[itemIndex] - charWidth;
		  }
		  else
		  {
			itemText[itemIndex] = currentKey;
			cursorX = itemX[itemIndex] - charWidth;
		  }
   		  // In English mode, an extra 2 px gap follows each glyph. keyCode 100, which insertSymbol
   		  // passes through, gets no gap.
   		  if (englishMode & keyCode != 100)
   			  cursorX -= 2;
		  // Whiting out from the left edge to the item's right edge removes the previous, possibly
		  // wider, option before the new glyph is drawn.
		  bufferGraphics.setColor(255,255,255);
		  bufferGraphics.fillRect(0,itemY[itemIndex],itemX[itemIndex],getHeight() - 1);
		  bufferGraphics.setColor(0,0,0);
  		  bufferGraphics.drawImage(indicatorImage,itemX[itemIndex] - charWidth,itemY[itemIndex], Graphics.LEFT | Graphics.TOP);
  		  this.repaint();
		}
	}

	/**
	 * Joins the item tokens up to the first null slot, turning LB, SP, CM, PI and DQ into newline,
	 * space, comma, pipe and quote, and copying other tokens as stored; "kà", "SP", "hÄ" gives "kà
	 * hÄ". A token ending in x, unless it starts with a dot, has the x replaced by a.
	 */
	public String getText()
	{
		int t = 0;
		String newText = "";
		while (itemText[t] != null)
		{
			String token = itemText[t];
			token = token.trim();
			if (token.equals("LB"))
				newText = newText + '\n' ;
			else
				if (token.equals("SP"))
					newText = newText + " ";
				else
					if (token.equals("CM"))
					 	newText = newText + ",";
					else
						if (token.equals("PI"))
						   newText = newText + "|";
						else
			                if (token.equals("DQ"))
							  newText = newText + '"';
							else
			           			if (token.endsWith("x") & !token.startsWith("."))
			           				newText = newText + token.substring(0,token.length() - 1) + "a";
			           			else
			           		  		newText = newText + token;
			t++;
	 	}
	 	return newText;
	}

	/**
	 * Comma-wrapped lookup so only whole entries match. The list includes "c", "G" and "S", which
	 * only begin ch, Gn and Sh; accepting them lets loadText keep growing a syllable to the full
	 * consonant.
	 */
	private boolean isConsonant(String key)
	{
		if (",c,b,ch,d,dh,f,g,G,Gn,h,j,k,l,kh,lh,m,n,p,r,s,sh,S,Sh,th,t,v,y,z,".indexOf("," + key + ",") >= 0)
			return true;
		else
			return false;
	}

	private boolean isVowel(String key)
	{
		if (",Å,aH,a,A,i,I,u,U,e,E,o,O,".indexOf("," + key + ",") >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Creates the shared buffer on first use and otherwise empties it for reuse.
	 */
	private void resetBuffer()
	{
		if (scratch != null)
			scratch.setLength(0);
		else
			scratch = new StringBuffer();
	}

	/**
	 * Searches for "|key," so only an entry whose key equals key matches: "d" finds "|d," but not
	 * "|dh,". The result, -1 when absent, is also stored in matchIndex.
	 */
	private int findMapIndex(String key)
	{
		resetBuffer();
    	scratch.append("|");
    	scratch.append(key);
    	scratch.append(",");
        matchIndex = activeMap.indexOf(scratch.toString());
        return matchIndex;
	}

	/**
	 * Reads the two numbers after key's entry in activeMap. For an entry "|k,3,9|" at index 0, the
	 * first number starts at 0 + 1 + 1 + 1 = 3, giving glyphX 3, and glyphWidth is 9 - 3 + 1 = 7.
	 */
	private void locateMapEntry(String key)
	{
    	// Zeroed first so a missing or empty key leaves width 0, which callers treat as no glyph.
    	glyphWidth = 0;
		matchIndex = findMapIndex(key);
		if (matchIndex >= 0 & key.length() > 0)
		{
			int endIndex = 0;
			int startIndex = matchIndex + key.length() + "|".length() + ",".length();
			endIndex = activeMap.indexOf(",",startIndex);
			String coord =  activeMap.substring(startIndex,endIndex);
			glyphX = Integer.parseInt(coord);
			startIndex = endIndex + 1;
			endIndex = activeMap.indexOf("|",startIndex);
			coord =  activeMap.substring(startIndex,endIndex);
			glyphWidth = Integer.parseInt(coord) - glyphX + 1;
		}
		else
		{
			glyphX = 0;
		}
	}

	/**
	 * Splits text back into item tokens by growing a syllable one character at a time while
	 * toKeyToken still accepts it; when the next character breaks the match, the syllable so far
	 * is emitted and a new one starts. "kà b" yields "kà", "SP" and "b", which loadItems then
	 * draws.
	 */
	public void loadText(String t)
	{
		String keyMap = "";
		int syllabeLength = 0;
		eraseCursor();
		String syllable = "";
		String nextToken = "";
		int textIndex = 0;
		String sylToken = "";
        ticker.setString(t);
		while (textIndex < t.length() )
		{

			sylToken = t.substring(textIndex,textIndex + 1);
			nextToken = syllable + sylToken;
			syllabeLength = toKeyToken(nextToken).length();

			// The last character is handled in the same pass: it joins the syllable when still
			// accepted, otherwise the syllable and then the character are emitted separately.
			if (syllabeLength == 0 | textIndex == t.length() - 1)
			{
				if (textIndex == t.length() - 1)
				{
					if (syllabeLength > 0)
						syllable = nextToken;
					else
					{
						keyMap =  keyMap + "," + toKeyToken(syllable);
						syllable = sylToken;
					}
				}
				if (syllable.length() > 0)
				{

					if (keyMap.length() >0 )
						keyMap =  keyMap + "," + toKeyToken(syllable);
					else
						keyMap =  toKeyToken(syllable);
					// The character that broke the match becomes nextToken, which the assignment
					// below copies into syllable to start the next one.
					nextToken = sylToken;
				}
			}
			syllable = nextToken;
		    textIndex++;
		}

		int mapIndex = 0;
		int startIndex = 0;
		int endIndex = 0;
		String keyIndex[] = new String[150];
		// The trailing comma lets the loop take the last token. A leading empty token produces no
		// item, because locateMapEntry rejects empty keys. Like typing, loading stops at 149
		// tokens, which leaves the null that ends loadItems and fits the 150 item slots.
		keyMap =  keyMap + "," ;
		while (endIndex < keyMap.length())
		{
			endIndex = keyMap.indexOf(",",endIndex) + 1;
			keyIndex[mapIndex] = keyMap.substring(startIndex,endIndex - 1);
			startIndex = endIndex;
			mapIndex++;
			if (mapIndex > 148)
				break;
		}

		loadItems(keyIndex);
    	drawCursor();
	}


	/**
	 * Whole-entry lookup of symbol, digit and dot-letter tokens. Prefixes such as "C", "B" and the
	 * forms growing up to "ällah" are listed so loadText can extend a syllable toward the longer
	 * tokens.
	 */
	public boolean isSymbol(String key)
	{
		if (",ä,äl,äll,älla,ällah,C,CM,P,B,BD,.,?,_,=,<,>,BS,PN,[,],:),;),:@,:L,;L,(),-:,:-,0,1,2,3,4,5,6,7,8,9,0,+,#,$,%,&,*,(,),{,},?,.,,-,?,!,',@,:,;,/,.a,.b,.c,.d,.e,.f,.g,.h,.i,.j,.k,.l,.m,.n,.o,.p,.q,.r,.s,.t,.u,.v,.w,.x,.y,.z,.A,.B,.C,.D,.E,.F,.G,.H,.I,.J,.K,.L,.M,.N,.O,.P,.Q,.R,.S,.T,.U,.V,.W,.X,.Y,.Z,". indexOf("," + key + ",") >= 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns the item token for a piece of text, or "" when none matches, which loadText reads as
	 * the end of a syllable. Space, newline, quote, comma and pipe become SP, LB, DQ, CM and PI;
	 * vowels, consonants and symbols are kept; a consonant followed by Ä or by a single or doubled
	 * vowel mark is kept, so "kà" is accepted and "kz" is not.
	 */
	private String toKeyToken(String keyValue)
	{

		String keyToken = "";
		if (keyValue.equals(" "))
			keyToken = "SP";
		else
			if (keyValue.equals(String.valueOf('\n')))
				keyToken = "LB";
			else
				if (keyValue.equals(String.valueOf('"')))
					keyToken = "DQ";
				else
					if (keyValue.equals(","))
						keyToken = "CM";
					else
						if (keyValue.equals("|"))
							keyToken = "PI";
						else
		   					if (isVowel(keyValue))
								keyToken = keyValue;
							else
								if (isConsonant(keyValue))
									keyToken =  keyValue;
								else
									if (isSymbol(keyValue))
										keyToken = keyValue;
									else
										if (keyValue.length() > 0)
										{
											if (keyValue.endsWith("Ä"))
											 {
											 	if (isConsonant(keyValue.substring(0,keyValue.indexOf("Ä"))))
													keyToken = keyValue;
											}
						        			else
												if (keyValue.endsWith("àà"))
												{
								          			if (isConsonant(keyValue.substring(0,keyValue.indexOf("àà"))))
														keyToken = keyValue;
												}
								  			else
												if (keyValue.endsWith("à"))
												{
													if (isConsonant(keyValue.substring(0,keyValue.indexOf("à"))))
														keyToken = keyValue;
										 		}
							 	            else
									  			if (keyValue.endsWith("èè"))
												{
													if (isConsonant(keyValue.substring(0,keyValue.indexOf("èè"))))
														keyToken = keyValue;
												}
												else
													if (keyValue.endsWith("è"))
													{
														if (isConsonant(keyValue.substring(0,keyValue.indexOf("è"))))
															keyToken = keyValue;
												    }
												else
													if (keyValue.endsWith("òò"))
													{
														if (isConsonant(keyValue.substring(0,keyValue.indexOf("òò"))))
															keyToken = keyValue;
													}
									        	    else
										        	    if (keyValue.endsWith("ò"))
													    {
														    if (isConsonant(keyValue.substring(0,keyValue.indexOf("ò"))))
															   keyToken = keyValue;
													    }
											        else
														if (keyValue.endsWith("ìì"))
														{
															if (isConsonant(keyValue.substring(0,keyValue.indexOf("ìì"))))
																keyToken = keyValue;
														}
											            else
																if (keyValue.endsWith("ì"))
																{
																	if (isConsonant(keyValue.substring(0,keyValue.indexOf("ì"))))
																			keyToken = keyValue;
																}
																else
																	if (keyValue.endsWith("ùù"))
																	{
																		if (isConsonant(keyValue.substring(0,keyValue.indexOf("ùù"))))
																			keyToken = keyValue;
																	}
																	else
																		if (keyValue.endsWith("ù"))
																		{
																			if (isConsonant(keyValue.substring(0,keyValue.indexOf("ù"))))
																				keyToken = keyValue;
																	   }
										}
		return keyToken;
	}

/**
 * Static accessors that the anonymous TimerTask bodies in startBlink and startIdleTimer use to
 * read and change private state; each setter returns the value it stored.
 */
public static boolean isBlinkOn(ComposeTarget owner)
  	  {
    	return owner.blinkOn;
  	  }

public static boolean setBlinkOn(ComposeTarget owner, boolean value)
  	  {
    	owner.blinkOn = value;
  		return value;
  	  }

public static void redrawCursor(ComposeTarget owner)
  	  {
    	owner.drawCursor();
  	  }

public static void eraseCursorFor(ComposeTarget owner)
  	  {
    	owner.eraseCursor();
  	  }

public static int setCycleIndex(ComposeTarget owner, int value)
  	  {
    	owner.cycleIndex = value;
  		return value;
  	  }

public static Timer getIdleTimer(ComposeTarget owner)
  	  {
    	return owner.idleTimer;
  	  }

public static Timer setIdleTimer(ComposeTarget owner, Timer t)
  	  {
    	owner.idleTimer = t;
  		return t;
  	  }

  public static Graphics getHeaderGraphics(ComposeTarget owner)
  	  {
    	return owner.headerGraphics;
  	  }

  public static void clearStatusBarFor(ComposeTarget owner)
  	  {
    	owner.clearStatusBar();
  	  }

}
