package quanefen.toruslw;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * Main class for Torus LW client, used to create UI and connect to server.
 *
 */
public class Torus {

	/**
	 * Version of the Torus client.
	 */
	private static final String VERSION = "2.2.2";

	/**
	 * {@code int} code for standard 1x1 view mode.
	 */
	private static final int STANDARD = 11;
	/**
	 * {@code int} code for 2x2 view mode.
	 */
	private static final int TWO_BY_TWO = 12;
	/**
	 * {@code int} code for 3x3 view mode.
	 */
	private static final int THREE_BY_THREE = 13;
	/**
	 * {@code int} code for new game request
	 */
	private static final int NEWGAME = 22;

	private static final int LOGIN = 24;

	private static final int MAKEGAME = 26;

	private static final int SALT = 27;

	private static final int FONTSIZE = 14;

	/**
	 * {@code int} code for in-game mode
	 */
	private static final int INGAME = 0;
	/**
	 * {@code int} code for online mode lobby
	 */
	private static final int LOBBY = 1;
	/**
	 * {@code int} code for spectate mode
	 */
	private static final int SPECTATE = 2;

	/**
	 * Working directory. Used as an absolute reference for resources and user
	 * defaults.
	 */
	private static String thisPath;

	/**
	 * All GUI gets attached to this.
	 */
	private static JFrame frame;
	/**
	 * Contains view options, undo/save, and request notifications.
	 */
	private static JPanel controlPanel;
	/**
	 * Contains online players, games to join, and games currently being played.
	 */
	private static JPanel lobbyPanel;
	/**
	 * Displayed while the player gets their username and password.
	 */
	private static JFrame loginFrame;

	/**
	 * Splits the comment editor from the display of all comments.
	 */
	private static JSplitPane commentSplitPane;
	/**
	 * Contains the game tree, a place for a comment, and coloring buttons.
	 */
	private static JSplitPane recordInternalSplitPane;
	/**
	 * Gets the game to the left and the lobby to the right.
	 */
	private static JSplitPane gcAndLobby;
	/**
	 * Puts the game tree underneath that split.
	 */
	private static JSplitPane gclAndRecord;
	/**
	 * Used when not playing online.
	 */
	private static JSplitPane gcAndRecord;

	/**
	 * Used to get menu border and save file data, along with some settings. An
	 * array of int's for easy processing.
	 */
	private static int[] parsedPreferences;

	/**
	 * Draws the current board.
	 */
	private static MyDrawPanel drawing;
	/**
	 * Draws the game tree.
	 */
	private static MyRecordDrawPanel recordDraw;
	/**
	 * Where you write comments on the current board.
	 */
	private static MyTextArea commentArea;
	/**
	 * Used to send comments to the server. Only sends after not typing for 1
	 * second.
	 */
	private static Timer commentTimer;
	/**
	 * True if the server already knows the comment should be locked. Prevents
	 * sending redundant lock messages.
	 */
	private static boolean sentLock = false;

	/**
	 * Displays the comments on the current board.
	 */
	private static JTextArea displayCommentArea;

	/**
	 * Button that creates a new game without tearing down the current
	 * connection.
	 */
	private static JButton newGameButton;
	/**
	 * Button to save the current game tree to a SGF-compliant file.
	 */
	private static JButton saveButton;
	/**
	 * Check box for giving a message when a move is made on the proper board.
	 */
	private static JCheckBox showPopupCheckbox;
	/**
	 * Check box that tells the server whether spectators may comment.
	 */
	private static JCheckBox allowSpectatorCommentsCheckbox;
	/**
	 * Button that tells the server this player is leaving or conceding the game.
	 */
	private static JButton exitGameButton;
	/**
	 * Contains all online players. Currently unclickable.
	 */
	private static Box onlinePanel;
	/**
	 * Contains all players waiting for a game that you can join.
	 */
	private static Box waitingPanel;
	/**
	 * Contains all games in progress, which can be clicked to spectate.
	 */
	private static Box gamePanel;
	/**
	 * Button to create a new game.
	 */
	private static JButton makeGameButton;
	/**
	 * Sends a request to the server to cancel the game you made.
	 */
	private static JButton cancelGameButton;
	/**
	 * Stores the name the user entered when logging in.
	 */
	private static JTextField userNameField;
	/**
	 * Takes in the password for hashing.
	 */
	private static JPasswordField passwordField;
	/**
	 * Gets requests to join your game in the lobby.
	 */
	private static JComboBox<String> joinRequestComboBox;

	/**
	 * Dimensions for the current board. Almost always 9.
	 */
	static int size = 9;

	/**
	 * The current instance of Board that the GUI is working with.
	 */
	private static Board currentBoard = new Board(size);
	/**
	 * If using the client to play a game, this is the color the user has.
	 * False for white.
	 */
	private static boolean myColor;

	/**
	 * False when you can add a piece, used to wait for server updates while
	 * online.
	 */
	private static boolean lock = true;
	/**
	 * 0 for no winner, 1 for black, -1 for white, 2 for a conceded game.
	 */
	private static int firstWin = 0;

	/**
	 * Where to draw a ghost piece, in pixel coordinates.
	 */
	private static int ghostX, ghostY;
	/**
	 * The size of the squares on the drawing panel.
	 */
	private static double lineSpacing;
	/**
	 * Number of spaces the board has been scrolled horizontally.
	 */
	private static int scrollX;
	/**
	 * Number of spaces the board has been scrolled vertically.
	 */
	private static int scrollY;
	/**
	 * Horizontal distance from the left edge of the panel to the board itself.
	 */
	private static int xBorder;
	/**
	 * Vertical distance from the top of the panel to the board itself.
	 */
	private static int yBorder;
	/**
	 * Horizontal distance of how much the record drawing panel has been
	 * scrolled.
	 */
	private static int recordPanX;
	/**
	 * Vertical distance of how much the record drawing panel has been scrolled.
	 */
	private static int recordPanY;
	/**
	 * Mouse position when you start dragging the board.
	 */
	private static int startDragX, startDragY;
	/**
	 * Previous x position of the mouse dragging the record drawing panel.
	 * Initialized when the user first presses the mouse. The next update will
	 * give pan x and y by comparing their current location to their previous
	 * location.
	 */
	private static int recordPrevDragX, recordPrevDragY;

	/**
	 * False while placing pieces is locked; toggled by releasing a key.
	 */
	private static boolean canClick = true;

	/**
	 * Current view mode, can be STANDARD, TWO_BY_TWO, or THREE_BY_THREE.
	 */
	private static int viewMode = TWO_BY_TWO;

	/**
	 * Last directory saved to. Used to prevent constantly navigating for save
	 * files when they have the same folder.
	 */
	private static File lastFile;

	/**
	 * Reads messages from the server.
	 */
	private static BufferedReader input;
	/**
	 * Sends messages to the server.
	 */
	private static PrintWriter output;

	/**
	 * If a server response has been requested. If so, it will only look for
	 * that response. This way incoming messages and requests from the server
	 * don't get lost as a response to the user or whatever.
	 */
	private static boolean responseWait;
	/**
	 * An {@code int} representing what the user has clicked on while
	 * {@link #responseWait} is {@code true}.
	 */
	private static int waitingFor;
	/**
	 * Whether the client is playing online.
	 */
	private static boolean online;
	/**
	 * Address of the server to use, optionally followed by ":port".
	 */
	private static String ip;

	/**
	 * True once the client is shutting down, so read errors are no longer
	 * printed.
	 */
	private static boolean shuttingDown = false;

	/**
	 * Usernames of players whose games this client asked to join.
	 */
	private static ArrayList<String> joinRequests;
	/**
	 * Current mode: INGAME, LOBBY, or SPECTATE.
	 */
	private static int gameMode = LOBBY;
	/**
	 * All the information for the game so far. Used to check if an onscreen
	 * update is needed or if the current board is already loaded.
	 */
	private static String lastSgf = "";
	/**
	 * The username that the user inputs when the game starts.
	 */
	private static String username;
	/**
	 * The username of the opponent, pulled from the server.
	 */
	private static String opponentName;

