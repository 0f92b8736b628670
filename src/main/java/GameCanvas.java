import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game menu class
public final class GameCanvas extends Canvas implements Runnable {
	
	private Image backgroundImage, helpPanelImage, aboutImage, musicOnImage, musicOffImage, backImage;
	public int introFrame;
	public Thread thread;
	public boolean running;
	public gameMidlet midlet;
	public boolean introDone;
	
	public boolean musicOn;
	private boolean inputReady;
	private int screenState, scrollTop, visibleRows;
	private int selectedIndex; // selected menu row
	private int menuIndex; // index into menuLabels
	private final Font font;
	private final String[][] softKeyLabels;
	private Vector textLines;
	private int textScroll;
	public static Player player;
	public static InputStream musicStream;
	public int bestScore;
	public int maxStage;
	public Timer timer;
	public AnimationTask animator;
	private String[][] menuLabels;
	
	public GameCanvas(gameMidlet midletApp) {
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The main-menu labels are empty strings. They only set the row count used for navigation.
		this.menuLabels = new String[][]{
			{"", "", "", "", ""}, // main menu: Start, Settings, Help, About, Exit
			{"Music On"}, // settings screen: music option
			new String[0] // stage selection screen (filled dynamically: Stage 1, 2, ..., Back)
		};
		this.softKeyLabels = new String[][]{
			{null, null}, // main menu
			{null, null}, // settings
			{null, "Back"}, // help
			{null, "Back"}, // about
			{"Ok", "Back"} // stage selection
		};
		this.inputReady = true;
		this.screenState = 0;
		this.bestScore = 0;
		this.maxStage = 0;
		this.menuIndex = 0;
		this.scrollTop = 0;
		this.selectedIndex = 0;
		this.visibleRows = 5;
		this.textScroll = 0;
		this.textLines = null;
		this.setFullScreenMode(true);
		this.midlet = midletApp;
		this.musicOn = true;
		this.running = true;
		
		// One try covers every load, so an exception leaves all later images and the player null.
		try {
			// Load images
			this.backgroundImage = Image.createImage("/img/ydlogo.png");
			this.helpPanelImage = Image.createImage("/img/menuw.png");
			this.aboutImage = Image.createImage("/img/about.png");
			this.musicOnImage = Image.createImage("/img/on.png");
			this.backImage = Image.createImage("/img/back.png");
			this.musicOffImage = Image.createImage("/img/off.png");

			// Initialize audio
			musicStream = getClass().getResourceAsStream("/m/m.m");
			player = Manager.createPlayer(musicStream, "audio/midi");
		} catch (Exception mediaExc) { }

		loadScores();
		animator = new AnimationTask(this);
		timer = new Timer();
		// The first tick comes after 1 s, then one every 50 ms.
		timer.schedule(this.animator, 1000L, 50L);
		thread = new Thread(this);
		thread.start();
	}
	
