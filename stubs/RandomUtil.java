/*
 * Stand-in for the maker's framework (not the game's code): random numbers.
 */
import java.util.Random;

public class RandomUtil {
	private static Random random = new Random();

	/** 0 to bound - 1. */
	public static int nextInt(int bound) {
		return random.nextInt(bound);
	}

	/** low to high, both included. */
	public static int between(int low, int high) {
		return low + random.nextInt(high - low + 1);
	}
}