	/**
	 * Sets up IO, initializes GUI stuff, and handles incoming messages from the
	 * server.
	 *
	 * @param args optional board size
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			try {
				size = Integer.parseInt(args[0]);
			} catch (NumberFormatException ex) {
				System.out.println("Illegal size: " + args[0]);
				ex.printStackTrace();
				System.out.println("Continuing with default.");
				size = 9;
			}
		}
		// intToChar and charToInt cover only 0..8, so larger boards are refused.
		if (size > 9) {
			showMessage("ILLEGAL SIZE: " + size);
			System.exit(1);
		}
		thisPath = System.getProperty("user.dir");
		joinRequests = new ArrayList<String>();
		currentBoard = new Board(size);
		//TODO ask for better IP input
		if (size == 9 && JOptionPane.showConfirmDialog(frame, "Do you want to play online?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			online = true;
			buildGUI();
			gameMode = LOBBY;
		} else {
			online = false;
			buildGUI();
			gameMode = INGAME;
			// Offline play starts unlocked. Online play stays locked until START or UNSPECTATE.
			lock = false;
		}

		if (online) {

			try {
				ip = JOptionPane.showInputDialog(frame, "Please enter IPv4 address.", ip);
				if (ip == null) {
					System.exit(0);
				}
				int port = 50037;
				// The input may be "host" or "host:port". The port defaults to 50037 and must be
				// numeric.
				String[] parts = ip.split(":");
				if (parts.length > 1) {
					port = Integer.parseInt(parts[1]);
				}
				Socket socket = new Socket(parts[0], port);
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				output = new PrintWriter(socket.getOutputStream(), true);
				showMessage("Connected to server " + parts[0] + " on port " + port);
			} catch (IOException ex) {
				showMessage("There was a problem setting up the connection.");
				System.exit(0);
			}
		}
		while (online) {
			try {
				String in = input.readLine();
				if (in == null) {
					// The server went away without QUIT.
					shutDown(true);
				}
				if (in.length() > 0) {
					System.out.println(in);
				}
				if (in.startsWith("PUSH_LOBBY")) {
					try {
						onlinePanel.removeAll();
						waitingPanel.removeAll();
						gamePanel.removeAll();
						String[] split = in.split(" ");
						// Lobby layout after the tag: the counts o, w and g, then o entries of 3
						// tokens, w entries of 4 tokens and g entries of 6 tokens, all space
						// separated. With o=2 and w=1, the waiting entry spans indices 10 to 13
						// and the first game entry starts at 14. Any parse or index error drops to
						// the catch below, which leaves the panels already cleared.
						int o = Integer.parseInt(split[1]);
						int w = Integer.parseInt(split[2]);
						int g = Integer.parseInt(split[3]);
						for (int e = 0; e < o; e++) {
							onlinePanel.add(new JLabel(split[4 + 3 * e] + " (" + split[4 + 3 * e + 1] + "/" + split[4 + 3 * e + 2] + ")"));
						}
						for (int e = 0; e < w; e++) {
							String s;
							// The fourth token of a waiting entry picks a suffix: 0 gives " (C)",
							// 1 " (L)", 2 " (R)", any other value none.
							switch (Integer.parseInt(split[4 + 3 * o + 4 * e + 3])) {
								default:
									s = "";
									break;
								case 0:
									s = " (C)";
									break;
								case 1:
									s = " (L)";
									break;
								case 2:
									s = " (R)";
									break;
							}
							JButton temp = new JButton(split[4 + 3 * o + 4 * e] + " (" + split[4 + 3 * o + 4 * e + 1] + "/" + split[4 + 3 * o + 4 * e + 2] + ")" + s);
							temp.setBorderPainted(false);
							temp.setContentAreaFilled(false);
							temp.addActionListener(new MyJoinGameListener());
							waitingPanel.add(temp);
						}
						//TODO figure out how to make buttons render properly.
						waitingPanel.add(Box.createVerticalGlue());
						// removeAll above also took out the make and cancel buttons, so they are
						// put back after the waiting games each time.
						waitingPanel.add(makeGameButton);
						waitingPanel.add(cancelGameButton);

						for (int e = 0; e < g; e++) {
							// A game entry holds two players with two numbers each. Its offset
							// skips every online and waiting entry before it.
							JButton temp = new JButton(split[4 + 3 * o + 4 * w + 6 * e] + " (" + split[4 + 3 * o + 4 * w + 6 * e + 1] + "/" + split[4 + 3 * o + 4 * w + 6 * e + 2] + ") " + split[4 + 3 * o + 4 * w + 6 * e + 3] + " (" + split[4 + 3 * o + 4 * w + 6 * e + 4] + "/" + split[4 + 3 * o + 4 * w + 6 * e + 5] + ")");
							temp.setBorderPainted(false);
							temp.setContentAreaFilled(false);
							temp.addActionListener(new MySpectateGameListener());
							gamePanel.add(temp);
						}
						onlinePanel.revalidate();
						waitingPanel.revalidate();
						gamePanel.revalidate();
						frame.revalidate();
						frame.getContentPane().repaint();
					} catch (Exception ex) {
						showMessage("Something went wrong receiving the lobby.");
					}
					//finds board information after "LOAD " and renders it
				} else if (in.startsWith("LOAD")) {
					responseWait = false;
					commentArea.setEnabled(true);
					// "LOAD " is 5 characters. Tabs stand for newlines because each message is one
					// line read with readLine.
					loadBoardOnline(in.substring(5).replace("\t", "\n"));
					if (gameMode == SPECTATE) {
						// A spectator takes the side to move as its color, so the ghost color and
						// the turn popup follow the game.
						myColor = currentBoard.getTurn();
					}
				} else if (in.startsWith("WIN")) {
					String winner = in.split(" ")[1];
					firstWin = Integer.parseInt(in.split(" ")[2]);

					// The option index follows the array: 0 Save, 1 Continue, 2 Quit.
					int o = JOptionPane.showOptionDialog(frame, winner + " wins!", "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Save", "Continue", "Quit"}, null);
					if (o == 0) {
						saveButton.doClick();
					} else if (o == 2) {
						output.println("EXIT_GAME");
						gameMode = LOBBY;
					}
					exitGameButton.setText("Quit Game");
				} else if (in.startsWith("OPNAME")) {
					opponentName = in.split(" ")[1];
				} else if (in.startsWith("SETPROP")) {
					String[] split = in.split(" ");
					TorusUtils.setProp(currentBoard, split[1], split[2]);
					recordDraw.repaint();
				} else if (in.startsWith("REQUEST_RECORD")) {
					output.println("REQUEST_RECORD " + Torus.getSaveString("temp").replace("\n", "\t"));
				} else if (in.startsWith("UNSPECTATE")) {
					gameMode = INGAME;
					lock = false;
				} else if (in.startsWith("JOIN_QUERY")) {
					// The placeholder is replaced by the first real request, and a name already
					// listed is not added again.
					if (joinRequestComboBox.getItemAt(0).equals("No Requests")) {
						joinRequestComboBox.removeItem("No Requests");
					}
					boolean doAdd = true;
					for (int i = 0; i < joinRequestComboBox.getItemCount(); i++) {
						if (joinRequestComboBox.getItemAt(i).equals(in.split(" ")[1])) {
							doAdd = false;
						}
					}
					if (doAdd) {
						joinRequestComboBox.addItem(in.split(" ")[1]);
					}
				} else if (in.startsWith("DENY_JOIN")) {
					responseWait = false;
					showMessage("Request to join " + in.split(" ")[1] + "'s game denied.");
				}
				// This second chain runs after the first. Its branches act only while a reply is
				// awaited, and its else branch handles the rest.
				if (responseWait) {
					if (in.startsWith("CONFIRM")) {
						responseWait = false;
						switch (waitingFor) {
							case NEWGAME:
								myColor = false;
								break;
							case LOGIN:
								String[] split = in.split(" ");
								username = split[1];
								showMessage("Login successful! Welcome " + username + ".");
								frame.setTitle("Torus Lightweight Client v" + VERSION + "  |  " + username);
								break;
							default:
								break;
						}
					} else if (in.startsWith("DROP_JOIN")) {
						joinRequestComboBox.removeItem(in.split(" ")[1]);
						// The placeholder comes back when the last request is dropped.
						if (joinRequestComboBox.getItemCount() == 0) {
							joinRequestComboBox.addItem("No Requests");
						}
					} else if (in.startsWith("DENY")) {
						responseWait = false;
						switch (waitingFor) {
							case LOGIN:
								if (in.split(" ")[1].equals("u")) {
									showMessage("Username not found.");
								}
								if (in.split(" ")[1].equals("p")) {
									showMessage("Incorrect password.");
								}
								if (in.split(" ")[1].equals("l")) {
									showMessage("User already logged on!");
								}
								setLoginFrame(true);
								break;
							default:
								break;
						}
					} else if (in.startsWith("SALT_QUERY")) {
						responseWait = false;
						try {
							username = userNameField.getText();
							String hash = TorusUtils.hash(String.valueOf(passwordField.getPassword()), in.split(" ")[1]);
							output.println("LOGIN " + userNameField.getText().trim() + " " + hash);
							setLoginFrame(false);
							responseWait = true;
							waitingFor = LOGIN;
						} catch (NoSuchAlgorithmException ex) {
							showMessage("Hashing problem.");
						} catch (Exception e) {
						}
					}

				} else {
					//set color
					if (in.startsWith("SET_COLOR")) {
						// "SET_COLOR " is 10 characters. 1 is black (true), 0 is white (false).
						int c = Integer.parseInt(in.substring(10));
						if (c == 1) {
							myColor = true;
						} else if (c == 0) {
							myColor = false;
						} else {
							showMessage("Unknown color received");
						}
					} else if (in.startsWith("QUIT")) {
						shutDown(true);
					} else if (in.startsWith("NEWGAME")) {
						waitingFor = NEWGAME;
						int o = JOptionPane.showConfirmDialog(frame, "Other player wishes to start a new game. Do you want to?", "", JOptionPane.YES_NO_OPTION);
						if (o == JOptionPane.YES_OPTION) {
							output.println("CONFIRM");
							myColor = false; //TODO color randomizer?
						} else {
							output.println("DENY");
						}
					} else if (in.startsWith("MESSAGE")) {
						// showMessage is modal, so READY is sent only after the user dismisses the
						// message.
						showMessage(in.substring(8));
						output.println("READY");
					} else if (in.startsWith("COLOR_QUERY")) {
						output.println("COLOR_ANSWER " + colorQuery());
					} else if (in.startsWith("START")) {
						// The first flag disables the new game button when true. The second flag
						// starts a fresh board.
						setActive(!Boolean.parseBoolean(in.split(" ")[1]));
						gameMode = INGAME;
						if (Boolean.parseBoolean(in.split(" ")[2])) {
							setBoard(new Board(size));
						}
						firstWin = 0;
						commentArea.setEnabled(true);
						// Hides the cancel button, restores the make button and sends CANCEL_GAME,
						// since this client is now in a game.
						cancelGame();
						allowSpectatorCommentsCheckbox.setSelected(false);
						lock = false;
						showMessage("Game begins!");
					} else if (in.startsWith("CONFIRM_JOIN")) {
						// Once one join is confirmed, every other pending join request this client
						// sent is withdrawn.
						for (String s : joinRequests) {
							output.println("DROP_JOIN " + s);
						}
						joinRequests.clear();
					} else if (in.startsWith("OPPONENT_QUIT")) {
						// With no argument, the opponent conceded. With one, "true" names Black
						// and anything else names White.
						if (in.split(" ").length < 2) {
							if (JOptionPane.showOptionDialog(frame, "Your opponent conceded the game.", "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Save", "Quit"}, null) == 0) {
								// firstWin 2 makes the save record a forfeit credited to this
								// client's color. It is reset to 0 after the dialog.
								firstWin = 2;
								saveButton.doClick();
							}
						} else {
							String p;
							if (in.split(" ")[1].equals("true")) {
								p = "Black";
							} else {
								p = "White";
							}
							if (JOptionPane.showOptionDialog(frame, p + " conceded the game.", "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Save", "Quit"}, null) == 0) {
								firstWin = 2;
								saveButton.doClick();
							}
						}
						gameMode = LOBBY;
						firstWin = 0;
					} else if (in.startsWith("DENYNEW")) {
						showMessage("User already exists. Please choose a new name.");
						userNameField.setText("");
						passwordField.setText("");
						frame.setTitle("Torus Lightweight Client v" + VERSION);
						setLoginFrame(true);
					} else if (in.startsWith("LOGIN_QUERY")) {
						// Login is offered only when the server version matches VERSION exactly.
						// Otherwise the client saves its settings and exits.
						if (in.split(" ")[1].equals(VERSION)) {
							setLoginFrame(true);
						} else {
							showMessage("Server running a different version! \nServer version: " + in.split(" ")[1] + " \nYour version: " + VERSION + " \nPlease use the same version as this server.");
							shutDown(false);
						}
						//handles when the other user requests undo
					} else if (in.startsWith("UNDO_QUERY")) {
						if (JOptionPane.showConfirmDialog(frame, "Opponent wants to undo, let them?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							output.println("CONFIRM");
						} else {
							output.println("DENY");
						}
					}
				}
			} catch (Exception ex) {
				if (!shuttingDown) {
					ex.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * Shows the board's own comment, or the game comment at the root.
	 */
	private static void setBoard(Board b) {
		if (b == null) {
			showMessage("ERROR: Tried to set a null board, likely due to server error. Please restart.");
			return;
		}
		currentBoard = b;
		if (b.hasProp("C")) {
			setComment((String) b.getProp("C").get(1));
		} else if (b.hasProp("GC")) {
			setComment((String) b.getProp("GC").get(1));
		} else {
			setComment("");
		}
	}