	private void drawScene(Graphics g) {
		// Skip until the animation task has run once
		if (!this.animator.started) return;

		if (screenState != 1) return; // main menu only

		// Layers move once per paint, not per timer tick, so their speed follows the repaint rate.
		// Layer 0 reaches its reset row after (230 + 60) / 5 = 58 paints, and layer 1 after about
		// 107.
		g.setClip(0, 0, 240, 320);
		this.animator.layer0X += this.animator.layer0SpeedX;
		this.animator.layer1X += this.animator.layer1SpeedX;
		this.animator.layer0Y += this.animator.layer0SpeedY;
		this.animator.layer1Y += this.animator.layer1SpeedY;

		// --- Layer 0 ---
		g.drawImage(this.animator.layerImages[0], this.animator.layer0X, this.animator.layer0Y, Graphics.TOP | Graphics.LEFT);

		// --- Layer 1 ---
		g.drawImage(this.animator.layerImages[1], this.animator.layer1X, this.animator.layer1Y, Graphics.TOP | Graphics.LEFT);

		// Layer repositioning logic
		if (this.animator.layer0Y >= this.animator.layer0ResetY) {
			 // These restart positions repeat the ones set in the AnimationTask constructor, so
			 // keep both in step.
			 this.animator.layer0X = 90;
			 this.animator.layer0Y = -60;
		}
		if (this.animator.layer1Y >= this.animator.layer1ResetY) {
			this.animator.layer1X = 200;
			this.animator.layer1Y = -90;
		}
		
		// The background is drawn after the layers, so they show only where it lets them through.
		g.drawImage(this.animator.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		final int spriteX = 82;
		final int spriteY = 186;
		// The sprite is picked by the main-menu row, which relies on selectedIndex staying below
		// the five loaded images.
		g.drawImage(this.animator.spriteImages[selectedIndex], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.animator.pillarImages[this.animator.pillarFrame], spriteX + 27, spriteY - 14, Graphics.TOP | Graphics.LEFT);
	}

	// Load saved progress (bestScore, furthest stage)
	private void loadScores() {
		RecordStore store = null;
		try {
			// Attempt to load RMS record
			final int TOP_RECORD = 1;
			// saveProgress recreates the store before adding, so the single record gets ID 1. A
			// missing store or record throws and leaves both values at 0.
			store = RecordStore.openRecordStore("gbtx", true);
			byte[] data = store.getRecord(TOP_RECORD);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytesIn);
			// The read order must match saveProgress: two ints, best score first, then stage.
			this.bestScore = in.readInt();
			this.maxStage = in.readInt();
			
			store.closeRecordStore();
		} catch (Exception loadExc) {
			// A failed read still closes the store, so that saveProgress can delete it.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception closeExc) { }
		}
	}
	
	public final void run() {
		try {
			while (this.running) {
				this.introFrame++; // ~20 fps
				if (this.introFrame < 41) { // up to 40: logo
					this.repaint(); // Trigger paint
				} else if (this.introFrame < 81) { // 41 ~ 80: logo
					this.repaint(); // Trigger paint
				} else if (this.introFrame < 100) { // 81 ~ 99: menu background
					// Frame 81 swaps the logo for the menu backdrop.
					if (this.introFrame == 81) {
						this.backgroundImage = Image.createImage("/img/menu.png");
					}
					this.repaint(); // Trigger paint
				} else if (this.introFrame > 100) { // past 100: leave the intro
					this.running = false;
				}
				
				Thread.sleep(50); // animation timing tied to frame delay
			}
		} catch (Exception e) { }

		// This is set only after the loop, so paint shows just the backdrop and AnimationTask
		// stays idle until the intro is over.
		this.screenState = 1; // Game Menu
		this.introDone = true;
	}
	
	// Rebuild the current menu's item list based on active screen
	private void refreshMenuItems() {
		switch (screenState) {
			case 1: // main menu: Start, Settings, Help, About, Exit
				selectedIndex = 0;
				scrollTop = 0;
				menuIndex = 0;
				break;
			case 2: // settings: music toggle
				selectedIndex = 0;
				scrollTop = 0;
				menuIndex = 1;
				refreshMusicLabels();
				break;
			case 3: // help: static paragraphs
				wrapText("遊戲介紹:\n一個生活在\n古堡中的孤\n獨幽靈.一個\n永遠籠罩在\n陰影裏的神\n秘古堡...\n遊戲類型:\n動作冒險\n遊戲幫助:\n上鍵:跳\n左/右鍵:移動\n中鍵/5鍵:攻擊\n左軟鍵:暫停\n右軟鍵:\n返回菜單");
				textScroll = 0;
				break;
			case 4: // about: static credits
				wrapText("關於:\n產品發行商:\n  示例發行\n客服電話:\n00-0000-0000\n(週一至週五\nAM : 10:00至\nPM:6:00非假日)\n官方網站:\nwww.publish\ner.example\n開發商:\n示例開發\n官方網站:\nwww.dev.example\n  版權所有(c)");
				textScroll = 0;
				break;
			case 5: // stage select: One entry per unlocked stage (max+1)
				// Allocate new stage menu array: stages 1..max+1, Back
				menuLabels[2] = new String[maxStage + 2];
				for (int i = 0; i <= maxStage; i++) {
					menuLabels[2][i] = "Stage " + Integer.toString(i + 1);
				}
				menuLabels[2][maxStage + 1] = "Back";
				selectedIndex = 0;
				scrollTop = 0;
				menuIndex = 2;
				break;
		}
	}
	
