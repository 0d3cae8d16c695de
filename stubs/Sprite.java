/*
 * Stand-in for the maker's engine (not the game's code): a stage sprite, whose image is loaded
 * on demand through ImageLoader.
 */
import javax.microedition.lcdui.Image;

import game.engine.resource.loader.ResourceLoader;

public class Sprite {
	private int id;

	private Image image;

	public Sprite(int id) {
		this.id = id;
	}

	public void load(ResourceLoader loader) {
		image = ImageLoader.load(id, false);
	}
}