	/**
	 * loads new board from the server, and changes all needed display elements.
	 *
	 * @param sgf SGF-compliant string of current game data.
	 */
	private static void loadBoardOnline(String sgf) {
		try {
			// The previous board is restored if loadSgf returns null, so the display never holds a
			// null board.
			Board ocb = currentBoard;
			currentBoard = TorusUtils.loadSgf(sgf);
			if (currentBoard == null) {
				showMessage("Invalid file, skipping load. If the problem persists, restart the game.");
				currentBoard = ocb;
			}
			// The redraw and the turn popup run only for an SGF that differs from the last one, so
			// a repeated LOAD is a no-op. lastSgf is updated even when parsing failed and the old
			// board was kept.
			if (!sgf.equals(lastSgf)) {
				doOnlineMove();
			}
			lastSgf = sgf;
		} catch (Exception ex) {
			showMessage("Something went wrong with receiving the board.\n" + ex.getMessage());
		}
	}

	/**
	 * Repaints, rebuilds both comment areas from the board's C property and re-centers the tree
	 * after a new board arrives.
	 */
	private static void doOnlineMove() {
		redraw();
		//set up display comment area
		commentArea.setProgrammaticChange(true);
		if (currentBoard.hasProp("C")) {
			// Comment lines have the form "user:text". Consecutive lines by the same user are
			// joined into one block. This is why usernames may not contain ':'. The split limit of
			// 2 keeps any later colons in the text.
			String[] split = ((String) currentBoard.getProp("C").get(1)).split("\n");
			ArrayList<Pair<String, String>> blocks = new ArrayList<Pair<String, String>>();
			String currentUser = "";
			StringBuilder currentBlock = new StringBuilder();
			for (String s : split) {
				String[] s2 = s.split(":", 2);
				if (!s2[0].equals(currentUser)) {
					if (!currentUser.equals("")) {
						blocks.add(new Pair<String, String>(currentUser, currentBlock.toString()));
					}
					currentUser = s2[0];
					currentBlock = new StringBuilder(s2[1]);
				} else {
					currentBlock.append("\n").append(s2[1]);
				}
			}
			blocks.add(new Pair<String, String>(currentUser, currentBlock.toString()));
			StringBuilder displayBuilder = new StringBuilder();
			for (Pair<String, String> b : blocks) {
				// Only this user's own block goes into the editable area. Every block, headed by
				// its author, goes to the read-only display.
				if (b.first.equals(username)) {
					commentArea.setText(b.second);
					commentArea.setCaretPosition(commentArea.getDocument().getLength());
				}
				displayBuilder.append("-----").append(b.first).append("-----\n").append(b.second).append("\n\n");
			}
			displayCommentArea.setText(displayBuilder.toString());
		} else {
			commentArea.setText("");
			displayCommentArea.setText("");
		}
		commentArea.setProgrammaticChange(false);
		recordDraw.resetPan();
		// Fires only when the SGF changed, because loadBoardOnline calls this only for a new
		// string.
		if (showPopupCheckbox.isSelected() && currentBoard.getTurn() == myColor) {
			showMessage("Your turn!");
		}
	}

