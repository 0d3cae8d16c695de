/*
 * Stand-in for the maker's framework (not the game's code): loads image /img/<id>.png, and as
 * no art ships, gives every other id a blank placeholder in one flat colour: a strip of
 * FRAMES square frames. Id -1 gives no image (an empty sprite).
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {
	public static final int FRAME_SIZE = 16;

	public static final int FRAMES = 8;

	public static Image load(int id, boolean unused) {
		if (id == -1) {
			return null;
		}
		try {
			return Image.createImage("/img/" + id + ".png");
		} catch (IOException e) {
			Image image = Image.createImage(FRAME_SIZE * FRAMES, FRAME_SIZE);
			Graphics g = image.getGraphics();
			g.setColor((id * 0x9E3779B1) >>> 8 & 0x7F7F7F | 0x404040);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			return image;
		}
	}
}
