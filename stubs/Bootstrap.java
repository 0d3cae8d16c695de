/*
 * Stand-in for the maker's framework (not the game's code): loads the text table of the
 * device's language before any text is read.
 */
public class Bootstrap {
	public static void init() {
		DeviceApi.setLanguage(DeviceApi.getDefaultLanguage());
	}
}
