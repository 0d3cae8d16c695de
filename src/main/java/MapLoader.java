/*
 * Opens tile text resources from the classpath by id, and throws an IOException when the resource
 * is absent instead of returning null.
 */
import java.io.IOException;
import java.io.InputStream;

import game.engine.resource.loader.ResourceLoader;

/**
 * Opens the text resource /res/&lt;id&gt;.txt.
 */
public class MapLoader implements ResourceLoader {

	public InputStream open(int id) throws IOException {
		InputStream in = getClass().getResourceAsStream("/res/" + id + ".txt");
		if (in == null) {
			throw new IOException("no resource " + id);
		}
		return in;
	}
}
