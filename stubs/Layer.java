/*
 * Stand-in for the maker's engine (not the game's code): one layer of a stage, a row of sprites.
 */
public class Layer {
	private Sprite[] sprites;

	public Layer(int[] spriteIds) {
		sprites = new Sprite[spriteIds.length];
		for (int i = 0; i < spriteIds.length; i++) {
			sprites[i] = new Sprite(spriteIds[i]);
		}
	}

	public int getSpriteCount() {
		return sprites.length;
	}

	public Sprite getSprite(int index) {
		return sprites[index];
	}
}
