/*
 * Holds the positions, speeds and frame counters for the animated main-menu scene, and loads its
 * images once at construction. After the canvas sets introDone, each timer tick advances the frame
 * counters and requests a repaint. The canvas's drawing code moves and resets the layer
 * coordinates itself.
 */
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

public final class AnimationTask extends TimerTask {

	public final GameCanvas canvas;
	public short layer0X, layer0Y, layer1X, layer1Y;
	public byte layer0SpeedX, layer0SpeedY, layer1SpeedX, layer1SpeedY;
	public short layer0ResetY, layer1ResetY;
	public Image background;
	public Image[] spriteImages; // {m0, m1, m2, m3, m4}
	public byte spriteFrame; // 0~3
	public Image[] pillarImages; // {p0, p1, p2}
	public Image[] layerImages; // {lx0, lx1}
	public byte pillarFrame; // 0~2
	public byte spriteAltFrame; // 0~1
	public boolean started;
	
	public AnimationTask(GameCanvas parent) {
		canvas = parent;
		
		layer0X = 90;
		layer0Y = -60;
		layer1X = 200;
		layer1Y = -90;
		layer0SpeedX = -4;
		layer0SpeedY = 5;
		layer1SpeedX = -2;
		layer1SpeedY = 3;
		layer0ResetY = 230;
		layer1ResetY = 230;

		pillarImages = new Image[3];
		layerImages = new Image[2];
		spriteImages = new Image[5];

		// Load background image
		try {
			background = Image.createImage("/img/menu2.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Load layers, pillars and sprites
		for (int i = 0; i < 5; i++) {
			// The loop makes five passes: every pass loads a sprite (m0 to m4), the first three
			// also load pillars p0 to p2, and the first two load layers lx0 and lx1. A failed load
			// leaves its slot null.
			if (i < 3) {
				if (i < 2) {
					try {
						layerImages[i] = Image.createImage("/img/lx" + i + ".png");
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				try {
					pillarImages[i] = Image.createImage("/img/p" + i + ".png");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			try {
				spriteImages[i] = Image.createImage("/img/m" + i + ".png");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public final void run() {
		if (!canvas.introDone) return;
		
		if (++spriteFrame > 3) spriteFrame = 0;

		// This runs once every four ticks, so pillarFrame repeats every twelve ticks and
		// spriteAltFrame every eight.
		if (spriteFrame == 3) {
			if (++pillarFrame > 2) pillarFrame = 0;

			if (++spriteAltFrame > 1) spriteAltFrame = 0;
		}

		started = true;
		
		canvas.repaint();
	}
}