	// Refresh music option text (On/Off)
	private void refreshMusicLabels() {
		for (int i = 0; i < menuLabels[1].length; i++) {
			// Every entry in the settings list is overwritten with On or Off.
			menuLabels[1][i] = musicOn ? "On" : "Off";
		}
	}
	
	// Return to game menu
	public final void showMenu() {
		inputReady = true;
		screenState = 1;
		refreshMenuItems();
		
		// Stop music when returning to the menu
		if (musicOn) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		
		// Show the menu
		gameMidlet.display.setCurrent(this);
	}
	
	// Persist best score and max unlocked stage (only if improved)
	public final void saveProgress(int gameScore, int stageReached) {
		// Only perform update when a new record is achieved
		if (gameScore > this.bestScore || stageReached > this.maxStage) {
			// The two values improve independently, so a further stage with a lower score keeps
			// the old best score.
			if (gameScore > this.bestScore) {
				this.bestScore = gameScore;
			}
			
			if (stageReached > this.maxStage) {
				this.maxStage = stageReached;
			}

			// Dropping the whole store makes the new record the first one, so loadScores finds it
			// at ID 1. If saving fails after this, the new values live only in memory.
			try { // Attempt RecordStore reset ---
				RecordStore.deleteRecordStore("gbtx");
			} catch (Exception deleteExc) { }

			try {
				// Save new data
				RecordStore store = RecordStore.openRecordStore("gbtx", true);
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytesOut);
				out.writeInt(this.bestScore);
				out.writeInt(this.maxStage);
				
				byte[] record = bytesOut.toByteArray();
				store.addRecord(record, 0, record.length);
				store.closeRecordStore();
			} catch (Exception saveExc) { }
		}
	}
	
	// Canvas.RIGHT confirms, Canvas.LEFT goes back
	private void handleSoftKey(int keyCode) {
		switch (screenState) {
			case 1: // --- MAIN MENU ---
				// Only the confirm key acts here
				if (keyCode != Canvas.RIGHT) return;
				
				if (this.selectedIndex == 4) { // Exit
					this.midlet.exitApp();
					return;
				}
				
				if (this.selectedIndex == 0) { // Start
					// maxStage is the index of the furthest unlocked stage
					if (this.maxStage == 0) { // Only the first stage unlocked, start it directly
						gameMidlet.stageScreen.startStage(0);
						gameMidlet.display.setCurrent(gameMidlet.stageScreen);
						// Start music on enter stage screen
						if (this.musicOn) {
							try {
								// Infinite looping (-1)
								player.setLoopCount(-1);
								player.start();
							} catch (Exception mediaExc) { }
						}
					} else {
						this.screenState = 5; // Stage selection menu (stored in menuLabels[2])
						this.refreshMenuItems(); // regenerate stage list
					}
				} else {
					// Settings/Help/About
					this.screenState = selectedIndex + 1;
					this.refreshMenuItems();
				}
				return;
			case 2: // --- SETTINGS ---
				if (keyCode == Canvas.LEFT) {
					this.screenState = 1;
					this.refreshMenuItems();
				} else {
					// The toggle only flips the flag. The player is started when a stage is
					// entered and stopped when the menu is shown.
					if (this.selectedIndex == 0) { // Music toggle row
						this.musicOn = !this.musicOn; // Toggle flag
					}
					this.refreshMusicLabels();
				}
				return;
			case 3: // HELP: Return to menu
			case 4: // ABOUT: Return to menu
				this.screenState = 1;
				this.refreshMenuItems();
				return;
			case 5: // STAGE SELECT: Back or Enter Stage
				// Any code but LEFT starts a stage unless it is RIGHT on the Back row. The row
				// index is the 0-based stage number.
				if (keyCode != Canvas.LEFT && (keyCode != Canvas.RIGHT || this.selectedIndex != (maxStage + 1))) {
					// Start selected stage: enter stage screen
					gameMidlet.stageScreen.startStage(this.selectedIndex);
					gameMidlet.display.setCurrent(gameMidlet.stageScreen);
					// Only start music when audio enabled (respect musicOn flag)
					if (!this.musicOn) return;
					try {
						// Infinite loop (-1)
						player.setLoopCount(-1);
						player.start();
					} catch (Exception mediaExc) { }
				} else { // Back (go to game menu area)
					this.screenState = 1;
					this.refreshMenuItems();
				}
				return;
		}
	}

	// --- Text wrapping (manual line breaks) ---
	private void wrapText(String str) {
		String lineBuffer = "";
		String word = "";
		
		this.textLines = new Vector();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			
			if (ch == '\n') {
				// Finish current word/line when encountering line break
				if (this.font.stringWidth(lineBuffer + word) > 142) {
					this.textLines.addElement(lineBuffer);
					this.textLines.addElement(word);
				} else {
					this.textLines.addElement(lineBuffer + word);
				}
				lineBuffer = "";
				word = "";
			} else if (ch == ' ' || ch == ',' || ch == ';' || ch == '!' || ch == '?' || ch == '/') { // Word/sentence delimiters
				// The delimiter stays attached to the word before it, so a line can end with a
				// space or comma.
				String delimitedWord = word + ch;
				if (this.font.stringWidth(lineBuffer + delimitedWord) > 142) {
					this.textLines.addElement(lineBuffer);
					lineBuffer = delimitedWord;
				} else {
					lineBuffer = lineBuffer + delimitedWord;
				}
				word = "";
			} else {
				word = word + ch;
			}
		}
		// The tail is flushed the same way, so an empty string still yields one empty line.
		if (this.font.stringWidth(lineBuffer + word) > 142) {
			this.textLines.addElement(lineBuffer);
			this.textLines.addElement(word);
		} else {
			this.textLines.addElement(lineBuffer + word);
		}
	}

	// --- Input handling ---
	public final void keyPressed(int keyCode) {
		// Any key during the intro jumps to frame 80. The run loop's next increment lands on 81
		// and still loads the menu backdrop.
		if (introFrame < 100 && this.running) { // Intro still running
			this.introFrame = 80; // skip ahead to the menu
		}
		
		// A press while input is not ready is used only to re-enable input.
		if (!this.inputReady) {
			this.inputReady = true;
			return;
		}

		// Soft keys
		if (keyCode == -6) { // Left soft key: confirm
			this.handleSoftKey(Canvas.RIGHT);
			return;
		}
		
		if (keyCode == -7) { // Right soft key: back
			this.handleSoftKey(Canvas.LEFT);
			return;
		}

		// Key mapping: numeric keys to directional
		int mappedKey = getGameAction(keyCode);
		if (keyCode == Canvas.KEY_NUM2) { // 2 key up
			mappedKey = Canvas.UP;
		}
		if (keyCode == Canvas.KEY_NUM4) { // 4 key left
			mappedKey = Canvas.LEFT;
		}
		if (keyCode == Canvas.KEY_NUM6) { // 6 key right
			mappedKey = Canvas.RIGHT;
		}
		if (keyCode == Canvas.KEY_NUM8) { // 8 key down
			mappedKey = Canvas.DOWN;
		}
		if (keyCode == Canvas.KEY_NUM5) { // 5 key fire
			mappedKey = Canvas.FIRE;
		}
		
		switch (mappedKey) {
			case Canvas.UP:
				if (screenState == 1 || screenState == 2 || screenState == 5) { // Menu/settings/stage selection
					if (this.selectedIndex <= 0) return; // already at top
					// The window follows the selection: when the selection is the top visible row,
					// the window shifts up one.
					if (this.scrollTop == this.selectedIndex) {
						this.scrollTop--; // Scroll up
					}
					this.selectedIndex--; // Move selection up
					return;
				} else if (this.screenState == 3 || this.screenState == 4) { // Text screens: adjust text scroll offset
					// textScroll is a non-positive pixel offset in steps of 10, and scrolling up
					// stops at 0.
					if (this.textScroll < 0) {
						this.textScroll += 10;
					}
					return;
				} else {
					return;
				}
			case Canvas.DOWN:
				if (this.screenState == 1 || this.screenState == 2 || this.screenState == 5) {
					if (this.selectedIndex + 1 >= this.menuLabels[this.menuIndex].length) return; // end of list
					// With 5 visible rows and scrollTop 0, moving from row 4 to row 5 gives 0 + 5
					// <= 5, so scrollTop becomes 1.
					if (this.scrollTop + this.visibleRows <= this.selectedIndex + 1) {
						this.scrollTop++; // Scroll down
					}
					this.selectedIndex++;
					return;
				} else if (this.screenState == 3 || this.screenState == 4) {
					// Scrolling stops once the rest fits the 75-pixel area. With 14-pixel lines
					// and 10 lines (140 px), it stops at -70, since -70 + 140 = 70.
					if (this.textScroll + this.textLines.size() * (this.font.getHeight() + 2) <= 75) return; // no more lines
					this.textScroll -= 10; // Scroll text down
					return;
				} else {
					return;
				}
			case Canvas.FIRE:
				this.handleSoftKey(Canvas.RIGHT);
				return;
		}
	}

	public final void paint(Graphics g) {
		if (this.backgroundImage != null) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			// Draw the background image anchored at center (Logo/menu)
			g.drawImage(this.backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		g.setFont(this.font);
		// Nothing more to draw during the intro or while input is not ready
		if (screenState == 0) return;
		if (!inputReady) return;
		
		if (this.screenState == 1 || this.screenState == 5) {
			for (int i = this.scrollTop; i < this.scrollTop + this.visibleRows; i++) {
				if (this.menuLabels[this.menuIndex].length > i) {
					if (this.selectedIndex == i) {
						// The main menu gets no highlight bar
						if (this.screenState != 1) {
							g.setColor(0xFFFFFF); // selected background color (White)
							g.fillRect(80, 90 + 15 * (i - this.scrollTop), 79, 15);
							g.setColor(0x000000); // selected text color (Black)
						}
					} else {
						g.setColor(0xFFFF60);
					}
					
					// Rows are 15 px tall starting at y 90, and text is centred in each row. A 13
					// px font sits 1 px lower.
					g.drawString(this.menuLabels[this.menuIndex][i], 80, 90 + 15 * (i - this.scrollTop) + (15 - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
			}

			// drawScene returns at once outside the main menu, so it covers nothing on the stage
			// list.
			this.drawScene(g);
		} else if (this.screenState == 3 || this.screenState == 4) {
			g.setClip(15, 90, 142, 85);
			g.setColor(0x000000);
			
			if (this.textLines != null) {
				// Draws the lines that fall inside the text area
				for (int i = 0; i < this.textLines.size(); i++) {
					if ((textScroll + (i + 1) * (font.getHeight() + 2)) < 0) continue; // above the area
					if ((textScroll + i * (font.getHeight() + 2)) >= 75) break; // below the area
					g.drawString((String) this.textLines.elementAt(i), 15, 90 + textScroll + i * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Reset the clipping to full screen
		g.setClip(0, 0, 240, 320);

		if (this.screenState == 2) {
			// The icon follows the label text written by refreshMusicLabels, not musicOn directly.
			if (menuLabels[1][0].endsWith("On")) {
				g.drawImage(this.musicOnImage, 95, 155, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.musicOffImage, 95, 155, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(this.backImage, 210, 306, Graphics.TOP | Graphics.LEFT);
		}
		
		// Draw Soft Key elements for current screen state
		if (this.softKeyLabels[this.screenState - 1][0] != null) {
			g.setColor(0xFFFFFF); // White softkey prompt backing
			g.fillRect(0, 320 - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][0]) + 3, this.font.getHeight() + 2);
			g.setColor(0x000000); // Black text
			g.drawRect(-1, 320 - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][0]) + 4, this.font.getHeight() + 3);
			g.drawString(this.softKeyLabels[this.screenState - 1][0], 1, 320 - this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		
		if (this.softKeyLabels[this.screenState - 1][1] != null) {
			// Help and About draw their panel images in place of a text prompt for the back key.
			switch (this.screenState) {
				case 3:
					g.drawImage(this.helpPanelImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.backImage, 210, 306, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawImage(this.aboutImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.backImage, 210, 306, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.setColor(0xFFFFFF); // White softkey prompt backing
					g.fillRect(240 - this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) - 4, 320 - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) + 3, this.font.getHeight() + 2);
					g.setColor(0x000000); // Black text
					g.drawRect(240 - this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) - 4, 320 - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) + 4, this.font.getHeight() + 3);
					g.drawString(this.softKeyLabels[this.screenState - 1][1], 240 - this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) - 1, 320 - this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
					break;
			}
		}
	}
}
