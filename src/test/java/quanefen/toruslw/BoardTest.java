/*
 * Tests the torus rules and the SGF record through Board and TorusUtils alone. Positions are built
 * by playing checked moves from an empty 9×9 root. The tests then check captures across the
 * wrapped edges, refused moves, and a saveString–loadSgf round trip that keeps variations, escaped
 * comments and the current node.
 */
package quanefen.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoardTest {

	/**
	 * Plays moves {color, x, y}, color 1 for black, each checked by the rules.
	 */
	private static Board play(Board b, int[]... moves) {
		// A refused move gives null, so each listed move must be legal in turn.
		for (int[] m : moves) {
			b = b.addPiece(m[0] == 1, m[1], m[2], true);
		}
		return b;
	}

	@Test
	void captureAcrossTheWrappedEdgeWins() {
		// Black's (1,0), (8,0) and (0,1) leave white's (0,0) one liberty, at (0,8).
		Board b = play(new Board(9), new int[]{1, 1, 0}, new int[]{0, 0, 0}, new int[]{1, 8, 0}, new int[]{0, 5, 5}, new int[]{1, 0, 1}, new int[]{0, 5, 6});
		assertEquals(0, b.getWin());
		assertTrue(b.getTurn());
		// y = -1 wraps to 8 and fills that last liberty.
		Board won = b.addPiece(true, 0, -1, true);
		assertEquals(1, won.getWin());
		assertEquals(0, won.getState(0, 0));
		assertEquals(8, won.getLastPlayedY());
		assertEquals(1, won.getState(-1, 0));
		// The board played on stays as it was.
		assertEquals(-1, b.getState(0, 0));
	}

	@Test
	void occupiedPointAndSuicideAreRefusedButASuicideThatCapturesIsAllowed() {
		Board b = play(new Board(9), new int[]{1, 1, 0}, new int[]{0, 4, 4}, new int[]{1, 8, 0}, new int[]{0, 4, 5}, new int[]{1, 0, 1}, new int[]{0, 4, 6}, new int[]{1, 0, 8});
		// -8 wraps to 1, where black already stands.
		assertTrue(b.check(false, -8, 0).getKey());
		assertFalse(b.check(false, -8, 0).getValue().isEmpty());
		// (0, 0) is ringed by black and captures nothing, so it is suicide.
		assertTrue(b.check(false, 0, 0).getKey());
		assertNull(b.addPiece(false, 0, 0, true));
		assertEquals(0, b.getChildrenNum());

		// White's stone at (1, 0) has no liberty of its own but takes black's (0, 0).
		Board c = play(new Board(9), new int[]{1, 0, 0}, new int[]{0, 8, 0}, new int[]{1, 2, 0}, new int[]{0, 0, 8}, new int[]{1, 1, 1}, new int[]{0, 0, 1}, new int[]{1, 1, 8});
		assertFalse(c.check(false, 1, 0).getKey());
		Board won = c.addPiece(false, 1, 0, true);
		assertEquals(-1, won.getWin());
		assertEquals(0, won.getState(0, 0));
		assertEquals(-1, won.getState(1, 0));
	}

	@Test
	void sgfRoundTripKeepsVariationsCommentsAndTheCurrentNode() {
		Board root = new Board(9);
		root.setProp("GC", "a game");
		Board main = play(root, new int[]{1, 2, 3}, new int[]{0, 4, 5});
		// Brackets, a backslash and a newline exercise the escaping both ways.
		main.setProp("C", "a:see [this] \\ here\nb:and ]");
		// Playing from black's move gives that node two children, with the main line first.
		Board variation = play(main.getParent(), new int[]{0, 6, 7});
		TorusUtils.setProp(variation, "GW", "2");
		String sgf = root.saveString(variation.getID());

		// As a LOAD line or a MAKE_GAME file, with tabs for newlines.
		Board loaded = TorusUtils.loadSgf(sgf.replace('\n', '\t'));
		assertEquals(6, loaded.getLastPlayedX());
		assertEquals("2", loaded.getProp("GW").get(1));
		Board loadedRoot = loaded.getParent().getParent();
		assertNull(loadedRoot.getParent());
		assertEquals(2, loaded.getParent().getChildrenNum());
		assertEquals(main.getProp("C").get(1), loaded.getParent().getChild(0).getProp("C").get(1));
		assertEquals(sgf, loadedRoot.saveString(loaded.getID()));
		// With no mark, the root is the current node.
		assertNull(TorusUtils.loadSgf(sgf.replace("TC[]", "")).getParent());
	}

	@Test
	void loadSgfGivesNullForUnreadableTextAndRefusedMoves() {
		assertNull(TorusUtils.loadSgf("not a game"));
		assertNull(TorusUtils.loadSgf("(;SZ[9];B[zz])"));
		// The reader runs past the end of the text, and the caught exception gives null.
		assertNull(TorusUtils.loadSgf("(;C[unclosed)"));
		// The second move lands on the point the first one took.
		assertNull(TorusUtils.loadSgf("(;SZ[9];B[aa];W[aa])"));
	}
}
