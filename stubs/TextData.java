/*
 * Stand-in for the maker's framework (not the game's code): reads a UTF-8 text resource into
 * its non-empty lines that are not comments ('#'), and a line into its whole numbers.
 */
import java.io.IOException;
import java.io.InputStream;

public class TextData {
	public static String[] lines(InputStream in) throws IOException {
		byte[] buffer = new byte[512];
		int read;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		while ((read = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		String all = new String(bytes.toByteArray(), "UTF-8");
		java.util.Vector found = new java.util.Vector();
		int start = 0;
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				found.addElement(line);
			}
			start = end + 1;
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	public static int[] ints(String line) {
		java.util.Vector found = new java.util.Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			if (end > start) {
				found.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		int[] result = new int[found.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt((String) found.elementAt(i));
		}
		return result;
	}
}
