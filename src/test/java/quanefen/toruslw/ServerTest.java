package quanefen.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's jobs, through a headless Server process and its socket protocol.
 */
@Timeout(60)
class ServerTest {

	@TempDir
	Path dir;
	private Process server;
	private int port;
	private final ArrayList<Client> clients = new ArrayList<Client>();

	@BeforeEach
	void startServer() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "quanefen.toruslw.Server", Integer.toString(port));
		pb.directory(dir.toFile());
		pb.environment().remove("DISPLAY");
		pb.redirectErrorStream(true);
		Path out = dir.resolve("server-out-" + port + ".txt");
		pb.redirectOutput(out.toFile());
		server = pb.start();
		while (!Files.readString(out).contains("Torus server is running on port " + port + ".")) {
			assertTrue(server.isAlive(), Files.readString(out));
			Thread.sleep(50);
		}
	}

	@AfterEach
	void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		for (Client c : clients) {
			c.socket.close();
		}
		clients.clear();
	}

	/**
	 * One connection, read and written a line a message as the client does.
	 */
	private class Client {
		final Socket socket = new Socket("localhost", port);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		String name;

		Client() throws IOException {
			socket.setSoTimeout(10000);
			clients.add(this);
		}

		void send(String line) {
			out.println(line);
		}

		/**
		 * Reads up to the first line that matches, passing over the others.
		 */
		String expect(Predicate<String> match) throws IOException {
			long deadline = System.currentTimeMillis() + 10000;
			String line;
			do {
				assertTrue(System.currentTimeMillis() < deadline, "no such line in 10 s");
				line = in.readLine();
				assertNotNull(line, "connection closed");
			} while (!match.test(line));
			return line;
		}

		String expect(String prefix) throws IOException {
			return expect(l -> l.startsWith(prefix));
		}

		/**
		 * Reads up to the first LOAD whose game matches, and returns its current board.
		 */
		Board load(Predicate<Board> match) throws IOException {
			return TorusUtils.loadSgf(expect(l -> l.startsWith("LOAD ") && match.test(TorusUtils.loadSgf(l.substring(5)))).substring(5));
		}

		/**
		 * Sends a line that a player in a game has answered, so all sent before it is done.
		 */
		void sync() throws IOException {
			send("SPECTATE " + name);
			expect("UNSPECTATE");
		}

		/**
		 * The same for a user who is not playing.
		 */
		void syncInLobby() throws IOException {
			send("SALT_QUERY x");
			expect("SALT_QUERY");
		}

		/**
		 * Reads for 2.5 s and fails on a LOAD, which a game's timer sends every second.
		 */
		void expectNoLoad() throws IOException {
			socket.setSoTimeout(2500);
			try {
				String line;
				while ((line = in.readLine()) != null) {
					assertFalse(line.startsWith("LOAD"), line);
				}
			} catch (SocketTimeoutException expected) {
				// Nothing but the lobby for 2.5 s.
			}
		}
	}

	private static String password(String name) {
		return name + "-secret";
	}

	/**
	 * Connects and waits to be asked to log in, as the client does before it sends anything.
	 */
	private Client connect() throws IOException {
		Client c = new Client();
		c.expect("LOGIN_QUERY");
		return c;
	}

	/**
	 * Connects and makes a new user, who is then in the lobby.
	 */
	private Client user(String name) throws Exception {
		Client c = connect();
		String salt = TorusUtils.makeSalt();
		c.send("NEWPLAYER " + name + " " + TorusUtils.hash(password(name), salt) + " " + salt);
		c.expect("MESSAGE Profile created!");
		c.name = name;
		return c;
	}

	/**
	 * The maker makes a game of the mode with the load string, the joiner asks to join and the
	 * maker accepts; in a casual game the maker asks for black and the joiner for white.
	 *
	 * @return whether the maker is black
	 */
	private boolean startGame(Client maker, Client joiner, String mode) throws Exception {
		maker.send("MAKE_GAME " + mode);
		joiner.expect(l -> l.startsWith("PUSH_LOBBY") && l.split(" ")[2].equals("1"));
		joiner.send("JOIN " + maker.name);
		maker.expect("JOIN_QUERY " + joiner.name);
		maker.send("CONFIRM_JOIN " + joiner.name);
		// The joiner's CONFIRM_JOIN comes once the server lists the game, which answers and moves
		// wait for; in a casual game it comes before the colours, else after START.
		if (mode.equals("0")) {
			joiner.expect("CONFIRM_JOIN " + maker.name);
			maker.send("COLOR_ANSWER 1");
			maker.sync();
			joiner.send("COLOR_ANSWER -1");
		}
		boolean makerBlack = maker.expect("SET_COLOR").equals("SET_COLOR 1");
		assertEquals(makerBlack ? "SET_COLOR 0" : "SET_COLOR 1", joiner.expect("SET_COLOR"));
		maker.expect("START");
		joiner.expect(mode.equals("0") ? "START" : "CONFIRM_JOIN " + maker.name);
		return makerBlack;
	}

	/**
	 * Plays a move and waits for the mover's LOAD that shows it, then for the server to finish
	 * the move: the game's timer may send that LOAD first, and the opponent's move must not
	 * overlap it.
	 */
	private Board move(Client c, int x, int y) throws IOException {
		c.send("MOVE " + x + " " + y);
		Board b = c.load(l -> l.getLastPlayedX() == x && l.getLastPlayedY() == y);
		c.sync();
		return b;
	}

	/**
	 * From white's turn, white's (0, 0) is surrounded across both wrapped edges and black
	 * captures it.
	 */
	private void capture(Client black, Client white) throws IOException {
		int[][] moves = {{0, 0}, {1, 0}, {5, 5}, {8, 0}, {5, 6}, {0, 1}, {5, 7}, {0, 8}};
		for (int i = 0; i < moves.length; i++) {
			move(i % 2 == 0 ? white : black, moves[i][0], moves[i][1]);
		}
	}

	private String userData() throws IOException {
		return Files.readString(dir.resolve("TorusServerUserData.txt"));
	}

	@Test
	void connectingAsksForALoginAndIsLogged() throws Exception {
		assertEquals("LOGIN_QUERY 2.2.2", new Client().expect(l -> true));
		// The server is still running: what it showed is in its log already.
		assertTrue(Files.readString(dir.resolve("log_" + LocalDate.now())).contains("Found a new player! ID: 1\n"));
	}

	@Test
	void newUserIsListedAndSavedOnceOnly() throws Exception {
		Client alice = user("alice");
		assertTrue(alice.expect("PUSH_LOBBY").startsWith("PUSH_LOBBY 1 0 0 alice 0 0 "));
		assertTrue(userData().startsWith("alice "));
		Client again = connect();
		again.send("NEWPLAYER alice x y");
		assertEquals("DENYNEW", again.expect(l -> !l.startsWith("PUSH_LOBBY")));
		assertEquals(1, userData().lines().count());
	}

	@Test
	void loginChecksThePasswordTheNameAndWhoIsOnline() throws Exception {
		Client alice = user("alice");
		Client next = connect();
		alice.send("QUIT");
		next.expect(l -> l.startsWith("PUSH_LOBBY") && !l.contains("alice"));
		next.send("SALT_QUERY alice");
		String salt = next.expect("SALT_QUERY ").substring(11);
		assertTrue(userData().startsWith("alice " + TorusUtils.hash(password("alice"), salt) + " " + salt + " "));
		next.send("LOGIN alice " + TorusUtils.hash("wrong", salt));
		assertEquals("DENY p", next.expect("DENY"));
		next.send("LOGIN nobody x");
		assertEquals("DENY u", next.expect("DENY"));
		next.send("LOGIN alice " + TorusUtils.hash(password("alice"), salt));
		assertEquals("CONFIRM alice", next.expect("CONFIRM"));
		// The second lobby comes once the login's connection has taken over the user.
		next.expect("PUSH_LOBBY");
		next.expect("PUSH_LOBBY");
		Client other = connect();
		other.send("LOGIN alice " + TorusUtils.hash(password("alice"), salt));
		assertEquals("DENY l", other.expect("DENY"));
		// A connection that ends without QUIT takes the user offline.
		next.socket.shutdownOutput();
		other.expect(l -> l.startsWith("PUSH_LOBBY") && !l.contains("alice"));
		other.send("LOGIN alice " + TorusUtils.hash(password("alice"), salt));
		assertEquals("CONFIRM alice", other.expect("CONFIRM"));
	}

	@Test
	void makeAndCancelAGame() throws Exception {
		Client alice = user("alice");
		alice.send("MAKE_GAME 0");
		alice.expect("PUSH_LOBBY 0 1 0 alice 0 0 0 ");
		alice.send("CANCEL_GAME");
		alice.expect("PUSH_LOBBY 1 0 0 alice 0 0 ");
	}

	@Test
	void joinIsAskedConfirmedAndOthersDenied() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		Client carol = user("carol");
		// A connection that has not logged in is online too.
		connect();
		alice.send("MAKE_GAME 0");
		carol.expect(l -> l.startsWith("PUSH_LOBBY 2 1 0"));
		bob.send("JOIN alice");
		alice.expect("JOIN_QUERY bob");
		carol.send("JOIN alice");
		alice.expect("JOIN_QUERY carol");
		// As the Accept button does: confirm the one chosen, then deny the others.
		alice.send("CONFIRM_JOIN bob");
		alice.send("DENY carol");
		assertEquals("DENY_JOIN alice", carol.expect("DENY_JOIN"));
		for (Client c : new Client[]{alice, bob}) {
			c.expect("OPNAME");
			c.expect("CONFIRM");
			assertNull(c.load(b -> true).getParent());
			c.expect("COLOR_QUERY");
		}
		bob.expect("CONFIRM_JOIN alice");
		alice.send("COLOR_ANSWER 1");
		alice.sync();
		bob.send("COLOR_ANSWER 0");
		assertEquals("SET_COLOR 1", alice.expect("SET_COLOR"));
		assertEquals("SET_COLOR 0", bob.expect("SET_COLOR"));
		alice.expect("START");
		bob.expect("START");
	}

	@Test
	void movesFollowTheTurnAndTheRulesToAWin() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		bob.send("MOVE 4 4");
		bob.expect("MESSAGE It is not your turn!");
		move(alice, 4, 4);
		bob.load(b -> b.getState(4, 4) == 1);
		bob.send("MOVE 4 4");
		assertEquals("MESSAGE That point is already taken.", bob.expect("MESSAGE"));
		capture(alice, bob);
		assertEquals("WIN alice 1", bob.expect("WIN"));
	}

	@Test
	void rankedWinIsRecorded() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		boolean aliceBlack = startGame(alice, bob, "2");
		Client black = aliceBlack ? alice : bob;
		Client white = aliceBlack ? bob : alice;
		move(black, 4, 4);
		capture(black, white);
		String lobby = aliceBlack ? "alice 1 0 bob 0 1 " : "alice 0 1 bob 1 0 ";
		white.expect("PUSH_LOBBY 0 0 1 " + lobby);
		assertEquals("WIN " + black.name + " 1", white.expect("WIN"));
		for (String line : userData().lines().toList()) {
			assertTrue(line.endsWith(line.startsWith(black.name + " ") ? " 1 0 " : " 0 1 "), line);
		}
	}

	@Test
	void undoIsAskedAndAnsweredByTheOpponent() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		move(alice, 4, 4);
		alice.send("UNDO_QUERY");
		bob.expect("UNDO_QUERY");
		bob.send("CONFIRM");
		Board back = alice.load(b -> b.getParent() == null && b.hasChildren());
		assertEquals(0, back.getState(4, 4));
		assertTrue(back.getTurn());
		move(alice, 3, 3);
		alice.send("UNDO_QUERY");
		bob.expect("UNDO_QUERY");
		bob.send("DENY");
		assertEquals("DENY", alice.expect("DENY"));
		alice.expect("MESSAGE Request denied.");
	}

	@Test
	void newGameRequestStartsAFreshBoard() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		move(alice, 4, 4);
		alice.send("NEWGAME");
		bob.expect("NEWGAME");
		alice.sync();
		bob.send("CONFIRM");
		Board fresh = alice.load(b -> !b.hasChildren());
		assertNull(fresh.getParent());
		alice.expect("COLOR_QUERY");
		bob.expect("COLOR_QUERY");
		// The first board's timer is gone too once the game ends.
		alice.send("COLOR_ANSWER 1");
		alice.sync();
		bob.send("COLOR_ANSWER -1");
		alice.expect("START");
		alice.send("EXIT_GAME");
		alice.expect("PUSH_LOBBY 2 0 0 ");
		alice.expectNoLoad();
	}

	@Test
	void commentsWaitForTheLocksAndListTheFirstPlayerFirst() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		alice.send("LOCK_COMMENT");
		bob.send("LOCK_COMMENT");
		bob.sync();
		alice.send("MOVE 4 4");
		alice.expect("MESSAGE Other players are commenting, please wait.");
		bob.send("COMMENT hi\tthere");
		bob.sync();
		alice.send("COMMENT hello");
		Board b = alice.load(x -> x.hasProp("C"));
		assertEquals("alice:hello\nbob:hi\nbob:there", b.getProp("C").get(1));
		// A comment box that is emptied releases its lock too.
		alice.send("LOCK_COMMENT");
		alice.send("COMMENT ");
		move(alice, 4, 4);
	}

	@Test
	void goodForMarksAreSetAndCleared() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		alice.send("SETPROP GB 2");
		assertEquals("2", bob.load(b -> b.hasProp("GB")).getProp("GB").get(1));
		alice.load(b -> b.hasProp("GB"));
		bob.send("SETPROP GBWC x");
		alice.load(b -> !b.hasProp("GB") && !b.hasProp("GW"));
		// The clearing key needs no value.
		alice.send("SETPROP GW 1");
		bob.load(b -> b.hasProp("GW"));
		bob.send("SETPROP GBWC");
		alice.load(b -> !b.hasProp("GW"));
	}

	@Test
	void spectatorSeesTheGameCommentsWhenAllowedAndLeaves() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		Client carol = user("carol");
		carol.send("SPECTATE alice");
		carol.expect("LOAD");
		move(alice, 4, 4);
		carol.load(b -> b.getState(4, 4) == 1);
		for (Client c : new Client[]{alice, bob}) {
			c.send("ALLOW_SPECTATOR_COMMENTS true");
			c.sync();
		}
		carol.send("COMMENT look");
		assertEquals("carol:look", alice.load(b -> b.hasProp("C")).getProp("C").get(1));
		// Leaving while a comment is being typed releases its lock, so the game goes on.
		carol.send("LOCK_COMMENT");
		carol.send("EXIT_GAME");
		carol.syncInLobby();
		move(bob, 3, 3);
		carol.expectNoLoad();
	}

	@Test
	void concedingTellsTheOpponentAndSpectators() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		Client carol = user("carol");
		carol.send("SPECTATE bob");
		carol.syncInLobby();
		alice.send("EXIT_GAME");
		bob.expect(l -> l.equals("OPPONENT_QUIT"));
		assertEquals("OPPONENT_QUIT true", carol.expect("OPPONENT_QUIT"));
		bob.expect("PUSH_LOBBY 3 0 0 ");
		// The answer to a request that the game's end left open is dropped.
		bob.send("DENY");
		bob.syncInLobby();
	}

	@Test
	void quittingInAGameEndsItForTheOpponent() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		startGame(alice, bob, "0");
		alice.send("QUIT");
		bob.expect(l -> l.equals("OPPONENT_QUIT"));
		// Quitting is no error: no message comes before the lobby without the game.
		assertEquals("PUSH_LOBBY 1 0 0 bob 0 0 ", bob.expect(l -> l.startsWith("MESSAGE") || l.equals("PUSH_LOBBY 1 0 0 bob 0 0 ")));
	}

	@Test
	void gameLoadedFromAFileKeepsItsMovesAndColours() throws Exception {
		Client alice = user("alice");
		Client bob = user("bob");
		// A record as the client saves it, sent as its "From File" sends it.
		Board record = new Board(9);
		record.setProp("PB", "bob");
		record.setProp("PW", "alice");
		Board last = record.addPiece(true, 4, 4, true).addPiece(false, 5, 5, true);
		last.setProp("C", "a\ncomment");
		String sgf = record.saveString(last.getID()) + "\n";
		assertFalse(startGame(alice, bob, "1 " + sgf.replace("\n", "\t")));
		Board b = alice.load(x -> true);
		assertEquals(5, b.getLastPlayedX());
		assertEquals("a\ncomment", b.getProp("C").get(1));
		assertEquals(1, b.getState(4, 4));
	}

	@Test
	void restartedServerReadsItsUsersBack() throws Exception {
		user("alice");
		stopServer();
		startServer();
		Client alice = connect();
		alice.send("SALT_QUERY alice");
		String salt = alice.expect("SALT_QUERY ").substring(11);
		alice.send("LOGIN alice " + TorusUtils.hash(password("alice"), salt));
		assertEquals("CONFIRM alice", alice.expect("CONFIRM"));
		alice.expect("PUSH_LOBBY 1 0 0 alice 0 0 ");
	}
}
