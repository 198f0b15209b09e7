/*
 * Runs a line-based multiplayer game server: each accepted socket gets a PlayerThread whose lines
 * pass through processIn, which hands them to the Game the sender plays in or else treats them as
 * lobby, login and matchmaking commands. Stored player records are read once at startup from
 * TorusServerUserData.txt into offline and allPlayers, and saveUserData rewrites that file
 * whenever a record changes. Connected players move between the inLobby, waiting and inGame lists
 * through move and moveToGame, and each such move sends the new lobby state to every online
 * connection via pushLobby. A successful login hands the anonymous connection's reader and writer
 * to the stored record's thread, while removePlayer later stores a fresh unstarted duplicate
 * offline. Messages go to a Swing window or, if it can't be built, to standard out, and in both
 * cases to a dated log file.
 */
package quanefen.toruslw;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

public class Server {

    /**
     * Destinations for move; ONLINE means the inLobby list, not the online list, and any other
     * value leaves the player in none of the category lists.
     */
    final static int ONLINE = 1;
    private final static int WAITING = 2, INGAME = 3;

    /**
     * Set only by shutDown(); the accept loop and every PlayerThread read loop test it before each
     * pass.
     */
    private static boolean shutDown;

    /**
     * Working directory, used as the folder for the user data file, the log files and the window
     * icon.
     */
    private static String thisPath;

    // List of all two player games.
    private static CopyOnWriteArrayList<Game> games;

    // The next game ID to assign.
    private static int gameIDTicker;

    // Players who are online.
    private static CopyOnWriteArrayList<PlayerThread> online;

    // Players who are offline.
    private static CopyOnWriteArrayList<PlayerThread> offline;

    // Players in the lobby who are not playing.
    private static CopyOnWriteArrayList<PlayerThread> inLobby;

    // Players waiting for an opponent to join their game.
    private static CopyOnWriteArrayList<PlayerThread> waiting;

    // Players who are in games.
    private static CopyOnWriteArrayList<PlayerThread> inGame;

    // Permanent list of all players.
    private static CopyOnWriteArrayList<PlayerThread> allPlayers;

    // The next player ID to assign.
    private static int playerIDTicker = 1;

    /**
     * Closing this in shutDown makes a blocked accept() throw, which the accept loop then ignores
     * because shutDown is already set.
     */
    private static ServerSocket listener;

    private static JTextArea text;

    /**
     * Becomes true when buildGUI throws, for example where no display is available; display then
     * prints to standard out and text stays null.
     */
    private static boolean isHeadless = false;

    /**
     * Null if the log file could not be opened.
     */
    private static PrintWriter log;

    private final static String VERSION_STRING = "2.2.2";

