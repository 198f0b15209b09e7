package quanefen.toruslw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A position on the torus and a node of the game-record tree. Black is {@code true} and moves
 * first; a move that captures wins the game.
 */
class Board {

	/**
	 * Source of the IDs, so each Board made while the program runs has its own.
	 */
	private static final AtomicInteger nextID = new AtomicInteger();

	private final int id = nextID.getAndIncrement();
	private final int size;
	/**
	 * 1 black stone, -1 white stone, 0 empty, indexed [x][y].
	 */
	private final int[][] state;
	/**
	 * The colour to move, true for black.
	 */
	private final boolean turn;
	/**
	 * 1 once black has captured, -1 once white has, 0 otherwise.
	 */
	private int win;
	private final int lastPlayedX, lastPlayedY;
	private final Board parent;
	/**
	 * Child 0 is the main line, the others variations in the order they were made.
	 */
	private final ArrayList<Board> children = new ArrayList<Board>();
	/**
	 * Each property as a list of its key and its value, in the order they were first set.
	 */
	private final LinkedHashMap<String, ArrayList<Object>> props = new LinkedHashMap<String, ArrayList<Object>>();

	/**
	 * Makes an empty root, black to move.
	 *
	 * @param size the board's width and height
	 */
	Board(int size) {
		this(size, new int[size][size], true, -1, -1, null);
	}

	private Board(int size, int[][] state, boolean turn, int lastPlayedX, int lastPlayedY, Board parent) {
		this.size = size;
		this.state = state;
		this.turn = turn;
		this.lastPlayedX = lastPlayedX;
		this.lastPlayedY = lastPlayedY;
		this.parent = parent;
	}

	/**
	 * Tells whether a move is refused.
	 *
	 * @param color the mover, true for black
	 * @param x column, wrapped onto the board
	 * @param y row, wrapped onto the board
	 * @return true and the reason if the move is refused, else false
	 */
	Pair<Boolean, String> check(boolean color, int x, int y) {
		x = mod(x);
		y = mod(y);
		if (state[x][y] != 0) {
			return new Pair<Boolean, String>(true, "That point is already taken.");
		}
		int[][] after = copyState();
		after[x][y] = color ? 1 : -1;
		if (!capture(after, x, y) && liberties(after, x, y, new boolean[size][size]) == 0) {
			return new Pair<Boolean, String>(true, "That move would be suicide.");
		}
		return new Pair<Boolean, String>(false, "");
	}

	/**
	 * Plays a move as a new child of this board, which stays as it was.
	 *
	 * @param verify whether to refuse a move that {@link #check} refuses
	 * @return the new board, or null if verify is true and the move is refused
	 */
	Board addPiece(boolean color, int x, int y, boolean verify) {
		x = mod(x);
		y = mod(y);
		if (verify && check(color, x, y).getKey()) {
			return null;
		}
		int[][] after = copyState();
		after[x][y] = color ? 1 : -1;
		Board child = new Board(size, after, !color, x, y, this);
		if (capture(after, x, y)) {
			child.win = color ? 1 : -1;
		}
		children.add(child);
		return child;
	}

	/**
	 * Removes the enemy groups next to (x, y) that have no liberties left.
	 *
	 * @return whether anything was captured
	 */
	private boolean capture(int[][] s, int x, int y) {
		boolean captured = false;
		for (int[] n : neighbours(x, y)) {
			if (s[n[0]][n[1]] == -s[x][y] && liberties(s, n[0], n[1], new boolean[size][size]) == 0) {
				remove(s, n[0], n[1], s[n[0]][n[1]]);
				captured = true;
			}
		}
		return captured;
	}

	/**
	 * Counts the empty points next to the group at (x, y), an empty point once for each stone it
	 * touches.
	 */
	private int liberties(int[][] s, int x, int y, boolean[][] seen) {
		seen[x][y] = true;
		int count = 0;
		for (int[] n : neighbours(x, y)) {
			if (s[n[0]][n[1]] == 0) {
				count++;
			} else if (s[n[0]][n[1]] == s[x][y] && !seen[n[0]][n[1]]) {
				count += liberties(s, n[0], n[1], seen);
			}
		}
		return count;
	}

	private void remove(int[][] s, int x, int y, int color) {
		if (s[x][y] == color) {
			s[x][y] = 0;
			for (int[] n : neighbours(x, y)) {
				remove(s, n[0], n[1], color);
			}
		}
	}

	private int[][] neighbours(int x, int y) {
		return new int[][]{{mod(x + 1), y}, {mod(x - 1), y}, {x, mod(y + 1)}, {x, mod(y - 1)}};
	}

