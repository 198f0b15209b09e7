package quanefen.toruslw;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Stack;

/**
 * Helpers shared by the client and the server.
 */
final class TorusUtils {

	/**
	 * Property that marks the current node in the SGF text written by {@link Board#saveString}.
	 */
	static final String CURRENT = "TC";

	private static final SecureRandom RANDOM = new SecureRandom();

	private TorusUtils() {
	}

	/**
	 * Wraps a coordinate onto the board.
	 *
	 * @param n coordinate, negative ones too
	 * @param size board size
	 * @return n wrapped into 0..size-1
	 */
	static int mod(int n, int size) {
		return Math.floorMod(n, size);
	}

	/**
	 * @return a fresh random salt as hexadecimal text
	 */
	static String makeSalt() {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return HexFormat.of().formatHex(salt);
	}

	/**
	 * Hashes a password with its salt.
	 *
	 * @param password the password
	 * @param salt the salt from {@link #makeSalt()}
	 * @return the SHA-256 digest as hexadecimal text
	 * @throws NoSuchAlgorithmException if SHA-256 is not available
	 */
	static String hash(String password, String salt) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Compares two dotted versions number by number, a missing number counting as 0.
	 *
	 * @return negative, zero or positive as a is older, the same or newer than b
	 * @throws NumberFormatException if a part is not a number or a version is missing
	 */
	static int versionCompare(String a, String b) {
		if (a == null || b == null) {
			throw new NumberFormatException("Missing version");
		}
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int an = i < as.length ? Integer.parseInt(as[i]) : 0;
			int bn = i < bs.length ? Integer.parseInt(bs[i]) : 0;
			if (an != bn) {
				return Integer.compare(an, bn);
			}
		}
		return 0;
	}

	/**
	 * Sets a property as the good-for buttons do: GB and GW clear each other, and the key GBWC
	 * clears both.
	 */
	static void setProp(Board b, String key, String value) {
		if (key.equals("GBWC")) {
			b.clearProp("GB");
			b.clearProp("GW");
			return;
		}
		if (key.equals("GB")) {
			b.clearProp("GW");
		} else if (key.equals("GW")) {
			b.clearProp("GB");
		}
		b.setProp(key, value);
	}

	/**
	 * Reads an SGF game tree, tabs standing for newlines, as {@link Board#saveString} writes it.
	 *
	 * @param sgf the SGF text
	 * @return the node marked as current, else the root; null if the text can't be read or a move
	 *         is refused
	 */
	static Board loadSgf(String sgf) {
		try {
			String s = sgf.replace('\t', '\n');
			// Each '(' remembers the node its variation branches from.
			Stack<Board> variations = new Stack<Board>();
			Board root = null;
			Board node = null;
			Board current = null;
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i++);
				if (c == '(') {
					variations.push(node);
				} else if (c == ')') {
					node = variations.pop();
				} else if (c == ';') {
					ArrayList<String[]> props = new ArrayList<String[]>();
					while (true) {
						i = skipSpace(s, i);
						if (i >= s.length() || !Character.isUpperCase(s.charAt(i))) {
							break;
						}
						int start = i;
						while (Character.isUpperCase(s.charAt(i))) {
							i++;
						}
						String key = s.substring(start, i);
						i = skipSpace(s, i);
						if (s.charAt(i) != '[') {
							return null;
						}
						while (i < s.length() && s.charAt(i) == '[') {
							StringBuilder value = new StringBuilder();
							i++;
							while (s.charAt(i) != ']') {
								if (s.charAt(i) == '\\') {
									i++;
								}
								value.append(s.charAt(i++));
							}
							i++;
							props.add(new String[]{key, value.toString()});
							i = skipSpace(s, i);
						}
					}
					if (node == null) {
						int size = 9;
						for (String[] p : props) {
							if (p[0].equals("SZ")) {
								size = Integer.parseInt(p[1].trim());
							}
						}
						root = new Board(size);
						node = root;
					}
					for (String[] p : props) {
						if (p[0].equals("B") || p[0].equals("W")) {
							int x = Torus.charToInt(p[1].substring(0, 1));
							int y = Torus.charToInt(p[1].substring(1));
							node = x < 0 || y < 0 ? null : node.addPiece(p[0].equals("B"), x, y, true);
							if (node == null) {
								return null;
							}
						}
					}
					for (String[] p : props) {
						if (p[0].equals(CURRENT)) {
							current = node;
						} else if (!p[0].equals("B") && !p[0].equals("W")) {
							node.setProp(p[0], p[1]);
						}
					}
				}
			}
			return current != null ? current : root;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/**
	 * @return the index of the first character at or after i that is not whitespace
	 */
	private static int skipSpace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}
}
