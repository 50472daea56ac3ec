/*
 * Draws one frame of a sprite sheet image by shifting the whole sheet behind a clip rectangle the
 * size of one frame. A caller may fill frameTable with frame sequences, then picks a sequence with
 * setSequence and steps through it with nextFrame. Every frame change goes through setFrame, which
 * turns the frame number into zero or negative sheet offsets. draw then uses those offsets, the
 * anchor and the mirror flag to place the sheet. It also leaves the clip it found in the public
 * drawClip fields and the area it painted in the drawX, drawY, drawWidth and drawHeight fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {
	private Sprite sprite;
	/**
	 * Values above 1 treat the sheet as a grid with framesPerRow columns; 1 or less treats it as
	 * one horizontal strip of frames.
	 */
	private int sheetLayout;
	private int framesPerRow;
	private int frameWidth;
	private int frameHeight;
	private boolean mirrored;
	/**
	 * One row per sequence, each entry a frame number on the sheet; while null, setFrame takes
	 * frame numbers directly and nextFrame does nothing.
	 */
	public int[][] frameTable;
	private int sequenceIndex;
	private int frameIndex;
	private int currentFrame;
	/**
	 * Zero or negative pixel shift of the sheet that brings the current frame to the draw
	 * position; only setFrame sets these.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Subtracted from the position given to draw, so this point inside a frame lands on (x, y); it
	 * stays zero with the five-argument constructor.
	 */
	private int anchorX = 0;
	private int anchorY = 0;
	public int drawClipX;
	public int drawClipY;
	public int drawClipWidth;
	public int drawClipHeight;
	public int drawX;
	public int drawY;
	public int drawWidth;
	public int drawHeight;


	public AnimatedSprite(String filename, int frames, int sheetLayout,
			int frameWidth, int frameHeight,
			int anchorX, int anchorY) {
		loadSprite(filename, frames, sheetLayout, frameWidth, frameHeight);
		setAnchor(anchorX, anchorY);
	}

	public AnimatedSprite(String filename, int frames, int sheetLayout,
			int frameWidth, int frameHeight) {
		loadSprite(filename, frames, sheetLayout, frameWidth, frameHeight);
	}

	private void loadSprite(String filename, int frames, int sheetLayout,
			int frameWidth, int frameHeight) {
		try {
			sprite = new Sprite(Image.createImage(filename));
		} catch (Exception e) {
			// A missing image leaves a blank sprite, so drawing it shows nothing.
			sprite = new Sprite(Image.createRGBImage(new int[1], 1, 1, true));
		}
		this.sheetLayout = sheetLayout;
		this.framesPerRow = frames;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// With sequence 0 and both offsets still zero, the sheet's first frame shows before any
		// setFrame call.
		sequenceIndex = 0;
		frameIndex = 0;
		currentFrame = 0;
		mirrored = false;
	}


	private void setAnchor(int anchorX, int anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public final void setMirrored(boolean value) {
		mirrored = value;
		if (mirrored) {
			sprite.setTransform(Sprite.TRANS_MIRROR);
		} else {
			sprite.setTransform(Sprite.TRANS_NONE);
		}
	}

	public final void setSequence(int sequence) {
		// Asking for the current sequence again returns early, so a running animation keeps its
		// place instead of restarting.
		if (sequence == sequenceIndex) {
			return;
		}
		sequenceIndex = sequence;
		frameIndex = 0;
		setFrame(0);
	}

	public final void setFrame(int frame) {
		try {
			if (null == frameTable) {
				currentFrame = frame;
				frameIndex = frame;
			} else {
				// For example, with frameTable {{4, 5, 6}}, sequence 0 and frame 2 give sheet
				// frame 6.
				currentFrame = frameTable[sequenceIndex][frame];
				frameIndex = frame;
			}
		} catch (Exception e) {
			// An index outside the sequence falls back to its first entry, or to frame 0 when
			// there is no table.
			if (null == frameTable) {
				frameIndex = 0;
				currentFrame = 0;
			} else {
				frameIndex = 0;
				currentFrame = frameTable[sequenceIndex][0];
			}
		}

		// Now we have the correct frame, depending on the sheet layout
		// we calculate the drawing offsets.
		if (sheetLayout > 1) {
			// For example, with framesPerRow 4 and 16x16 frames, frame 6 is column 2, row 1,
			// giving offsetX -32 and offsetY -16.
			offsetX = -((currentFrame % framesPerRow) * frameWidth);
			offsetY = -((currentFrame / framesPerRow) * frameHeight);
		} else {
			// In a strip, frame 3 with 16 px frames gives offsetX -48.
			offsetX = -(currentFrame * frameWidth);
			offsetY = 0;
		}
	}

	public final void nextFrame() {
		if (null == frameTable) {
			return;
		}

		frameIndex++;

		// Stepping past the end of the sequence wraps to index 0, so sequences loop.
		if (frameIndex >= frameTable[sequenceIndex].length) {
			setFrame(0);
		} else {
			setFrame(frameIndex);
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// Nothing is drawn when the frame box, after the anchor shift, lies wholly off one side of
		// the screen.
		if (((x - anchorX) > GameCore.screenWidth) || ((y - anchorY) > GameCore.screenHeight) || ((x - anchorX + frameWidth) < 0) || ((y - anchorY + frameHeight) < 0)) {
			return;
		} else {
			drawClipX = g.getClipX();
			drawClipY = g.getClipY();
			drawClipWidth = g.getClipWidth();
			drawClipHeight = g.getClipHeight();
			drawX = x - anchorX;
			drawY = y - anchorY;
			drawHeight = frameHeight;
			// The width is cut at the right screen edge, and the height at the bottom of the
			// current clip.
			if (x - anchorX + frameWidth > GameCore.screenWidth) {
				drawWidth = GameCore.screenWidth - (x - anchorX);
			} else {
				drawWidth = frameWidth;
			}

			if (drawY > drawClipY + drawClipHeight) {
				return; // Starts below the current clip
			}
			if (drawY + drawHeight > drawClipY + drawClipHeight) {
				drawHeight = drawClipY + drawClipHeight - (drawY);
			}
			g.setClip(drawX,
					drawY,
					drawWidth,
					drawHeight);
			if (mirrored) // Mirrored frames are positioned from the frame's right edge
			{
				// For example, with offsetX -32, frameWidth 16, x 100 and anchorX 0, the reference
				// pixel goes to 100 + 32 + 15 = 147.
				sprite.setRefPixelPosition(x - offsetX + frameWidth - 1 - anchorX,
						y + offsetY - anchorY);
			} else {
				sprite.setRefPixelPosition(x + offsetX - anchorX,
						y + offsetY - anchorY);
			}
			sprite.paint(g);
			// Restoring the saved clip keeps later drawing on g from being confined to this
			// frame's box.
			g.setClip(drawClipX,
					drawClipY,
					drawClipWidth,
					drawClipHeight);
		}
	}
}