	/**
	 * Sets up the window
	 */
	private static void buildGUI() {
		boolean useDefault = false;
		parsedPreferences = new int[11];
		boolean checkMoveNotifications = false;
		boolean maximize = false;
		String preloadedUsername = "";
		String saveVersion = "2.2.2";
		try {
			// Settings file: line 1 version; line 2 space separated: maximize, x, y, width,
			// height, record height, lobby width, two divider positions, view mode, notification
			// flag; line 3 username; line 4 server address. shutDown writes the same order, so the
			// two must change together.
			BufferedReader load = new BufferedReader(new FileReader(new File(thisPath, "TorusClientData.txt")));
			String[] raw = new String[4];
			try {
				raw[0] = load.readLine();
			} catch (IOException ex) {
				showMessage("IO Error in buildGUI()");
			}
			try {
				raw[1] = load.readLine();
			} catch (IOException ex) {
				raw[1] = "";
			}
			try {
				raw[2] = load.readLine();
			} catch (IOException ex) {
				raw[2] = "";
			}
			try {
				raw[3] = load.readLine();
			} catch (IOException ex) {
				raw[3] = "";
			}
			load.close();
			saveVersion = raw[0];
			String[] split = raw[1].split(" ");
			// Indices 1..9 are ints. Token 0 and token 10 are booleans read separately, so
			// parsedPreferences[0] and [10] stay 0.
			for (int e = 1; e < 10; e++) {
				parsedPreferences[e] = Integer.parseInt(split[e]);
			}
			viewMode = parsedPreferences[9];
			checkMoveNotifications = Boolean.parseBoolean(split[10]);
			maximize = Boolean.parseBoolean(split[0]);
			preloadedUsername = raw[2];
			if (preloadedUsername.equals("null")) {
				preloadedUsername = "";
			}
			if (!online) {
				username = preloadedUsername;
			}
			ip = raw[3];
		} catch (Exception ex) {
			useDefault = true;
		}
		try {
			// Files written before 2.2.1, or with an unparsable version, also fall back to
			// defaults.
			if (TorusUtils.versionCompare(saveVersion, "2.2.1") < 0) {
				useDefault = true;
			}
		} catch (NumberFormatException ex) {
			useDefault = true;
		}
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int) screenSize.getWidth();
		int height = (int) screenSize.getHeight();
		if (useDefault) {
			maximize = true;
			// Defaults scale with the screen. At 1920x1080 this gives {0, 0, 0, 1920, 1080, 360,
			// 640, 384, 768, 1, 0}.
			parsedPreferences = new int[]{0, 0, 0, width, height, height / 3, width / 3, width / 5, 2 * width / 5, 1, 0};
		}
		int controlSize = Math.max(width / 8, 150);
		frame = new JFrame("Torus Lightweight Client v" + VERSION);
		frame.setIconImage(new ImageIcon(thisPath + "/icon.png").getImage());
		drawing = new MyDrawPanel();
		drawing.addMouseListener(new MyMouseListener());
		drawing.addMouseMotionListener(new MyMouseMotionListener());
		// Key releases reach the board once a click has given it the focus, not while a comment is
		// typed.
		drawing.setFocusable(true);
		drawing.addKeyListener(new MyKeyListener());
		frame.addWindowListener(new MyCloser());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocation(parsedPreferences[1], parsedPreferences[2]);
		frame.setSize(parsedPreferences[3], parsedPreferences[4]);
		//Set up control panel
		{
			controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			//Set up view panel
			{
				JPanel viewContainer = new JPanel();
				viewContainer.setBorder(BorderFactory.createTitledBorder("View Mode"));
				viewContainer.setLayout(new GridLayout(0, 1));
				viewContainer.setPreferredSize(new Dimension(200, 100));
				ButtonGroup boardTypeGroup = new ButtonGroup();
				JRadioButton standardView = new JRadioButton("1x1 View");
				standardView.addActionListener(new MyStandardViewListener());
				JRadioButton twoByTwoView = new JRadioButton("2x2 View");
				twoByTwoView.addActionListener(new MyFourViewListener());
				JRadioButton threeByThreeView = new JRadioButton("3x3 View");
				threeByThreeView.addActionListener(new MyNineViewListener());
				boardTypeGroup.add(standardView);
				boardTypeGroup.add(twoByTwoView);
				boardTypeGroup.add(threeByThreeView);
				viewContainer.add(standardView);
				viewContainer.add(twoByTwoView);
				viewContainer.add(threeByThreeView);
				c.gridx = 0;
				c.gridy = 0;
				c.weighty = 0.5;
				switch (viewMode) {
					case STANDARD:
						standardView.setSelected(true);
						break;
					case TWO_BY_TWO:
						twoByTwoView.setSelected(true);
						break;
					case THREE_BY_THREE:
						threeByThreeView.setSelected(true);
						break;
				}
				controlPanel.add(viewContainer, c);
			}
			//Set up "other" panel
			{
				JPanel otherContainer = new JPanel();
				otherContainer.setLayout(new GridLayout(0, 1));
				otherContainer.setBorder(BorderFactory.createTitledBorder("Other Options"));
				showPopupCheckbox = new JCheckBox("Move Notifications", checkMoveNotifications);
				allowSpectatorCommentsCheckbox = new JCheckBox("Allow Spectator Comments", false);
				allowSpectatorCommentsCheckbox.addActionListener(ev -> output.println("ALLOW_SPECTATOR_COMMENTS " + allowSpectatorCommentsCheckbox.isSelected()));
				JButton undoButton = new JButton("Undo");
				if (!online) {
					undoButton.addActionListener(ev -> {
						// Offline undo steps back to the parent. The child stays in the tree.
						if (currentBoard.getParent() != null) {
							setBoard(currentBoard.getParent());
							recordDraw.resetPan();
							redraw();
						}
					});
				} else {
					undoButton.addActionListener(ev -> {
						// Undo is refused while it is this client's turn, at the root, while a
						// reply is awaited, or outside a game. It only asks the server.
						if (currentBoard.getTurn() == myColor || currentBoard.getParent() == null || responseWait || gameMode != INGAME) {
							showMessage("You can only undo your own move.");
						} else {
							responseWait = true;
							output.println("UNDO_QUERY");
						}
					});
				}
				saveButton = new JButton("Save Game");
				saveButton.addActionListener(new MySaveListener());
				if (!online) {
					newGameButton = new JButton("New Game");
					newGameButton.addActionListener(new MyNewGameListener());
				}

				if (online) {
					otherContainer.add(showPopupCheckbox);
				}
				if (online) {
					otherContainer.add(allowSpectatorCommentsCheckbox);
				}
				otherContainer.add(undoButton);
				otherContainer.add(saveButton);
				if (!online) {
					JButton loadButton = new JButton("Load Game");
					loadButton.addActionListener(new MyLoadListener());
					otherContainer.add(loadButton);
				}
				if (!online) {
					otherContainer.add(newGameButton);
				}
				if (online) {
					exitGameButton = new JButton("Concede Game");
					exitGameButton.addActionListener(new MyExitButtonListener());
					otherContainer.add(exitGameButton);
				}
				c.gridx = 0;
				c.gridy = 2;
				c.weighty = 1;
				controlPanel.add(otherContainer, c);
			}
			//Set up notification panel
			{
				JPanel joinPanel = new JPanel();
				Box joinBox = new Box(BoxLayout.Y_AXIS);
				joinRequestComboBox = new JComboBox<>(new String[]{"No Requests"});
				joinBox.add(joinRequestComboBox);
				JButton joinAcceptButton = new JButton("Accept");
				joinAcceptButton.addActionListener(ev -> {
					// Accepting confirms the selected requester and sends DENY for every other
					// request still listed.
					if (online && !Objects.equals(joinRequestComboBox.getSelectedItem(), "No Requests")) {
						output.println("CONFIRM_JOIN " + joinRequestComboBox.getSelectedItem());
						joinRequestComboBox.removeItem(joinRequestComboBox.getSelectedItem());
						for (int i = 0; i < joinRequestComboBox.getItemCount(); i++) {
							output.println("DENY " + joinRequestComboBox.getItemAt(i));
						}
					}
				});
				joinBox.add(joinAcceptButton);
				joinPanel.setPreferredSize(new Dimension(controlSize, 90));
				joinPanel.add(joinBox);
				c.gridx = 0;
				c.gridy = 3;
				c.weighty = 1;
				if (online) {
					controlPanel.add(joinPanel, c);
				}
			}
			//Set size of main panel
			controlPanel.setPreferredSize(new Dimension(controlSize, parsedPreferences[4] - parsedPreferences[5]));
		}
		//Set up lobby panel
		{
			lobbyPanel = new JPanel();
			lobbyPanel.setLayout(new BorderLayout());
			int panelWidth = (parsedPreferences[3] - parsedPreferences[6]) / 4;
			int panelHeight = parsedPreferences[5];
			onlinePanel = new Box(BoxLayout.Y_AXIS);
			onlinePanel.setBorder(BorderFactory.createTitledBorder("Online"));
			onlinePanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
			waitingPanel = new Box(BoxLayout.Y_AXIS);
			waitingPanel.setBorder(BorderFactory.createTitledBorder("Waiting for Players"));
			waitingPanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
			makeGameButton = new JButton("Make New Game");
			makeGameButton.addActionListener(new MyMakeGameButtonListener());
			waitingPanel.add(Box.createVerticalGlue());
			waitingPanel.add(makeGameButton);
			cancelGameButton = new JButton("Cancel Game");
			cancelGameButton.addActionListener(new MyCancelGameButtonListener());
			cancelGameButton.setVisible(false);
			waitingPanel.add(cancelGameButton);

			gamePanel = new Box(BoxLayout.Y_AXIS);
			gamePanel.setBorder(BorderFactory.createTitledBorder("In Game"));
			gamePanel.setPreferredSize(new Dimension(2 * panelWidth, panelHeight));

			lobbyPanel.add(onlinePanel, BorderLayout.WEST);
			lobbyPanel.add(waitingPanel, BorderLayout.CENTER);
			lobbyPanel.add(gamePanel, BorderLayout.EAST);

			lobbyPanel.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent evt) {
					// Online and waiting get a quarter of the lobby width each and games get half,
					// recomputed on every resize.
					onlinePanel.setPreferredSize(new Dimension(lobbyPanel.getWidth() / 4, lobbyPanel.getHeight()));
					waitingPanel.setPreferredSize(new Dimension(lobbyPanel.getWidth() / 4, lobbyPanel.getHeight()));
					gamePanel.setPreferredSize(new Dimension(lobbyPanel.getWidth() / 2, lobbyPanel.getHeight()));
					lobbyPanel.revalidate();
					lobbyPanel.repaint();
				}
			});
			lobbyPanel.setPreferredSize(new Dimension(parsedPreferences[3] - parsedPreferences[6], parsedPreferences[4]));
		}
		//also part of lobby panel, but the login window's not part of the main frame
		{
			loginFrame = new JFrame("Login");
			loginFrame.setIconImage(new ImageIcon(thisPath + "/icon.png").getImage());
			Box loginBox = new Box(BoxLayout.Y_AXIS);
			userNameField = new JTextField(preloadedUsername);
			passwordField = new JPasswordField();
			Box loginButtonsBox = new Box(BoxLayout.X_AXIS);
			//login button
			{
				JButton loginButton = new JButton("Login");
				loginButton.addActionListener(new MyLoginListener());
				JButton newPlayerButton = new JButton("New User");
				newPlayerButton.addActionListener(new MyNewPlayerListener());
				JButton cancelLoginButton = new JButton("Cancel");
				cancelLoginButton.addActionListener(new MyCancelLoginListener());
				loginButtonsBox.add(loginButton);
				loginButtonsBox.add(newPlayerButton);
				loginButtonsBox.add(cancelLoginButton);
				loginBox.add(userNameField);
				loginBox.add(passwordField);
				loginBox.add(loginButtonsBox);
				loginFrame.getRootPane().setDefaultButton(loginButton);
			}
			loginFrame.getContentPane().add(loginBox);
			loginFrame.setSize(250, 112);
			loginFrame.setLocationRelativeTo(frame);
			loginFrame.addWindowListener(new MyCloser());
			loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			if (!preloadedUsername.equals("")) {
				passwordField.grabFocus();
			}
		}

		//set up recordPanel
		{
			JPanel recordPanel = new JPanel();
			recordPanel.setLayout(new BorderLayout());
			Dimension minimumSize = new Dimension(0, 0);
			Insets noInsets = new Insets(0, 0, 0, 0);
			recordDraw = new MyRecordDrawPanel();
			JPanel recordControlPanel = new JPanel();
			recordControlPanel.setLayout(new BorderLayout());

			commentArea = new MyTextArea();
			commentArea.setLineWrap(true);
			commentArea.setWrapStyleWord(true);
			commentArea.getDocument().addDocumentListener(new MyCommentListener());
			commentArea.setMinimumSize(minimumSize);
			JScrollPane commentScrollPane = new JScrollPane(commentArea);
			commentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			commentScrollPane.setMinimumSize(minimumSize);
			recordControlPanel.add(commentScrollPane, BorderLayout.CENTER);

			JPanel goodForPanel = new JPanel();
			goodForPanel.setLayout(new GridLayout(0, 5));
			JButton bBB = new JButton("BB");
			// Each good-for button clears the opposite property first, so a board never holds GB
			// and GW together. Online, the same change is sent as SETPROP key value.
			bBB.addActionListener(ev -> {
				currentBoard.clearProp("GW");
				currentBoard.setProp("GB", "2");
				if (online) {
					output.println("SETPROP GB 2");
				}
				recordDraw.repaint();
			});
			bBB.setMargin(noInsets);
			bBB.setMinimumSize(minimumSize);
			goodForPanel.add(bBB);
			JButton bB = new JButton("B");
			bB.addActionListener(ev -> {
				currentBoard.clearProp("GW");
				currentBoard.setProp("GB", "1");
				if (online) {
					output.println("SETPROP GB 1");
				}
				recordDraw.repaint();
			});
			bB.setMargin(noInsets);
			bB.setMinimumSize(minimumSize);
			goodForPanel.add(bB);
			JButton bC = new JButton("clear");
			bC.addActionListener(ev -> {
				currentBoard.clearProp("GW");
				currentBoard.clearProp("GB");
				if (online) {
					// Clearing sends the key GBWC with value x, since both properties are removed.
					output.println("SETPROP GBWC x");
				}
				recordDraw.repaint();
			});
			bC.setMargin(noInsets);
			bC.setMinimumSize(minimumSize);
			goodForPanel.add(bC);
			JButton bW = new JButton("W");
			bW.addActionListener(ev -> {
				currentBoard.clearProp("GB");
				currentBoard.setProp("GW", "1");
				if (online) {
					output.println("SETPROP GW 1");
				}
				recordDraw.repaint();
			});
			bW.setMargin(noInsets);
			bW.setMinimumSize(minimumSize);
			goodForPanel.add(bW);
			JButton bWW = new JButton("WW");
			bWW.addActionListener(ev -> {
				currentBoard.clearProp("GB");
				currentBoard.setProp("GW", "2");
				if (online) {
					output.println("SETPROP GW 2");
				}
				recordDraw.repaint();
			});
			bWW.setMargin(noInsets);
			bWW.setMinimumSize(minimumSize);
			goodForPanel.add(bWW);
			goodForPanel.setPreferredSize(new Dimension(0, parsedPreferences[5] / 5));
			recordControlPanel.add(goodForPanel, BorderLayout.SOUTH);

			displayCommentArea = new JTextArea();
			displayCommentArea.setLineWrap(true);
			displayCommentArea.setWrapStyleWord(true);
			displayCommentArea.setMinimumSize(minimumSize);
			displayCommentArea.setEditable(false);
			JScrollPane displayCommentScrollPane = new JScrollPane(displayCommentArea);
			displayCommentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			displayCommentScrollPane.setMinimumSize(minimumSize);
			if (online) {
				commentSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, recordControlPanel, displayCommentScrollPane);
				commentSplitPane.setDividerLocation(parsedPreferences[7]);
				// Moving the mouse over either comment area postpones the send, so the lock is
				// held while the user is there.
				commentArea.addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						commentTimer.restart();
						super.mouseMoved(e);
					}
				});
				displayCommentArea.addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						commentTimer.restart();
						super.mouseMoved(e);
					}
				});
				recordInternalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, commentSplitPane, recordDraw);
			} else {
				recordInternalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, recordControlPanel, recordDraw);
			}
			// Online, index 7 holds the comment divider and index 8 the record divider. Offline,
			// index 7 is used for the record divider.
			if (online) {
				recordInternalSplitPane.setDividerLocation(parsedPreferences[8]);
			} else {
				recordInternalSplitPane.setDividerLocation(parsedPreferences[7]);
			}
			recordPanel.add(recordInternalSplitPane, BorderLayout.CENTER);
			recordDraw.addMouseListener(new MyRecordMouseListener());
			recordDraw.addMouseMotionListener(new MyRecordMouseMotionListener());
			recordPanel.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent evt) {
					recordDraw.resetPan();
					recordDraw.repaint();
				}
			});

			JPanel gameAndControl = new JPanel();
			gameAndControl.setLayout(new BorderLayout());
			gameAndControl.add(controlPanel, BorderLayout.WEST);
			gameAndControl.add(drawing, BorderLayout.CENTER);

			if (online) {
				gcAndLobby = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, gameAndControl, lobbyPanel);
				gcAndLobby.setDividerLocation(parsedPreferences[3] - parsedPreferences[6]);
				gclAndRecord = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gcAndLobby, recordPanel);
				gclAndRecord.setDividerLocation(parsedPreferences[4] - parsedPreferences[5]);
				frame.getContentPane().add(gclAndRecord);

				// Sent once, 1 s after the last restart. Newlines become tabs to fit one line.
				// Clearing sentLock lets the next edit send LOCK_COMMENT again.
				commentTimer = new Timer(1000, actionEvent -> {
					output.println("COMMENT " + commentArea.getText().replace('\n', '\t'));
					sentLock = false;
				});
				commentTimer.setRepeats(false);
				commentTimer.stop();
			} else {
				gcAndRecord = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gameAndControl, recordPanel);
				gcAndRecord.setDividerLocation(parsedPreferences[4] - parsedPreferences[5]);
				frame.getContentPane().add(gcAndRecord);
			}
		}
		frame.setVisible(true);
		if (maximize) {
			frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
		}
		if (useDefault) {
			showMessage("Using default UI parameters.");
		}
		// 40*5/8 = 25, the same starting offset for both axes of the tree view.
		recordPanX = recordDraw.cellSize * 5 / 8;
		recordPanY = recordDraw.cellSize * 5 / 8;
	}

	/**
	 * Shows a message that blocks the program until it has been closed.
	 *
	 * @param m Message to be displayed.
	 */
	static void showMessage(String m) {
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(frame, m);
	}

	/**
	 * Converts an {@code int} to a {@code char} when the game is small enough that gaps
	 * between letters is not a problem.
	 *
	 * @param i Number to convert.
	 * @return 0 -&gt; a, 1 -&gt; b, 2 -&gt; c, 3 -&gt; d, 4 -&gt; e, ..., 8 -&gt; i, otherwise a space
	 */
	static char intToChar(int i) {
		// Only 0..8 map to letters. Any other value gives a space.
		char c;
		switch (i) {
			default:
				c = ' ';
				break;
			case 0:
				c = 'a';
				break;
			case 1:
				c = 'b';
				break;
			case 2:
				c = 'c';
				break;
			case 3:
				c = 'd';
				break;
			case 4:
				c = 'e';
				break;
			case 5:
				c = 'f';
				break;
			case 6:
				c = 'g';
				break;
			case 7:
				c = 'h';
				break;
			case 8:
				c = 'i';
				break;
		}
		return c;
	}

	/**
	 * Converts a {@code char} to an {@code int} when the game is small enough that gaps
	 * between letters is not a problem.
	 *
	 * @param letter The letter of the {@code int} you want.
	 * @return a/k/t - 0, b/l - 1, c/m - 2, d/n - 3, e/o - 4, f/p - 5, g/q - 6, h/r - 7, i/j/s - 8, otherwise -1
	 */
	static int charToInt(String letter) {
		int i;
		// Letters past i map back onto 0..8, so 'k' and 't' give 0 and 'm' gives 2. Only the first
		// character is read.
		switch (letter.charAt(0)) {
			default:
				i = -1;
				break;
			case 'a':
			case 'k':
			case 't':
				i = 0;
				break;
			case 'b':
			case 'l':
				i = 1;
				break;
			case 'c':
			case 'm':
				i = 2;
				break;
			case 'd':
			case 'n':
				i = 3;
				break;
			case 'e':
			case 'o':
				i = 4;
				break;
			case 'f':
			case 'p':
				i = 5;
				break;
			case 'g':
			case 'q':
				i = 6;
				break;
			case 'h':
			case 'r':
				i = 7;
				break;
			case 'i':
			case 'j':
			case 's':
				i = 8;
				break;
		}
		return i;
	}

	/**
	 * Sets the comment for the current position (or the whole game if at beginning).
	 *
	 * @param c comment text
	 */
	private static void setComment(String c) {
		commentArea.setProgrammaticChange(true);
		if (currentBoard.getParent() != null) {
			if (c.length() > 0) {
				currentBoard.setProp("C", c);
			} else {
				currentBoard.clearProp("C");
			}
		} else {
			if (c.length() > 0) {
				currentBoard.setProp("GC", c);
			} else {
				currentBoard.clearProp("GC");
			}
		}
		commentArea.setText(c);
		displayCommentArea.setText(c);
		commentArea.setCaretPosition(commentArea.getDocument().getLength());
		commentArea.setProgrammaticChange(false);
	}

	/**
	 * asks the user what color they want.
	 *
	 * @return -1 for white, 0 for random, 1 for black.
	 */
	private static int colorQuery() {
		// Returns the button index minus 1: White -1, Random 0, Black 1. Closing the dialog gives
		// -2.
		Object[] options = {"White", "Random", "Black"};
		int o = JOptionPane.showOptionDialog(frame, "What is your preferred color?", "Select color", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
		return o - 1;
	}

	/**
	 * Changes all needed buttons to enabled or disabled states during a game.
	 *
	 * @param active Whether newGameButton is enabled.
	 */
	private static void setActive(boolean active) {
		if (newGameButton != null) {
			newGameButton.setEnabled(active);
		}
		controlPanel.revalidate();
		controlPanel.repaint();
	}

	/**
	 * Closes streams and writes out preferences to a basic file.
	 *
	 * @param forceDown true if the server shut down, so no QUIT is sent
	 */
	private static void shutDown(boolean forceDown) {
		// Streams are closed before the settings are written. shuttingDown is set first so the
		// read loop's errors stay silent.
		if (online) {
			try {
				shuttingDown = true;
				if (!forceDown) {
					output.println("QUIT");
				}
				output.close();
				try {
					input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
		if (forceDown) {
			showMessage("Server has shut down, exiting...");
		}
		try {
			PrintWriter out = null;
			try {

				out = new PrintWriter(new FileOutputStream(new File(thisPath, "TorusClientData.txt")));
				out.println(VERSION);
				out.print((frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) + " ");
				out.print(frame.getX() + " " + frame.getY() + " " + frame.getWidth() + " " + frame.getHeight() + " ");
				if (online) {
					// Sizes are stored as distances from the frame's bottom and right edges, so
					// they still fit when the frame size changes.
					out.print((frame.getHeight() - gclAndRecord.getDividerLocation()) + " ");
					out.print((frame.getWidth() - gcAndLobby.getDividerLocation()) + " ");
				} else {
					out.print((frame.getHeight() - gcAndRecord.getDividerLocation()) + " ");
					// Offline these panes do not exist, so the values read at startup are written
					// back and the online layout is kept.
					out.print(parsedPreferences[6] + " ");
				}
				if (online) {
					out.print(commentSplitPane.getDividerLocation() + " ");
					out.print(recordInternalSplitPane.getDividerLocation() + " ");
				} else {
					out.print(recordInternalSplitPane.getDividerLocation() + " ");
					out.print(parsedPreferences[8] + " ");
				}
				out.print(viewMode + " ");
				out.print(showPopupCheckbox.isSelected() + " ");
				out.print("\n");
				out.println(username);
				out.println(ip);
			} catch (IOException ex) {
				ex.printStackTrace();
				showMessage("Something went wrong saving user defaults.\n");

			} finally {
				try {
					out.close();
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			System.out.println("Something went wrong saving user defaults.");
		}

		System.exit(0);
	}

	/**
	 * Determines whether the login window or main window should be focused.
	 *
	 * @param visible Whether the login window should be visible.
	 */
	private static void setLoginFrame(boolean visible) {
		if (visible) {
			loginFrame.setVisible(true);
			if (!userNameField.getText().equals("")) {
				passwordField.grabFocus();
			} else {
				userNameField.grabFocus();
			}
		} else {
			loginFrame.setVisible(false);
		}
	}

	/**
	 * Converts the ghost piece's pixel x position to a board column.
	 */
	private static int getGhostX() {
		// Adding half a spacing rounds to the nearest intersection. With xBorder 30, spacing 40
		// and ghostX 95: (95-30+20)/40 = 2.125, so column 2, then minus scrollX and wrapped into
		// 0..size-1.
		return mod((int) ((ghostX - xBorder + lineSpacing / 2.0) / lineSpacing) - scrollX);
	}

	/**
	 * Converts the ghost piece's pixel y position to a board row.
	 */
	private static int getGhostY() {
		return mod((int) ((ghostY - yBorder + lineSpacing / 2.0) / lineSpacing) - scrollY);
	}

	/**
	 * Main panel for drawing the board and pieces.
	 *
	 */
	static class MyDrawPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		@Override
		public void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHints(rh);
			g.setColor(new Color(255, 230, 140));
			g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
			int numLines = 0;
			lineSpacing = 0;
			xBorder = 18;
			yBorder = 29;
			int height = drawing.getHeight();
			int width = drawing.getWidth();
			if (viewMode == STANDARD) {
				numLines = size;
			} else if (viewMode == TWO_BY_TWO) {
				numLines = 2 * size;
			} else if (viewMode == THREE_BY_THREE) {
				numLines = 3 * size;
			}
			// The spacing comes from the tighter dimension. The 0.25 leaves a quarter space of
			// margin. At 800x600 in 2x2 view with size 9 it is (600-58)/17.75, about 30.5.
			if (width - xBorder * 2 < height - (yBorder + 5 + 12 + 12)) {
				lineSpacing = (width - xBorder * 2) / (numLines - .25);
			} else {
				lineSpacing = (height - yBorder * 2) / (numLines - .25);
			}
			int pieceSize = (int) (lineSpacing / 1.3);
			// Borders grow by half a stone so stones on the outer lines are not clipped.
			xBorder += pieceSize / 2;
			yBorder += pieceSize / 2;
			g.setColor(Color.black);
			g.drawString("Turn: ", 3, 12);
			if (!currentBoard.getTurn()) {
				g.setColor(Color.white);
			}
			g.fillOval(33, 2, 11, 11);
			g.setColor(Color.black);
			for (int e = 0; e < numLines; e++) {
				// Labels use the wrapped board coordinate, so in 2x2 or 3x3 view they repeat every
				// size lines and follow the scroll.
				g.drawString(Character.toString(intToChar(Torus.mod(e - scrollX))).toUpperCase(), xBorder + (int) Math.floor(e * lineSpacing) - 4, 24);
				g.drawLine(xBorder + (int) Math.floor(e * lineSpacing), yBorder, xBorder + (int) Math.floor(e * lineSpacing), yBorder + (int) Math.floor((numLines - 1) * lineSpacing));
				g.drawString(Integer.toString(Torus.mod(e - scrollY) + 1), 3, yBorder + (int) Math.floor(e * lineSpacing) + 3);
				g.drawLine(xBorder, yBorder + (int) Math.floor(e * lineSpacing), xBorder + (int) Math.floor((numLines - 1) * lineSpacing), yBorder + (int) Math.floor(e * lineSpacing));
			}
			for (int x = 0; x < numLines; x++) {
				for (int y = 0; y < numLines; y++) {
					int s = currentBoard.getState(x - scrollX, y - scrollY);
					if (s != 0) {
						if (s == 1) {
							g.setColor(Color.black);
						}
						if (s == -1) {
							g.setColor(Color.white);
						}
						g.fillOval(xBorder + (int) Math.floor(x * lineSpacing) - pieceSize / 2, yBorder + (int) Math.floor(y * lineSpacing) - pieceSize / 2, pieceSize, pieceSize);
					}
					// The comparison is modulo size, so the last move is marked on every repeated
					// tile that shows it.
					if (s != 0 && Torus.mod(x - scrollX) == currentBoard.getLastPlayedX() && Torus.mod(y - scrollY) == currentBoard.getLastPlayedY()) {
						g.setColor(Color.red);
						g.fillOval(xBorder + (int) Math.floor(x * lineSpacing) - Math.max(pieceSize / 10, 1), yBorder + (int) Math.floor(y * lineSpacing) - Math.max(pieceSize / 10, 1), Math.max(pieceSize / 5, 2), Math.max(pieceSize / 5, 2));
					}
				}
			}
			// Grey in lobby or spectate, otherwise the color of the side placing the stone.
			if (gameMode == SPECTATE || gameMode == LOBBY) {
				g.setColor(new Color(100, 100, 100, 128));
			} else if (!online && currentBoard.getTurn() || myColor) {
				g.setColor(new Color(0, 0, 0, 128));
			} else {
				g.setColor(new Color(255, 255, 255, 128));
			}

			for (int x = 0; x < numLines; x++) {
				for (int y = 0; y < numLines; y++) {
					if (currentBoard.getState(getGhostX(), getGhostY()) == 0 && getGhostX() == Torus.mod(x - scrollX) && getGhostY() == Torus.mod(y - scrollY)) {

						// A true key from check means the move is refused, shown as a red cross.
						// The mouse handler uses the same test before sending MOVE.
						if (online && currentBoard.check(myColor, (x - scrollX) % size, (y - scrollY) % size).getKey() || !online && currentBoard.check(currentBoard.getTurn(), (x - scrollX) % size, (y - scrollY) % size).getKey()) {
							g.setColor(Color.RED);
							g.drawLine(xBorder + (int) Math.floor(x * lineSpacing) - pieceSize / 2, yBorder + (int) Math.floor(y * lineSpacing) - pieceSize / 2, xBorder + (int) Math.floor(x * lineSpacing) + pieceSize / 2, yBorder + (int) Math.floor(y * lineSpacing) + pieceSize / 2);
							g.drawLine(xBorder + (int) Math.floor(x * lineSpacing) + pieceSize / 2, yBorder + (int) Math.floor(y * lineSpacing) - pieceSize / 2, xBorder + (int) Math.floor(x * lineSpacing) - pieceSize / 2, yBorder + (int) Math.floor(y * lineSpacing) + pieceSize / 2);
						} else {
							g.fillOval(xBorder + (int) Math.floor(x * lineSpacing) - pieceSize / 2, yBorder + (int) Math.floor(y * lineSpacing) - pieceSize / 2, pieceSize, pieceSize);
						}
					}
				}
			}
			if (!canClick) {
				g.setColor(Color.RED);
				g.setFont(new Font("default", Font.BOLD, FONTSIZE));
				g.drawString("PLACING PIECES LOCKED, PRESS CTRL TO TOGGLE", drawing.getWidth() / 2 - 150, 16);
			}
		}
	}

	/**
	 * The panel used to display the game tree of the current game.
	 *
	 */
	static class MyRecordDrawPanel extends JPanel {
		private static final long serialVersionUID = 2L;
		/**
		 * The size in pixels of each board displayed in the tree.
		 */
		private final int cellSize = 40;

		@Override
		public void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHints(rh);
			g.setColor(new Color(80, 80, 100));
			g.fillRect(0, 0, 7000, 7000);
			Stroke stroke = new BasicStroke(2.0f);
			g.setStroke(stroke);
			Board cn = currentBoard;
			Stack<Board> toBranch = new Stack<Board>();
			Stack<Integer> toBranchX = new Stack<Integer>();
			Stack<Integer> toBranchY = new Stack<Integer>();
			int gx = 0;
			int gy = 0;
			int py = 0;
			int maxGX = 0;
			while (cn.getParent() != null) {
				cn = cn.getParent();
			}
			while (true) {
				if (gx > maxGX) {
					maxGX = gx;
				}
				//Display the children, in sets
				if (cn.hasChildren()) {
					g.setColor(Color.black);
					// Children 1..n-1 are pushed in reverse so they pop in order. Each branch
					// starts one column right of its parent, and its row comes from the gy++ on
					// pop. Child 0 continues on the parent's row.
					for (int i = cn.getChildrenNum() - 1; i > 0; i--) {
						toBranch.push(cn.getChild(i));
						toBranchX.push(gx + 1);
						toBranchY.push(gy);
					}
					g.drawLine(gToRx(gx) + cellSize + 5, gToRy(gy) + cellSize / 2 + 5, gToRx(gx) + cellSize + 5 + 10 + 1, gToRy(gy) + cellSize / 2 + 5);
				}
				//display breaks of the block
				if (cn.getParent() != null && py != gy) {
					g.drawLine(gToRx(gx - 1) + cellSize + 10 + 3, gToRy(gy) + cellSize / 2 + 5, gToRx(gx - 1) + cellSize + 10 + 3, gToRy(py) + cellSize / 2 + 5);
					g.drawLine(gToRx(gx - 1) + cellSize + 10 + 3, gToRy(gy) + cellSize / 2 + 5, gToRx(gx - 1) + cellSize + 5 + 10 + 1 + 3, gToRy(gy) + cellSize / 2 + 5);
				}
				//Highlight the current board
				if (cn.getID() == currentBoard.getID()) {
					g.setColor(Color.red);
					g.drawOval(gToRx(gx) + 1 + 4 - 3, gToRy(gy) + 1 + 4 - 3, 46, 46);
					g.setColor(Color.black);
				}
				// Each node is drawn at gToRx/gToRy plus 5, so a 40 px cell sits inside a 50 px
				// grid step.
				g.drawImage(cn.draw(cellSize, 18), gToRx(gx) + 5, gToRy(gy) + 5, null);
				//Increment/backtrack
				if (cn.hasChildren()) {
					// Pre-order walk. This same order is repeated in getGCoords, and the two must
					// match or resetPan centers on the wrong cell.
					cn = cn.getChild(0);
					gx++;
					py = gy;
				} else {
					if (toBranch.size() > 0) {
						cn = toBranch.pop();
						gx = toBranchX.pop();
						py = toBranchY.pop();
						gy++;
					} else {
						break;
					}
				}
			}
			g.setColor(new Color(12, 12, 155));
			g.setFont(new Font("default", Font.BOLD, FONTSIZE));
			final float dash1[] = {9.0f};
			final BasicStroke dashed = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dash1, 0.0f);
			g.setStroke(dashed);
			// Dashed guide every 5 columns, labelled with the column number, which is the depth in
			// moves from the root.
			for (int x = 5; x <= maxGX; x += 5) {
				g.drawLine(gToRx(x) - 2, recordPanY % 18, gToRx(x) - 2, 7000);
				g.drawString(Integer.toString(x), gToRx(x) + 3 - 2, FONTSIZE + 10);
			}
		}

		/**
		 * converts game coordinates to Record Panel coordinates (coordinates of
		 * upper left in the display panel if fully zoomed in.)
		 *
		 * @param x game x position
		 * @return The x position on the Record Draw Panel
		 */
		private int gToRx(int x) {
			return 5 + x * 50 + recordPanX;
		}

		/**
		 * converts game coordinates to Record Panel coordinates (coordinates of
		 * upper left in the display panel if fully zoomed in.)
		 *
		 * @param y game y position
		 * @return The y position  on the Record Draw Panel
		 */
		private int gToRy(int y) {
			return 5 + y * 50 + recordPanY;
		}

		/**
		 * finds the game coordinates of a board. This is a &quot;soft&quot; method, so
		 * things like ids are not necessary.
		 *
		 * @param b Board to find.
		 * @return the coordinates, as a dimension
		 */
		private Dimension getGCoords(Board b) {
			Board cn = b;
			while (cn.getParent() != null) {
				cn = cn.getParent();
			}
			Stack<Board> toBranch = new Stack<Board>();
			Stack<Integer> toBranchX = new Stack<Integer>();
			int gx = 0;
			int gy = 0;
			// This walk matches paintComponent's layout: child 0 goes one column right on the same
			// row, and each popped branch goes to the next row. If b is never reached, the last
			// visited position is returned.
			while (!cn.equals(b)) {
				if (cn.hasChildren()) {
					for (int i = cn.getChildrenNum() - 1; i > 0; i--) {
						toBranch.push(cn.getChild(i));
						toBranchX.push(gx + 1);
					}
					cn = cn.getChild(0);
					gx++;
				} else {
					if (toBranch.size() > 0) {
						cn = toBranch.pop();
						gx = toBranchX.pop();
						gy++;
					} else {
						System.out.println("Couldn't find the current board.");
						break;
					}
				}
			}
			return new Dimension(gx, gy);
		}

		/**
		 * Centers the current game position, if not near the edges of the
		 * window.
		 */
		void resetPan() {
			Dimension cgc = getGCoords(currentBoard);
			int cbx = gToRx(cgc.width);//current board X
			int cby = gToRy(cgc.height);//current board Y
			int targetX = cbx;
			int targetY = cby;
			if (cbx < 10) {
				targetX = 10;
			}
			if (cbx > getSize().width - cellSize - 10) {
				targetX = getSize().width - cellSize - 10;
			}
			if (cby < 10) {
				targetY = 10;
			}
			if (cby > getSize().height - cellSize - 10) {
				targetY = getSize().height - cellSize - 10;
			}

			// recordPanX enters gToRx additively, so target minus (gToRx minus pan) gives the pan
			// that puts the cell at target. With a 300 px wide panel and the cell at x=320, target
			// is 250 and the pan drops by 70.
			recordPanX = targetX - (gToRx(cgc.width) - recordPanX);
			recordPanY = targetY - (gToRy(cgc.height) - recordPanY);
		}

		/**
		 * Centers the record draw panel on the specified position.
		 *
		 * @param mouseX mouse x position
		 * @param mouseY mouse y position
		 */
		void resetMousePan(int mouseX, int mouseY) {
			Dimension cgc = getGCoords(currentBoard);
			// The cell is drawn 5 px right of gToRx and is 40 px wide, so its center is at +25.
			// Subtracting 25 puts that center under the mouse.
			recordPanX = mouseX - 25 - (gToRx(cgc.width) - recordPanX);
			recordPanY = mouseY - 25 - (gToRy(cgc.height) - recordPanY);
		}
	}

	/**
	 * Redraws the board and record panels.
	 */
	private static void redraw() {
		drawing.repaint();
		recordDraw.repaint();
	}

	/**
	 * Wraps any coordinate into 0..size-1 for the current size.
	 */
	private static int mod(int n) {
		return TorusUtils.mod(n, size);
	}

	/**
	 * The mouse listener used with the UI panel.
	 *
	 */
	static class MyMouseListener implements MouseListener {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (!lock && canClick) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					int x, y;
					x = getGhostX();
					y = getGhostY();
					if (!online) {
						if (currentBoard.getWin() == 0) {
							Board newBoard = currentBoard.addPiece(currentBoard.getTurn(), x, y, true);
							if (newBoard != null) {
								setBoard(newBoard);
								recordDraw.resetPan();
								redraw();
								if (newBoard.getWin() != 0) {
									String winner;
									if (newBoard.getWin() == 1) {
										winner = "Black";
									} else {
										winner = "White";
									}
									// Only the first win is kept, so a later variation that wins
									// does not overwrite the result.
									if (firstWin == 0) {
										firstWin = newBoard.getWin();
									}
									showMessage(winner + " wins!");
								}
							}

						}
					} else {
						// Online, a click only sends MOVE after the local check passes. The board
						// changes when the server's LOAD arrives.
						if (currentBoard.getWin() == 0 && currentBoard.getTurn() == myColor) {
							Pair<Boolean, String> checkResult = currentBoard.check(myColor, mod(x), mod(y));
							if (!checkResult.getKey()) {
								output.println("MOVE " + mod(x) + " " + mod(y));
							} else {
								showMessage(checkResult.getValue());
							}
						} else {
							showMessage("You can't make a move right now.");
						}
					}
				}
			}

		}

		@Override
		public void mouseEntered(MouseEvent event) {
		}

		@Override
		public void mouseExited(MouseEvent event) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			drawing.requestFocusInWindow();
			startDragX = e.getX();
			startDragY = e.getY();
		}

		@Override
		public void mouseReleased(MouseEvent event) {
		}
	}

	/**
	 * Drags the board in whole spaces and tracks the mouse for the ghost stone.
	 */
	static class MyMouseMotionListener implements MouseMotionListener {
		@Override
		public void mouseDragged(MouseEvent e) {
			// One space of scroll per axis per event, once the drag covers a full spacing. The
			// start point is reset so the next step needs another full spacing.
			if ((e.getX() - startDragX) / (int) lineSpacing > 0) {
				startDragX = e.getX();
				scrollX++;
				scrollX = mod(scrollX);
				redraw();
			}
			if ((e.getX() - startDragX) / (int) lineSpacing < 0) {
				startDragX = e.getX();
				scrollX--;
				scrollX = mod(scrollX);
				redraw();
			}
			if ((e.getY() - startDragY) / (int) lineSpacing > 0) {
				startDragY = e.getY();
				scrollY++;
				scrollY = mod(scrollY);
				redraw();
			}
			if ((e.getY() - startDragY) / (int) lineSpacing < 0) {
				startDragY = e.getY();
				scrollY--;
				scrollY = mod(scrollY);
				redraw();
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			ghostX = e.getX();
			ghostY = e.getY();
			redraw();
		}
	}

	/**
	 * Handles updating the display after the user selects Standard 1x1 view
	 * mode.
	 *
	 */
	static class MyStandardViewListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			viewMode = STANDARD;
			Torus.redraw();
		}
	}

	/**
	 * Handles updating the display after the user selects 2x2 view mode.
	 *
	 */
	static class MyFourViewListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			viewMode = TWO_BY_TWO;
			Torus.redraw();
		}
	}

	/**
	 * Handles updating the display after the user selects 3x3 view mode.
	 *
	 */
	static class MyNineViewListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			viewMode = THREE_BY_THREE;
			Torus.redraw();
		}
	}

	/**
	 * Starts a new game without refreshing the main window and retrying the
	 * connection.
	 */
	static class MyNewGameListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!online) {
				setBoard(new Board(size));
				redraw();
				firstWin = 0;
				showMessage("New game started.");
			} else {
				output.println("NEWGAME");
				responseWait = true;
				waitingFor = NEWGAME;
			}
		}

	}

	/**
	 * gets an SGF-compliant string that represents this game.
	 *
	 * @param shortName the file name of this game.
	 * @return the game tree of this game as an SGF-compliant string.
	 */
	public static String getSaveString(String shortName) {
		Board b = currentBoard;
		while (b.getParent() != null) {
			b = b.getParent();
		}
		b.setProp("FF", "4");
		b.setProp("AP", "Torus" + VERSION);
		b.setProp("US", username);
		b.setProp("SZ", "" + size);
		// Drops the last 4 characters, the ".sgf" extension: "game.sgf" gives "game" and "temp"
		// gives "".
		b.setProp("GN", shortName.substring(0, shortName.length() - 4));//substring chops off file extension.
		b.setProp("SZ", size + "");
		// An existing date is kept, so a reloaded game saves with its original date.
		if (!b.hasProp("DT")) {
			b.setProp("DT", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		}
		switch (firstWin) {
			case -1:
				b.setProp("RE", "W+");
				break;
			case 1:
				b.setProp("RE", "B+");
				break;
			// A forfeit is credited to this client's color.
			case 2:
				if (myColor) {
					b.setProp("RE", "B+F");
				} else {
					b.setProp("RE", "W+F");
				}
				break;
		}
		if (online) {
			if (myColor) {
				b.setProp("PB", username);
				b.setProp("PW", opponentName);
			} else {
				b.setProp("PW", username);
				b.setProp("PB", opponentName);
			}
		}
		return b.saveString(currentBoard.getID());

	}

	/**
	 * Saves the entire game tree to an SGF-compliant text file.
	 */
	static class MySaveListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			JFileChooser saveDialog;
			if (lastFile != null) {
				saveDialog = new JFileChooser(lastFile);
			} else {
				saveDialog = new JFileChooser();
			}
			saveDialog.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String name = f.getName();
					return name.endsWith(".sgf");
				}

				@Override
				public String getDescription() {
					return "*.sgf";
				}
			});
			saveDialog.setAcceptAllFileFilterUsed(false);
			if (saveDialog.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION && saveDialog.getSelectedFile() != null) {
				String destination = saveDialog.getSelectedFile().getAbsolutePath();
				// The extension is forced so getSaveString's 4-character trim removes exactly
				// ".sgf".
				if (!destination.endsWith(".sgf")) {
					destination += ".sgf";
				}
				lastFile = new File(destination);
				PrintWriter out = null;
				try {
					out = new PrintWriter(new FileOutputStream(destination));
					out.println(Torus.getSaveString(lastFile.getName()));
				} catch (IOException ex) {
					showMessage("Something went wrong\n");
				} finally {
					try {
						out.close();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Loads a game tree file.
	 */
	static class MyLoadListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			if (!online) {
				JFileChooser loadDialog;
				if (lastFile != null) {
					loadDialog = new JFileChooser(lastFile);
				} else {
					loadDialog = new JFileChooser();
				}
				loadDialog.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File f) {
						if (f.isDirectory()) {
							return true;
						}
						String name = f.getName();
						return name.endsWith(".sgf");
					}

					@Override
					public String getDescription() {
						return "*.sgf";
					}
				});
				loadDialog.setAcceptAllFileFilterUsed(false);
				File destination = loadDialog.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? loadDialog.getSelectedFile() : null;
				if (destination != null) {
					lastFile = destination;
					StringBuilder fullString = new StringBuilder();
					try (BufferedReader load = new BufferedReader(new FileReader(destination))) {
						while (load.ready()) {
							fullString.append(load.readLine());
							fullString.append("\n");
						}
					} catch (Exception ex) {
						showMessage("Something went wrong\n" + ex.getMessage());
					}
					// Each line was appended with a newline. The final one, if any, is removed
					// before parsing.
					Board loaded = TorusUtils.loadSgf(fullString.substring(0, Math.max(0, fullString.length() - 1)));
					// Like New Game, a loaded game drops the previous game's result.
					if (loaded != null) {
						firstWin = 0;
					}
					setBoard(loaded);
					recordDraw.resetPan();
					redraw();
				}
			}
		}
	}

	/**
	 * Asks if user wants to make a casual game, a ranked game, or one from a
	 * file, then asks which file if from a file.
	 */
	static class MyMakeGameButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			if (online) {
				Object[] options = {"Casual", "From File", "Ranked"};
				int o = JOptionPane.showOptionDialog(frame, "Create a ranked or casual game?", "", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// Closing the dialog makes no game.
				if (o == JOptionPane.CLOSED_OPTION) {
					return;
				}
				StringBuilder loadString = new StringBuilder();
				// Options are Casual 0, From File 1, Ranked 2. After this step, From File is 2,
				// and (o + 2) % 3 below restores the original index, so the server gets 0, 1 or 2.
				o = (o + 1) % 3;//to make rank options work
				if (o == 2) {
					JFileChooser loadDialog;
					if (lastFile != null) {
						loadDialog = new JFileChooser(lastFile);
					} else {
						loadDialog = new JFileChooser();
					}
					loadDialog.setFileFilter(new FileFilter() {
						@Override
						public boolean accept(File f) {
							if (f.isDirectory()) {
								return true;
							}
							String name = f.getName();
							return name.endsWith(".sgf");
						}

						@Override
						public String getDescription() {
							return "*.sgf";
						}
					});
					loadDialog.setAcceptAllFileFilterUsed(false);
					File destination = loadDialog.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? loadDialog.getSelectedFile() : null;
					if (destination != null) {
						lastFile = destination;
						try (BufferedReader load = new BufferedReader(new FileReader(destination))) {
							while (load.ready()) {
								loadString.append(load.readLine());
								loadString.append("\n");
							}
						} catch (Exception ex) {
							showMessage("Something went wrong\n" + ex.getMessage());
						}
					}
				}
				output.println("MAKE_GAME " + (o + 2) % 3 + " " + loadString.toString().replace("\n", "\t"));
				responseWait = true;
				waitingFor = MAKEGAME;
				cancelGameButton.setVisible(true);
				makeGameButton.setVisible(false);
				frame.repaint();
				joinRequestComboBox.removeAllItems();
				joinRequestComboBox.addItem("No Requests");
			}
		}
	}

	/**
	 * Cancels the game that this client made on the server.
	 */
	private static void cancelGame() {
		if (online) {
			output.println("CANCEL_GAME");
			responseWait = false;
			cancelGameButton.setVisible(false);
			makeGameButton.setVisible(true);
			frame.repaint();
			while (joinRequestComboBox.getItemCount() > 0) {
				joinRequestComboBox.removeItemAt(0);
			}
		}
	}

	/**
	 * Calls
	 * {@link Torus#cancelGame()}
	 */
	static class MyCancelGameButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			cancelGame();
		}
	}

	/**
	 * Sends message to server to join a specified game.
	 */
	static class MyJoinGameListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			if (online && !responseWait) {
				// The username is the button text up to the first space. Usernames with spaces are
				// refused at login, so it comes back whole.
				output.println("JOIN " + ((JButton) ev.getSource()).getText().split(" ")[0]);
				joinRequests.add(((JButton) ev.getSource()).getText().split(" ")[0]);
			} else {
				showMessage("You must cancel your own game to join another!");
			}
		}
	}

	/**
	 * Sets gameMode from LOBBY to SPECTATE and asks the server to spectate.
	 */
	static class MySpectateGameListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			// Spectating is only started from the lobby and with no reply pending. Placing stones
			// stays locked.
			if (online && !responseWait && gameMode == LOBBY) {
				gameMode = SPECTATE;
				lock = true;
				output.println("SPECTATE " + ((JButton) ev.getSource()).getText().split(" ")[0]);
			}
		}
	}

	/**
	 * Asks the server for the user's salt so the login information can be
	 * hashed and verified.
	 */
	static class MyLoginListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			// Spaces would break the space-separated protocol, and ':' would break the "user:text"
			// comment lines.
			if (userNameField.getText().contains(" ")) {
				showMessage("Username cannot contain spaces.");
			} else if (userNameField.getText().contains(":")) {
				showMessage("Username cannot contain ':'");
			} else if (userNameField.getText().equals("")) {
				showMessage("You must enter a username.");
			} else {
				responseWait = true;
				waitingFor = SALT;
				output.println("SALT_QUERY " + userNameField.getText());
			}
		}

	}

	/**
	 * Hashes login information, creates a salt, and sends it to the server to
	 * be added to the database.
	 */
	static class MyNewPlayerListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			boolean stop;
			try {
				stop = false;
				if (userNameField.getText().contains(" ")) {
					showMessage("Username cannot contain spaces.");
					stop = true;
				} else if (userNameField.getText().contains(":")) {
					showMessage("Username cannot contain ':'");
					stop = true;
				} else if (userNameField.getText().equals("")) {
					showMessage("You must enter a username.");
					stop = true;
				} else {
					try {
						// A name that parses as an int is refused.
						Integer.parseInt(userNameField.getText());
						showMessage("Username must be more than just a number.");
						stop = true;
					} catch (Exception e) {
					}
				}
				if (!stop) {
					username = userNameField.getText().trim();
					String password = String.valueOf(passwordField.getPassword());
					String salt = TorusUtils.makeSalt();
					String hash = TorusUtils.hash(password, salt);
					output.println("NEWPLAYER " + username + " " + hash + " " + salt);
					frame.setTitle("Torus Lightweight Client v" + VERSION + "  |  " + username);
					setLoginFrame(false);
				}
			} catch (NoSuchAlgorithmException ex) {
				showMessage("Hashing problem.");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Kills the connection and the client.
	 */
	static class MyCancelLoginListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			shutDown(false);
			System.exit(0);
		}
	}

	/**
	 * Leaves or concedes the game and returns to the lobby view.
	 */
	static class MyExitButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			gameMode = LOBBY;
			output.println("EXIT_GAME");
		}
	}

	/**
	 * Listens for key releases to toggle the player's ability to click and
	 * place a game piece.
	 */
	static class MyKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {

		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Any key release toggles placing, not only Ctrl.
			canClick = !canClick;
			drawing.repaint();
		}

		@Override
		public void keyTyped(KeyEvent e) {

		}
	}

	/**
	 * Moves the record panel around.
	 */
	static class MyRecordMouseListener implements MouseListener {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				recordDraw.resetMousePan(e.getX(), e.getY());
				recordDraw.repaint();
			}
		}

		@Override
		public void mouseEntered(MouseEvent event) {

		}

		@Override
		public void mouseExited(MouseEvent event) {

		}

		@Override
		public void mousePressed(MouseEvent e) {
			recordPrevDragX = e.getX();
			recordPrevDragY = e.getY();
		}

		@Override
		public void mouseReleased(MouseEvent event) {

		}
	}

	/**
	 * Moves the record panel around.
	 */
	static class MyRecordMouseMotionListener implements MouseMotionListener {

		@Override
		public void mouseDragged(MouseEvent e) {
			recordPanX += e.getX() - recordPrevDragX;
			recordPanY += e.getY() - recordPrevDragY;
			recordDraw.repaint();
			// The previous point is updated after each event, so the pan builds up from small
			// deltas.
			recordPrevDragX = e.getX();
			recordPrevDragY = e.getY();
		}

		@Override
		public void mouseMoved(MouseEvent e) {

		}
	}

	// Text area that remembers whether its text is being changed by the program.
	static class MyTextArea extends JTextArea {
		boolean isProgrammaticChange = false;

		void setProgrammaticChange(boolean p) {
			isProgrammaticChange = p;
		}

		boolean getProgrammaticChange() {
			return isProgrammaticChange;
		}
	}

	/**
	 * Stores the typed comment on the current board and, while online, tells
	 * the server about it.
	 */
	static class MyCommentListener implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent documentEvent) {
			doUpdate();
		}

		@Override
		public void removeUpdate(DocumentEvent documentEvent) {
			doUpdate();
		}

		@Override
		public void changedUpdate(DocumentEvent documentEvent) {

		}

		/**
		 * A non-root board stores its comment as C and the root as GC. An empty text removes the
		 * property. setBoard and setComment use the same rule.
		 */
		private void doUpdate() {
			if (commentArea.getText().length() > 0) {
				if (currentBoard.getParent() != null) {
					currentBoard.setProp("C", commentArea.getText());
				} else {
					currentBoard.setProp("GC", commentArea.getText());
				}
			} else {
				if (currentBoard.getParent() != null) {
					currentBoard.clearProp("C");
				} else {
					currentBoard.clearProp("GC");
				}
			}
			// Only edits typed by the user lock the comment on the server and restart the delayed
			// send. LOCK_COMMENT goes once per pending send.
			if (online && !commentArea.getProgrammaticChange()) {
				if (!sentLock) {
					output.println("LOCK_COMMENT");
					sentLock = true;
				}
				commentTimer.restart();
			}
		}
	}

	/**
	 * Saves preferences and exits when a window is closed.
	 */
	static class MyCloser extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent windowEvent) {
			shutDown(false);
		}
	}
}
