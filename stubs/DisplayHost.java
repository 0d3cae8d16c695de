/*
 * Stand-in for the maker's framework (not the game's code): the display the game runs on.
 */
public interface DisplayHost {
	void setLanguage(int index);
}
