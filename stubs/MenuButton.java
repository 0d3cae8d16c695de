/*
 * Stand-in for the maker's framework (not the game's code): an animated sprite over an image
 * strip of square frames, drawn centred on a point. An animation plays its frame range at
 * FRAME_TIME per frame, looping or stopping on its last frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuButton {
	public static final int FRAME_TIME = 250;

	private Image image;

	private int frame;

	private int first;

	private int last = -1;

	private boolean loop;

	private int elapsed;

	public MenuButton() {
	}

	public MenuButton(Image image) {
		this.image = image;
	}

	public MenuButton(int id) {
		this(ImageLoader.load(id, true));
	}

	public int getWidth() {
		return image == null ? 0 : image.getHeight();
	}

	public int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	/** The number of frames in the image. */
	public int getLength() {
		return image == null ? 0 : image.getWidth() / image.getHeight();
	}

	public int getLastFrame() {
		return getLength();
	}

	public void setFrame(int index) {
		frame = Math.max(0, Math.min(index, getLength() - 1));
		elapsed = (frame - first) * FRAME_TIME;
	}

	public void setPhase(int index) {
		setFrame(index);
	}

	public void setFrameRange(int start, int end, boolean looping) {
		first = start;
		last = end;
		loop = looping;
		setSequence(0);
	}

	public void configureSequence(int start, int end, boolean looping) {
		setFrameRange(start, end, looping);
	}

	/** Restarts the animation at the first frame of its range. */
	public void setSequence(int unused) {
		elapsed = 0;
		frame = first;
	}

	private int end() {
		return last < 0 ? getLength() - 1 : Math.min(last, getLength() - 1);
	}

	public void update(int dt) {
		int count = end() - first + 1;
		if (count <= 0) {
			return;
		}
		elapsed += dt;
		int step = elapsed / FRAME_TIME;
		frame = first + (loop ? step % count : Math.min(step, count - 1));
	}

	public void advance(int dt) {
		update(dt);
	}

	public void animate(int dt) {
		update(dt);
	}

	/** A stopping animation is finished once its last frame has been shown for FRAME_TIME. */
	public boolean isFinished() {
		return !loop && elapsed >= (end() - first + 1) * FRAME_TIME;
	}

	public boolean isDone() {
		return isFinished();
	}

	/** Gives the target this sprite's image and animation, restarted. */
	public void applyTo(MenuButton target) {
		target.image = image;
		target.first = first;
		target.last = last;
		target.loop = loop;
		target.setSequence(0);
	}

	public void setTarget(MenuButton target) {
		applyTo(target);
	}

	public void restore(MenuButton target) {
		applyTo(target);
	}

	public void paint(Graphics g, int x, int y) {
		if (image != null) {
			int size = image.getHeight();
			g.drawRegion(image, frame * size, 0, size, size, Sprite.TRANS_NONE, x, y,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void drawAt(int x, int y) {
		paint(DeviceApi.getScreenGraphics().getGraphics(), x, y);
	}

	public void release() {
		image = null;
	}

	public void dispose() {
		release();
	}
}