	private int[][] copyState() {
		int[][] copy = new int[size][];
		for (int i = 0; i < size; i++) {
			copy[i] = state[i].clone();
		}
		return copy;
	}

	private int mod(int n) {
		return TorusUtils.mod(n, size);
	}

	/**
	 * @return 1 black stone, -1 white stone, 0 empty; x and y are wrapped onto the board
	 */
	int getState(int x, int y) {
		return state[mod(x)][mod(y)];
	}

	boolean getTurn() {
		return turn;
	}

	int getWin() {
		return win;
	}

	int getLastPlayedX() {
		return lastPlayedX;
	}

	int getLastPlayedY() {
		return lastPlayedY;
	}

	int getID() {
		return id;
	}

	Board getParent() {
		return parent;
	}

	boolean hasChildren() {
		return !children.isEmpty();
	}

	int getChildrenNum() {
		return children.size();
	}

	Board getChild(int i) {
		return children.get(i);
	}

	boolean hasProp(String key) {
		return props.containsKey(key);
	}

	/**
	 * @return a list of the key and its value, or null if the property is not set
	 */
	ArrayList<Object> getProp(String key) {
		return props.get(key);
	}

	void setProp(String key, String value) {
		ArrayList<Object> prop = new ArrayList<Object>();
		prop.add(key);
		prop.add(value);
		props.put(key, prop);
	}

	void clearProp(String key) {
		props.remove(key);
	}

	/**
	 * Writes the tree from this board down as SGF text, with variations in parentheses.
	 *
	 * @param currentId ID of the board to mark as the current one
	 * @return the SGF text
	 */
	String saveString(int currentId) {
		StringBuilder s = new StringBuilder("(");
		appendNodes(s, currentId);
		return s.append(")").toString();
	}

	/**
	 * Appends this board and its main line, then each variation where the line splits.
	 */
	private void appendNodes(StringBuilder s, int currentId) {
		Board b = this;
		while (true) {
			s.append(";");
			if (b.parent != null) {
				// The colour that moved is the one not to move now.
				s.append(b.turn ? "W[" : "B[").append(Torus.intToChar(b.lastPlayedX)).append(Torus.intToChar(b.lastPlayedY)).append("]");
			}
			for (ArrayList<Object> prop : b.props.values()) {
				// A property set to null, such as an unknown user name, is left out.
				if (prop.get(1) != null) {
					s.append(prop.get(0)).append("[").append(prop.get(1).toString().replace("\\", "\\\\").replace("]", "\\]")).append("]");
				}
			}
			if (b.id == currentId) {
				s.append(TorusUtils.CURRENT).append("[]");
			}
			if (b.children.size() != 1) {
				break;
			}
			b = b.children.get(0);
		}
		if (b.children.size() > 1) {
			for (Board child : b.children) {
				s.append("\n(");
				child.appendNodes(s, currentId);
				s.append(")");
			}
		}
	}

	/**
	 * Draws this position for the record tree, with its good-for mark if it has one.
	 *
	 * @param pixels width and height of the picture
	 * @param fontSize size of the good-for mark
	 * @return the picture
	 */
	Image draw(int pixels, int fontSize) {
		BufferedImage image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
		g.setColor(new Color(255, 230, 140));
		g.fillRect(0, 0, pixels, pixels);
		double spacing = (double) pixels / size;
		g.setColor(Color.black);
		for (int e = 0; e < size; e++) {
			int at = (int) ((e + 0.5) * spacing);
			g.drawLine(at, 0, at, pixels);
			g.drawLine(0, at, pixels, at);
		}
		int stone = Math.max((int) spacing, 1);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				if (state[x][y] != 0) {
					g.setColor(state[x][y] == 1 ? Color.black : Color.white);
					g.fillOval((int) (x * spacing), (int) (y * spacing), stone, stone);
				}
			}
		}
		String mark = "";
		if (hasProp("GB")) {
			mark = "2".equals(getProp("GB").get(1)) ? "BB" : "B";
		} else if (hasProp("GW")) {
			mark = "2".equals(getProp("GW").get(1)) ? "WW" : "W";
		}
		if (!mark.isEmpty()) {
			g.setColor(Color.red);
			g.setFont(new Font("default", Font.BOLD, fontSize));
			g.drawString(mark, (pixels - g.getFontMetrics().stringWidth(mark)) / 2, (pixels + fontSize) / 2);
		}
		g.dispose();
		return image;
	}
}