    public static void main(String[] args) {
        thisPath = System.getProperty("user.dir");

        games = new CopyOnWriteArrayList<>();
        online = new CopyOnWriteArrayList<>();
        inLobby = new CopyOnWriteArrayList<>();
        waiting = new CopyOnWriteArrayList<>();
        inGame = new CopyOnWriteArrayList<>();
        offline = new CopyOnWriteArrayList<>();
        allPlayers = new CopyOnWriteArrayList<>();

        try {
            buildGUI();
        } catch (Exception ex) {
            isHeadless = true;
        }

        try {
            // One log file per calendar day, named log_ plus the ISO date; append mode keeps
            // earlier runs from the same day.
            log = new PrintWriter(new BufferedWriter(new FileWriter(thisPath + "/log_" + LocalDate.now(), true)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        display("Torus Lightweight Server version " + VERSION_STRING);

        // This is a ONE TIME LOAD of the user data!
        // To find that data, we need to skim the TorusServerUserData.txt file
        BufferedReader load = null;
        try {
            // Each line is one record of space-separated fields (username, hash, salt, wins,
            // losses); IDs are given in file order from 1, so connections accepted later get IDs
            // after the last loaded record.
            File destFile = new File(thisPath, "TorusServerUserData.txt");
            if (destFile.exists()) {
                load = new BufferedReader(new FileReader(destFile));
                while (load.ready()) {
                    try {
                        // A line that fails to parse throws before playerIDTicker is incremented,
                        // so it is skipped without using up an ID.
                        PlayerThread loaded = new PlayerThread(playerIDTicker, load.readLine());
                        offline.add(loaded);
                        allPlayers.add(loaded);
                        playerIDTicker++;
                    } catch (Exception ex) {
                        display("Error preloading player.");
                        ex.printStackTrace();
                    }
                }
            } else {
                display("User file does not exist.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (load != null) {
                    load.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            // Default port; a missing or non-numeric first argument makes parseInt or args[0]
            // throw, and the catch keeps this value and echoes the arguments.
            int port = 50037;
            try {
                port = Integer.parseInt(args[0]);
            } catch (Exception ex) {
                for (String s : args) {
                    display(s);
                }
            }

            // A bind failure here lands in the outer catch, which logs it and shuts the server
            // down.
            listener = new ServerSocket(port);
            display("Torus server is running on port " + port + ".");

            while (!shutDown) {
                // Prepare to add a new player to the server.
                PlayerThread newPlayer = null;
                try {
                    // Add a new player to the server.
                    // listener.accept waits until a client connects.
                    Socket newPlayerSocket = listener.accept();
                    display("Found a new player! ID: " + playerIDTicker);
                    BufferedReader input = new BufferedReader(new InputStreamReader(newPlayerSocket.getInputStream()));
                    PrintWriter output = new PrintWriter(newPlayerSocket.getOutputStream(), true);
                    // The connection gets a fresh ID but no username; it only becomes a known
                    // player after a LOGIN or NEWPLAYER line.
                    newPlayer = new PlayerThread(playerIDTicker, input, output, newPlayerSocket);
                    playerIDTicker++;
                    newPlayer.start();
                    online.add(newPlayer);
                    // The version goes with the query so the client can compare it with its own.
                    newPlayer.output("LOGIN_QUERY " + VERSION_STRING);
                } catch (Exception ex) {
                    // After shutDown closed the listener, accept throws and this branch stays
                    // silent so the loop can end; newPlayer is still null if accept itself failed,
                    // and removing null from the list just returns false.
                    if (!shutDown) {
                        display("Error adding a player.");
                        try {
                            online.remove(newPlayer);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            display(ex.getClass() + " exception caught.");
            shutDown();
        }
    }

    // Brings up the GUI of the server, with user commands.
    private static void buildGUI() {
        // The bottom text field passes its contents to doCommand when Enter is released and then
        // clears it; the read-only area above shows all displayed messages.
        JFrame frame = new JFrame("Torus Lightweight Server v" + VERSION_STRING);
        frame.setIconImage(new ImageIcon(thisPath + "/server_icon.png").getImage());
        frame.getContentPane().setLayout(new BorderLayout());
        JTextField cmd = new JTextField();
        cmd.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    doCommand(cmd.getText());
                    cmd.setText("");
                }
            }
        });
        frame.getContentPane().add(cmd, BorderLayout.SOUTH);
        text = new JTextArea();
        text.setEditable(false);
        DefaultCaret caret = (DefaultCaret) text.getCaret();
        // ALWAYS_UPDATE makes the caret follow text appended from any thread, so the scroll pane
        // stays on the newest line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(text);
        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent) {
                shutDown();
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 200);
        frame.setVisible(true);
    }

    /**
     * Moves the caret to the end of the document so the view shows the latest message; skipped
     * when headless because text was never created.
     */
    private static void caret() {
        if (!isHeadless) {
            text.setCaretPosition(text.getDocument().getLength());
        }
    }

    // Closes the server gracefully, telling clients in case they attempt to reconnect.
    private static void shutDown() {
        // The flag is set first so the accept loop treats the exception caused by closing the
        // listener as expected rather than as an error.
        shutDown = true;
        display("Begin server shutdown.");
        // Closing a socket makes that player's readLine fail, so its thread may remove itself from
        // online while this loop runs; the snapshot keeps the loop on the set of players present
        // at the start.
        ArrayList<PlayerThread> playersCopy = new ArrayList<>(online);
        for (PlayerThread p : playersCopy) {
            try {
                p.output("QUIT");
                display(p.getID() + " informed of shutdown.");
            } catch (Exception ex) {
                display("Error informing " + p.getID());
            }
            try {
                p.closeSocket();
                display(p.getID() + " socket closed.n");
            } catch (Exception ex) {
                display("Error closing socket on " + p.getID());
            }
        }
        try {
            listener.close();
            display("New player listener closed.");
        } catch (Exception ex) {
            display("Error closing listener.");
        }
        display("Server shut down. Please close the window.");
        try {
            // log is null if it could not be opened; catching the resulting exception lets the
            // exit below still happen.
            log.close();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }

    private static void pushLobby() {
        // Message layout: counts of lobby, waiting and game entries, then "name wins losses" per
        // lobby player, "name wins losses mode" per waiting player, then each game's toString;
        // e.g. one lobby player alice at 3 wins 1 loss and nothing else gives "PUSH_LOBBY 1 0 0
        // alice 3 1 ".
        StringBuilder s = new StringBuilder();
        s.append("PUSH_LOBBY ").append(inLobby.size()).append(" ").append(waiting.size()).append(" ");
        s.append(games.size()).append(" ");
        for (PlayerThread p : inLobby) {
            s.append(p.getUsername()).append(" ").append(p.getWins()).append(" ").append(p.getLosses()).append(" ");
        }
        for (PlayerThread p : waiting) {
            s.append(p.getUsername()).append(" ").append(p.getWins()).append(" ").append(p.getLosses());
            s.append(" ").append(p.getMode()).append(" ");
        }
        for (Game g : games) {
            s.append(g.toString());
        }
        // Every online connection receives it, including connections that have not logged in yet.
        for (PlayerThread p : online) {
            p.output(s.toString());
        }
    }

    // Move a player to the appropriate category,
    // which I'm too lazy to formalize.
    static void move(PlayerThread p, int destination) {
        // Removing from all four category lists first keeps a player in at most one of them;
        // online and allPlayers are never touched here.
        inLobby.remove(p);
        waiting.remove(p);
        inGame.remove(p);
        offline.remove(p);
        switch (destination) {
            case ONLINE:
                inLobby.add(p);
                break;
            case WAITING:
                // Player should be playing or on the waiting list, not both, not on neither.
                waiting.add(p);
                break;
            case INGAME:
                inGame.add(p);
                break;
        }
        try {
            pushLobby();
        } catch (Exception ex) {
            display("Error pushing lobby");
        }
    }

    // Move both players to the in-game category,
    // with p placed right before q.
    private static void moveToGame(PlayerThread p, PlayerThread q) {
        // Both players leave every category list before q is appended and p inserted at q's index,
        // and a single lobby update goes out for the pair instead of one per player.
        inLobby.remove(p);
        waiting.remove(p);
        inGame.remove(p);
        offline.remove(p);
        inLobby.remove(q);
        waiting.remove(q);
        offline.remove(q);
        inGame.remove(q);
        inGame.add(q);
        inGame.add(inGame.indexOf(q), p);
        try {
            pushLobby();
        } catch (Exception ex) {
            display("Error pushing lobby");
        }
    }

    // A paint-like function to print logs using the required means.
    static void display(String message) {
        // Each message is flushed to the log right away, so the log holds everything up to an
        // abrupt exit.
        if (isHeadless) {
            System.out.println(message);
        } else {
            text.append(message);
            text.append("\n");
            caret();
        }
        log.print(message + "\n");
        log.flush();
    }

    // End a game; on a crash, notify its players who are in the lobby.
    static void endGame(Game g, boolean isCrash) {
        // A game belongs to a player when hasID matches the player's ID; after removal the lobby
        // is resent so the game disappears from every client's list.
        display("GAME ENDED: " + g.getID());
        if (isCrash) {
            for (PlayerThread p : inLobby) {
                if (g.hasID(p.getID())) {
                    p.output("MESSAGE An error has occurred, likely a connection drop for the other player. Ending game...");
                }
            }
        }
        games.remove(g);
        pushLobby();
    }

    /**
     * Reads the whole file into memory, finds the first line whose first space-separated token
     * equals the username, and rewrites the file with that line replaced by getData(), or with the
     * record appended if none matched; e.g. lines for a and b with b saved gives a's old line then
     * b's new line.
     */
    private static void saveUserData(PlayerThread p) {
        PrintWriter fileOut = null;
        BufferedReader fileIn = null;
        ArrayList<String> raw;
        try {
            raw = new ArrayList<>();
            // Stays -1 when no line matches, which selects the append branch below.
            int writeLine = -1;
            if (new File(thisPath, "TorusServerUserData.txt").exists()) {
                fileIn = new BufferedReader(new FileReader(new File(thisPath, "TorusServerUserData.txt")));
                while (fileIn.ready()) {
                    raw.add(fileIn.readLine());
                }
            } else {
                display("New file created.");
            }
            String toWrite = p.getUsername();
            for (int i = 0; i < raw.size(); i++) {
                if (raw.get(i).split(" ")[0].equals(toWrite)) {
                    writeLine = i;
                    break;
                }
            }
            fileOut = new PrintWriter(new FileOutputStream(new File(thisPath, "TorusServerUserData.txt")));
            if (writeLine != -1) {
                for (int k = 0; k < writeLine; k++) {
                    fileOut.println(raw.get(k));
                }
                fileOut.println(p.getData());
                for (int k = writeLine + 1; k < raw.size(); k++) {
                    fileOut.println(raw.get(k));
                }
            } else {
                for (String s : raw) {
                    fileOut.println(s);
                }
                fileOut.println(p.getData());
            }
        } catch (Exception ex) {
            display("Something went wrong writing user data.");
        } finally {
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Process player input.
    private static void processIn(String in, int id) throws NullPointerException {
        if (in == null) {
            // The connection ended without QUIT; run() removes the player.
            throw new NullPointerException("End of stream");
        }
        boolean processed = false;
        PlayerThread player = getPlayer(id);
        assert player != null;

        display(player.getUsername() + ": " + in);
        // DROP_JOIN and DENY lines are kept out of game routing so they reach the matchmaking
        // handlers below even when the sender is in a game.
        if (!in.startsWith("DROP_JOIN") && !in.startsWith("DENY ")) {
            for (Game g : games) {
                // Input goes to the player's game, or to a watched game for spectator comments.
                if (g.hasID(id) || (in.startsWith("COMMENT") || in.startsWith("LOCK_COMMENT")) && g.hasSpectator(id)) {
                    g.processIn(in, id);
                    processed = true;
                    break;
                }
            }
        }

        if (!processed) {

            if (in.startsWith("MAKE_GAME")) {
                // Form is "MAKE_GAME mode [rest]"; for mode 1 the remaining tokens are joined with
                // single spaces as the load string, e.g. "MAKE_GAME 1 a b" stores "a b", while any
                // other mode stores "".
                String[] inSplit = in.split(" ");
                player.setMode(Integer.parseInt(inSplit[1]));
                if (player.getMode() == 1 && inSplit.length > 2) {
                    StringBuilder sgf = new StringBuilder();
                    String prefix = "";
                    for (int i = 2; i < inSplit.length; i++) {
                        sgf.append(prefix);
                        prefix = " ";
                        sgf.append(inSplit[i]);
                    }
                    player.setLoadString(sgf.toString());
                } else {
                    player.setLoadString("");
                }
                move(player, WAITING);
            } else if (in.startsWith("CANCEL_GAME")) {
                move(player, ONLINE);
                try {
                    pushLobby();
                } catch (Exception ex) {
                    display("Error pushing lobby");
                }
            } else if (in.startsWith("CONFIRM_JOIN")) {
                PlayerThread temp = null;
                for (PlayerThread p : inLobby) {
                    if (p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }
                for (PlayerThread p : waiting) {
                    if (p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }
                if (temp == null) {
                    player.output("MESSAGE That player is not available.");
                    display("Join failure.");
                } else {
                    // Stop previous watched game.
                    player.deSpectate();
                    temp.deSpectate();
                    // The game takes the sender's mode and load string; both players stop
                    // spectating first so neither stays listed as a spectator elsewhere.
                    games.add(new Game(gameIDTicker, player, temp, player.getMode(), player.getLoadString(), 9));
                    moveToGame(player, temp);
                    gameIDTicker++;
                    temp.output("CONFIRM_JOIN " + player.getUsername());
                }
            } else if (in.startsWith("DROP_JOIN")) {
                PlayerThread temp = null;
                for (PlayerThread p : waiting) {
                    if (p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }
                if (temp != null) {
                    temp.output("DROP_JOIN " + player.getUsername());
                } else {
                    display("DROP_JOIN couldn't find a target.");
                }
            } else if (in.startsWith("JOIN")) {
                PlayerThread temp = null;
                for (PlayerThread p : waiting) {
                    if (p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }
                if (temp == null) {
                    player.output("MESSAGE That player is not available.");
                    player.output("DENY");
                    display("Join failure.");
                } else {
                    player.output("MESSAGE Requesting to join " + temp.getUsername() + "...");
                    temp.output("JOIN_QUERY " + player.getUsername());
                }
            } else if (in.startsWith("SPECTATE")) {
                // Any previously watched game is left first; the first game containing the named
                // player is joined and its ID remembered so deSpectate can find it later.
                player.deSpectate();
                boolean foundGame = false;
                for (Game g : games) {
                    if (g.hasPlayer(in.split(" ")[1])) {
                        foundGame = true;
                        player.watchedGameId = g.getID();
                        g.addSpectator(player);
                        break;
                    }
                }
                if (!foundGame) {
                    player.output("MESSAGE Could not find that game!");
                }
            } else if (in.startsWith("SALT_QUERY")) {
                // A known offline username gets its stored salt and any other name a fresh one, so
                // the reply has the same form either way; names of players already online are not
                // searched and also get a fresh salt.
                if (in.split(" ").length > 1) {
                    boolean found = false;
                    String us = in.split(" ")[1];
                    for (PlayerThread p : offline) {
                        if (p.getUsername().equals(us)) {
                            player.output("SALT_QUERY " + p.getSalt());
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        player.output("SALT_QUERY " + TorusUtils.makeSalt());
                    }
                } else {
                    player.output("SALT_QUERY " + TorusUtils.makeSalt());
                }
            } else if (in.startsWith("NEWPLAYER")) {
                boolean exists = false;
                // Form is "NEWPLAYER user hash salt"; a doubled space after the keyword yields an
                // empty username, which takes the else branch.
                String username = in.split(" ")[1];
                if (!username.isEmpty()) {
                    for (PlayerThread p : allPlayers) {
                        if (username.equals(p.getUsername())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // The connection's own thread becomes the stored record, so it is added to
                        // allPlayers directly instead of being replaced by a loaded one.
                        player.newPlayer(in);
                        player.output("MESSAGE Profile created!");
                        allPlayers.add(player);
                        move(player, ONLINE);
                    } else {
                        player.output("DENYNEW");
                    }
                } else {
                    player.output("MESSAGE Please enter both a username and a password.");
                    player.output("LOGIN_QUERY");
                }
            } else if (in.startsWith("DENYNEW")) {
                player.output("DENYNEW");
            } else if (in.startsWith("LOGIN")) {
                // Form is "LOGIN user hash"; replies are CONFIRM for a matching offline record,
                // DENY p for a wrong hash, DENY l when the name is already online, and DENY u when
                // the name is unknown.
                boolean found = false;
                String us = in.split(" ")[1];
                String pa = in.split(" ")[2];
                PlayerThread temp = null;
                for (PlayerThread p : offline) {
                    if (p.getUsername().equals(us) && p.getPasswordHash().equals(pa)) {
                        player.output("CONFIRM " + p.getUsername());
                        found = true;
                        temp = p;
                        break;
                    } else if (p.getUsername().equals(us)) {
                        player.output("DENY p");
                        found = true;
                        break;
                    }
                }
                for (PlayerThread p : online) {
                    if (p.getUsername() != null && p.getUsername().equals(us)) {
                        player.output("DENY l");
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    player.output("DENY u");
                }
                if (temp != null) {
                    // The stored record's thread takes over this connection's reader and writer
                    // and starts reading; halt in removePlayer makes the connection's own thread
                    // leave its loop after this line, so only one thread reads the socket
                    // afterwards.
                    temp.assignIO(player.getInput(), player.getOutput());
                    move(temp, ONLINE);
                    online.add(temp);
                    temp.start();
                    removePlayer(player.getID());
                }
            } else if (in.startsWith("DENY ")) {
                // Form is "DENY user"; the named requester is told with DENY_JOIN, and if several
                // online entries match, the last one is used.
                PlayerThread temp = null;
                for (PlayerThread p : online) {
                    if (in.split(" ")[1].equals(p.getUsername())) {
                        temp = p;
                    }
                }
                if (temp == null) {
                    display("Could not find waiting player to deny.");
                } else {
                    temp.output("DENY_JOIN " + player.getUsername());
                }
            } else if (in.equals("QUIT")) {
                removePlayer(id);
            } else if (in.startsWith("EXIT_GAME")) {
                player.deSpectate();
            }
        }
    }

    private static void doCommand(String command) {
        String cmd, username, message;
        // The first word picks the command; unknown words do nothing.
        cmd = command.split(" ")[0];
        switch (cmd) {
            case "resetAllScores":
                display("Attempting to reset game records for all playres...");
                for (PlayerThread p : allPlayers) {
                    p.clearRecord();
                }
                break;
            case "resetPlayerScore":
                username = command.split(" ")[1];
                display("Attempting to reset game records for " + username + "...");
                for (PlayerThread p : allPlayers) {
                    if (p.getUsername().equals(username)) {
                        p.clearRecord();
                        display("Successfully cleared record for " + username);
                        return;
                    }
                }
                break;
            case "message":
                // Skips "message " (eight characters), so "message hi all" sends "hi all".
                message = command.substring(8);
                display("Sending a message to all players...");
                for (PlayerThread p : online) {
                    p.output("MESSAGE " + message);
                }
                break;
            case "pm":
                username = command.split(" ")[1];
                // Skips "pm", the space, the username and the space after it; for "pm bob hi" that
                // is 3 + 3 + 1 = 7 characters, leaving "hi".
                message = command.substring(3 + username.length() + 1);
                display("Sending to " + username + " the message: \"" + message + "\"");
                for (PlayerThread p : online) {
                    if (username.equals(p.getUsername())) {
                        p.output("MESSAGE " + message);
                        display("Successfully pm'd " + username);
                        return;
                    }
                }
                break;
            case "kick":
                username = command.split(" ")[1];
                display("Attempting to kick " + username + "...");
                for (PlayerThread p : online) {
                    if (username.equals(p.getUsername())) {
                        // QUIT is sent before removal so the client sees it before the server
                        // stops serving that connection.
                        p.output("QUIT");
                        removePlayer(p.getID());
                        display("Successfully kicked " + username);
                        return;
                    }
                }
                break;
            case "help":
            case "?":
            case "h":
            case "HELP":
                display("resetAllScores\nresetPlayerScore [username]\nmessage [message to all players]\npm [username] [message]\nkick [username]");
                break;
        }
    }

    /**
     * Scans only online, so it returns null for an ID that was removed or never accepted.
     */
    private static PlayerThread getPlayer(int id) {
        for (PlayerThread p : online) {
            if (p.getID() == id) {
                return p;
            }
        }
        return null;
    }

    // Get the player's color.
    static boolean getPlayerColor(int id) {
        // Throws NullPointerException when the ID is not online.
        return Objects.requireNonNull(getPlayer(id)).getColor();
    }

    // Remove a player from the server
    static void removePlayer(int id) {
        // requireNonNull makes a call for an ID that is no longer online throw instead of
        // continuing.
        PlayerThread p = getPlayer(id);
        display("Removing " + Objects.requireNonNull(p).getUsername());
        // The copy serves the user from now on, so the admin commands reach it through allPlayers.
        PlayerThread copy = p.duplicate();
        offline.add(copy);
        Collections.replaceAll(allPlayers, p, copy);
        ArrayList<Game> toStop = new ArrayList<>();
        for (Game g : games) {
            if (g.hasID(id)) {
                toStop.add(g);
            }
        }
        // Games are collected first and then stopped with the crash flag, so stopping a game
        // cannot affect which games this loop visits.
        for (Game g : toStop) {
            g.stop(true);
        }
        p.deSpectate();
        inLobby.remove(p);
        waiting.remove(p);
        inGame.remove(p);
        online.remove(p);
        try {
            pushLobby();
        } catch (Exception ex) {
            display("Error pushing lobby");
        }
        // halt is only read between lines, so the thread exits after its current readLine returns
        // or fails.
        p.halt();
    }

    // Each player has an instance of this.
    static class PlayerThread extends Thread {

        private final int id;
        private BufferedReader input;
        private PrintWriter output;
        private Socket socket;
        private boolean color;
        /**
         * Checked only between lines; a thread blocked in readLine stays there until a line or end
         * of stream arrives.
         */
        private boolean halt = false;

        // Username, set when loading user data or creating a profile.
        private String username;
        // Salted password hash as sent by the client; the salt is handed out via SALT_QUERY.
        // Login succeeds when the sent hash matches the stored one exactly.
        private String passwordHash;

        /**
         * Stored as the third record field and returned to clients by SALT_QUERY.
         */
        private String salt;

        private int wins;
        private int losses;
        /**
         * Set by MAKE_GAME; when a game is made on CONFIRM_JOIN, the confirming player's mode is
         * used.
         */
        private int gameMode;

        private String loadString;

        /**
         * Defaults to 0 and is not cleared by deSpectate, so it keeps the last watched game's ID;
         * deSpectate does nothing if that game no longer exists.
         */
        private int watchedGameId;

        int getID() {
            return id;
        }

        int getWins() {
            return wins;
        }

        int getLosses() {
            return losses;
        }

        /**
         * The record is saved and the lobby resent right away, so the file and every client's
         * standings show the new count.
         */
        void addWin() {
            wins++;
            saveUserData(this);
            display("Added win for " + username);
            pushLobby();
        }

        void addLoss() {
            losses++;
            saveUserData(this);
            display("Added loss for " + username);
            pushLobby();
        }

        /**
         * Zeroes both counts, then saves and broadcasts the same way as addWin and addLoss.
         */
        void clearRecord() {
            wins = 0;
            losses = 0;
            saveUserData(this);
            pushLobby();
        }

        /**
         * Constructor for a live connection: username stays null until NEWPLAYER fills it in, and
         * output labels this player by ID meanwhile.
         */
        PlayerThread(int id, BufferedReader input, PrintWriter output, Socket socket) {
            this.input = input;
            this.output = output;
            this.socket = socket;
            this.id = id;
            loadString = "";
        }

        /**
         * Constructor for a stored record, with no socket, reader or writer until assignIO; fewer
         * than five fields make it throw, extra fields are ignored.
         */
        PlayerThread(int id, String data) {
            String[] split = data.split(" ");
            this.id = id;
            username = split[0];
            passwordHash = split[1];
            salt = split[2];
            wins = Integer.parseInt(split[3]);
            losses = Integer.parseInt(split[4]);
            loadString = "";
        }

        // Adds a new player that was just created.
        void newPlayer(String in) {
            // Takes fields 1 to 3 of the NEWPLAYER line and saves the record at once with a 0-0
            // record.
            String[] split = in.split(" ");
            username = split[1];
            passwordHash = split[2];
            salt = split[3];
            losses = 0;
            wins = 0;
            saveUserData(this);
        }

        void setColor(boolean color) {
            this.color = color;
        }

        boolean getColor() {
            return color;
        }

        String getUsername() {
            return username;
        }

        String getPasswordHash() {
            return passwordHash;
        }

        String getSalt() {
            return salt;
        }

        // Outputs the raw data string. This is for the database writing method only!
        String getData() {
            // The trailing space is harmless on reload because split drops trailing empty strings;
            // e.g. "alice h s 3 1 " loads back as five fields.
            return username + " " + passwordHash + " " + salt + " " + wins + " " + losses + " ";
        }

        // Gets the game string to load from when creating a game.
        String getLoadString() {
            return loadString;
        }

        void setLoadString(String loadString) {
            this.loadString = loadString;
        }

        void setMode(int mode) {
            gameMode = mode;
        }

        int getMode() {
            return gameMode;
        }

        /**
         * Removes this player by username from the game whose ID matches watchedGameId.
         */
        void deSpectate() {
            for (Game g : games) {
                if (g.getID() == watchedGameId) {
                    g.removeSpectator(username);
                    break;
                }
            }
        }

        /**
         * Only the reader and writer move; the socket field stays as it was.
         */
        void assignIO(BufferedReader input, PrintWriter output) {
            this.input = input;
            this.output = output;
        }

        // Output to this player
        void output(String out, boolean quiet) {
            output.println(out);
            if (!quiet) {
                display("->" + (username != null ? username : Integer.toString(id)) + ": " + out);
            }
        }

        // Output to this player, not quiet mode.
        void output(String out) {
            this.output(out, false);
        }

        // Close a socket upon shutdown.
        void closeSocket() throws IOException {
            socket.close();
        }

        BufferedReader getInput() {
            return input;
        }

        PrintWriter getOutput() {
            return output;
        }

        // Force halt the player.
        void halt() {
            halt = true;
        }

        // The method called when PlayerThread is started.
        public void run() {
            // The loop ends on shutdown or halt; any exception, including the one processIn throws
            // at end of stream, removes the player, and finally stops every game still listing
            // this ID, even if removePlayer itself failed.
            try {

                while (!shutDown && !halt) {
                    String in = input.readLine();
                    processIn(in, id);
                }

            } catch (Exception ex) {
                display(ex.getClass() + " exception caught by " + getUsername() + ".");
                ex.printStackTrace();
                removePlayer(id);
            } finally {
                for (Game g : games) {
                    if (g.hasID(id)) {
                        g.stop(true);
                    }
                }
                display(getUsername() + " is done.");
            }
        }

        // Make a clean copy of the player's information for server storage.
        // Should be called right before putting the player in offline storage.
        PlayerThread duplicate() {
            // Builds the copy from getData(), so the copy carries the record fields and ID but no
            // reader, writer, socket, color, mode or load string.
            return new PlayerThread(id, getData());
        }
    }
}
