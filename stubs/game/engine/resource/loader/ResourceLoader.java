/*
 * Stand-in for the maker's engine (not the game's code): the loader the engine's
 * stage, sprites and renderer read their resources through, by numeric id.
 */
package game.engine.resource.loader;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceLoader {
	/** Opens the resource with this id; throws IOException when there is none. */
	InputStream open(int id) throws IOException;
}
