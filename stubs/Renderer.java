/*
 * Stand-in for the maker's engine (not the game's code): the renderer is only created by the
 * game, with its first sprite id and loader, and never called; it keeps both.
 */
import game.engine.resource.loader.ResourceLoader;

public class Renderer {
	private int baseId;

	private ResourceLoader loader;

	public Renderer(int baseId, ResourceLoader loader) {
		this.baseId = baseId;
		this.loader = loader;
	}
}
