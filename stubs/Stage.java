/*
 * Stand-in for the maker's engine (not the game's code): a stage is a list of layers of sprite
 * ids, read as text from its resource, one layer a line.
 */
import java.io.IOException;

import game.engine.resource.loader.ResourceLoader;

public class Stage {
	private Layer[] layers;

	public Stage(int id, ResourceLoader loader) throws IOException {
		String[] lines = TextData.lines(loader.open(id));
		layers = new Layer[lines.length];
		for (int i = 0; i < lines.length; i++) {
			layers[i] = new Layer(TextData.ints(lines[i]));
		}
	}

	public int getLayerCount() {
		return layers.length;
	}

	public Layer getLayer(int index) {
		return layers[index];
	}
}
