/*
 * Runs one two-player match on a toroidal board, holding the position as a chain of Board nodes
 * and relaying protocol lines between the two PlayerThreads and any spectators. Server threads
 * call processIn, which checks each line with isValid and then branches on its prefix: moves,
 * quits, new-game and undo handshakes, colour choice, comment locks and SGF property edits. Board
 * changes are broadcast as a "LOAD" line built by getSGF. A Timer task repeats that broadcast
 * every second while no request or comment lock is pending. processIn, addSpectator and the pulse
 * task all synchronize on the Game instance.
 */
package quanefen.toruslw;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import quanefen.toruslw.Server.PlayerThread;

class Game {
	//TODO change all references to player1 and player2, sometimes they should be black or white!
	private final PlayerThread player1, player2;
	/**
	 * Copy-on-write so the loops in the output, comment and lookup code can run while
	 * removeSpectator, which takes no lock, changes the list.
	 */
	private final CopyOnWriteArrayList<PlayerThread> spectators = new CopyOnWriteArrayList<PlayerThread>();
	/**
	 * True means black: sendColorsOut sends SET_COLOR 1 and "You are black" to the player whose
	 * flag is true.
	 */
	private boolean player1Color, player2Color;
	/**
	 * Colour answers from COLOR_ANSWER; -2 means not answered yet, and setColors sets both back to
	 * -2 after using them.
	 */
	private int p1c, p2c;
	/**
	 * Spectators may lock and add comments only while both of these are true.
	 */
	private boolean player1allowSpectatorComments, player2allowSpectatorComments;
	/**
	 * Replaced on every newGame, because a cancelled java.util.Timer cannot schedule new tasks.
	 */
	private Timer pulseTimer = new Timer();
	private volatile boolean ended; //Once the game ends, a pulse that waited for the lock sends nothing.
	/**
	 * While any of these is set, isFree is false, so moves are refused and the pulse sends
	 * nothing.
	 */
	private boolean newGameRequestInProgress, colorsInProgress, undoInProgress;
	/**
	 * Id of the player who sent the latest NEWGAME or UNDO_QUERY; CONFIRM from that same id is
	 * ignored.
	 */
	private int requesterID = -1;
	/**
	 * Ids of users composing a comment. While it is non-empty, sendBoard sends nothing and moves
	 * are refused. Removal goes through remove(Object), so an id is never taken as a list index.
	 */
	private CopyOnWriteArrayList<Integer> commentLocks;
	/**
	 * Keeps the sign of the first win only; getSGF writes 1 as "B+" and -1 as "W+", and ranked
	 * results are recorded only while it is 0.
	 */
	private int firstWin = 0; //This will be given to the game, so it can be saved.
	/**
	 * Above 1 means ranked (wins and losses recorded); below 2 makes newGame ask both players for
	 * colours.
	 */
	private final int gameType;
	/**
	 * Set when newGame got a non-empty SGF; its inverse is the clear-board flag in START lines.
	 */
	private boolean loadedGame;
	private Board currentBoard;
	/**
	 * Board side length; move coordinates must lie in [0, size).
	 */
	private int size;
	
	private final int gameID;
	
	/**
	 * Each player is sent the opponent's name first. Any exception from newGame ends the game as a
	 * crash, which moves both players back to ONLINE.
	 */
	Game(int id, PlayerThread p1, PlayerThread p2, int gameType, String loadString, int size){
		this.size = size;
		player1 = p1;
		player2 = p2;
		gameID = id;
		this.gameType = gameType;
		p2c = -2;
		p1c = -2;
		outToSelf("OPNAME "+player2.getUsername(), player1.getID());
		outToSelf("OPNAME "+player1.getUsername(), player2.getID());

		currentBoard = new Board(size);
		commentLocks = new CopyOnWriteArrayList<Integer>();

		player1allowSpectatorComments = false;
		player2allowSpectatorComments = false;

		try {
			newGame(gameType, loadString);
		} catch (Exception ex) {
			Server.display(ex.getClass()+" exception caught by game.");
			ex.printStackTrace();
			stop(true);
		}
	}

	//Given p1c = -1 means white, 1 means black, and 0 means either. Random if both are 0.
	
	private void setColors(boolean clearBoard){
		Server.display("Setting colors MANUALLY");
		// The first COLOR_ANSWER only records its value; the colours are set once both players
		// have answered.
		if(!(p1c > -2) || !(p2c > -2)){
			return;
		}
		switch(p1c){
		case -1:
			if(!(p2c == 0 || p2c == 1)){
				player1Color = (Math.random()>.5);
				player2Color = !player1Color;
			}else{
				player1Color=false;
				player2Color=true;
			}
			break;
		case 0:
			if(!(p2c == 0)){
				player2Color = p2c == 1;
				player1Color = p2c == -1;
			}else{
				player1Color = (Math.random()>.5);
				player2Color = !player1Color;
			}
			break;
		case 1:
			if(!(p2c == 0 || p2c == -1)){
				player1Color = (Math.random()>.5);
				player2Color = !player1Color;
			}else{
				player1Color=true;
				player2Color=false;
			}
			break;
		default:
			player1Color = (Math.random()>.5);
			player2Color = !player1Color;
		}
		sendColorsOut();
		// Reset so a later colour query starts with no answers.
		p1c = -2;
		p2c = -2;
		colorsInProgress = false;
		out("START false "+clearBoard);
	}

	/**
	 * Starts a fresh or loaded game. It cancels the old pulse and clears comment locks, builds the
	 * board (from the SGF if one is given), announces the board and then either queries or assigns
	 * colours. An empty sgf means a fresh board.
	 */
	private void newGame(int mode, String sgf){
		pulseTimer.cancel();
		pulseTimer = new Timer();
		// Locks left over from the previous game would otherwise block every broadcast and move.
		commentLocks.clear();
		loadedGame = (sgf.length()>0);
		boolean forceColors = false;
		//This may throw an error; if so, refuse the request.
		//Determine if we should jump into an existing game
		if(loadedGame){
			currentBoard = TorusUtils.loadSgf(sgf);
			if(currentBoard != null){
				// Player names are stored on the root node, so the walk goes up from the loaded
				// current node.
				Board root = currentBoard;
				while(root.getParent() != null){
					root = root.getParent();
				}
				// PB is checked before PW, and PW is read only when there is no PB. If neither
				// name matches a player, forceColors stays false and colours are chosen as for a
				// new game.
				if(root.hasProp("PB")){
					if(root.getProp("PB").get(1).equals(player1.getUsername())){
						Server.display("Determined player1 was black");
						forceColors = true;
						player1Color = true;
						player2Color = false;
					}else if(root.getProp("PB").get(1).equals(player2.getUsername())){
						Server.display("Determined player2 was black");
						forceColors = true;
						player2Color = true;
						player1Color = false;
					}
				}else if(root.hasProp("PW")){
					if(root.getProp("PW").get(1).equals(player1.getUsername())){
						Server.display("Determined player1 was white");
						forceColors = true;
						player1Color = false;
						player2Color = true;
					}else if(root.getProp("PW").get(1).equals(player2.getUsername())){
						Server.display("Determined player2 was white");
						forceColors = true;
						player2Color = false;
						player1Color = true;
					}
				}
			}else{
				// loadSgf returned null, so play falls back to an empty board of this size.
				currentBoard = new Board(size);
				out("MESSAGE Load failed, starting new game.");
			}
		}else{
			currentBoard = new Board(size);
		}
		
		// CONFIRM goes to everyone before the board, so clients can reset before the LOAD arrives.
		out("CONFIRM");
		sendBoard();

		//Determine colors
		if(mode<2 && (!forceColors)){ 
			colorsInProgress = true;
			out("COLOR_QUERY"); //The answers come back as COLOR_ANSWER and are resolved in setColors
		} else{
			if(!forceColors){
				Server.display("Setting colors randomly.");
				player1Color = (Math.random()>.5);
				player2Color = !player1Color;
			} else {
				out("MESSAGE Setting colors as determined by save file.");
			}
			sendColorsOut();
			// The second value tells clients to clear the board; it is false for loaded games.
			out("START true "+(!loadedGame));
		}
		
		// Clearing the flag here completes a NEWGAME/CONFIRM handshake, which re-enters through
		// this method.
		newGameRequestInProgress = false;
		// First pulse after one second, then one every second.
		pulseTimer.schedule(new MyPulseTask(), 1000, 1000);
	}
	
	/**
	 * Tells each player only their own colour (SET_COLOR 1 black, 0 white) and stores the colour
	 * on both PlayerThreads.
	 */
	private void sendColorsOut(){
		if(player1Color){
			outToSelf("SET_COLOR 1", player1.getID());
			outToSelf("MESSAGE You are black.", player1.getID());
			outToSelf("SET_COLOR 0", player2.getID());
			outToSelf("MESSAGE You are white.", player2.getID());
		}else{
			outToSelf("SET_COLOR 0", player1.getID());
			outToSelf("MESSAGE You are white.", player1.getID());
			outToSelf("SET_COLOR 1", player2.getID());
			outToSelf("MESSAGE You are black.", player2.getID());
		}
		player1.setColor(player1Color);
		player2.setColor(player2Color);
	}
	
	private boolean isRequest(){
		return newGameRequestInProgress||undoInProgress;
	}
	
	/**
	 * MOVE passes only when no request is pending and both coordinates are integers in [0, size);
	 * with size 9, "MOVE 3 8" passes and "MOVE 3 9" fails. CONFIRM and DENY pass only while a
	 * request is pending.
	 */
	private boolean isValid(String s){ //Checks if a string is valid for a particular game.
		if (s.startsWith("MOVE")&&(!isRequest())){
			try{ //X Coordinate
				int a = Integer.parseInt(s.split(" ")[1]);
				if (a<0||a>=size){
					return false;
				}
			}catch(NumberFormatException nfe){
				return false;
			}
			try{ //Y Coordinate
				int b = Integer.parseInt(s.split(" ")[2]);
				if (b<0||b>=size){
					return false;
				}
			}catch(NumberFormatException nfe){
				return false;
			}
			return true; //MOVE returns true when it was a valid move
		}else if (s.startsWith("CONFIRM")&&isRequest()){
			return true;
		}else if (s.startsWith("DENY")&&isRequest()){
			return true;
		}else if (s.startsWith("QUIT")){
			return true;
		}else if (s.startsWith("LOAD")){
			return true;
		}else if (s.startsWith("READY")){
			return true;
		}else if (s.startsWith("NEWGAME")){
			return true;
		}else if (s.startsWith("COLOR_ANSWER")){
			try{
				// Index 13 skips "COLOR_ANSWER " (twelve letters and a space).
				Integer.parseInt(s.substring(13));
				return true;
			}catch(Exception ex){
				return false;
			}
		}else if (s.startsWith("DROP_JOIN")){
			return s.split(" ").length > 1;
		}else if(s.startsWith("SETPROP")){
			String[] split = s.split(" ");
			// SETPROP needs a key and a value, except that GBWC may come alone.
			return (split.length == 3 || (split[1].equals("GBWC")&&split.length==2));
		}else if(s.startsWith("ALLOW_SPECTATOR_COMMENTS")){
			String[] split = s.split(" ");
			return (split.length == 2 && (split[1].equalsIgnoreCase("true") || split[1].equalsIgnoreCase("false")));
		}else if(s.startsWith("EXIT_GAME") || s.startsWith("GAME_ENDED")||s.startsWith("UNDO_QUERY")||s.startsWith("REDO_QUERY")||s.startsWith("COMMENT")||s.startsWith("LOCK_COMMENT")||s.startsWith("SPECTATE")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Matches the two players only, never spectators.
	 */
	boolean hasID(int i){
		return (player1.getID()==i || player2.getID()==i);
	}
	
	/**
	 * Handles one checked line from player or spectator id. The three MOVE branches are tried in
	 * order: an accepted move, then a wrong turn, then the first blocking reason.
	 */
	synchronized void processIn(String in, int id){
		if(isValid(in)){
			// A move needs the sender's colour to be on turn, no win on the board and nothing
			// pending.
			if(in.startsWith("MOVE") && (currentBoard.getTurn() == Server.getPlayerColor(id)) && (currentBoard.getWin() == 0)&&isFree()){
				String[] split = in.split(" ");
				int x = Integer.parseInt(split[1]);
				int y = Integer.parseInt(split[2]);
				// A true key means the placement is rejected, and the value is the reason sent
				// only to the mover. isValid already limits x and y to [0, size), so mod leaves
				// them unchanged (size 9: mod(8)=8).
				Pair<Boolean, String> checkResult = currentBoard.check(currentBoard.getTurn(), mod(x), mod(y));
				if(checkResult.getKey()){
					outToSelf("MESSAGE "+checkResult.getValue(), id);
					return;
				}
				// addPiece returns a new node, and the old one stays reachable through getParent,
				// which undo relies on.
				currentBoard = currentBoard.addPiece(currentBoard.getTurn(), x, y, false);

				sendBoard();

				if(currentBoard.getWin() != 0){
					// A positive win belongs to black. Example: win 1 with player1Color true
					// credits player1. Since firstWin is set just below, a later win changes
					// neither rankings nor firstWin.
					if(gameType>1&&firstWin==0){
						//RANKED
						if((currentBoard.getWin()>0)==player1Color){
							player1.addWin();
							player2.addLoss();
						}else{
							player1.addLoss();
							player2.addWin();
						}
					}
					if(firstWin==0){
						firstWin = currentBoard.getWin();
					}
					out("WIN "+(((currentBoard.getWin()>0)==player1Color)?player1.getUsername():player2.getUsername())+" "+firstWin);
				}
			}else if(in.startsWith("MOVE") && (currentBoard.getTurn() != Server.getPlayerColor(id))&&isFree()){
				outToSelf("MESSAGE It is not your turn!", id);
			}else if(in.startsWith("MOVE")){ //Not allowed for another reason? Tell the sender why
				if(commentLocks.size() != 0){
					outToSelf("MESSAGE Other players are commenting, please wait.", id);
				}else if(newGameRequestInProgress){
					outToSelf("MESSAGE New game request in progress",id);
				}else if(colorsInProgress){
					outToSelf("MESSAGE Color choosing is in progress",id);
				}else if(undoInProgress){
					outToSelf("MESSAGE There is an undo request in progress, please wait.",id);
				}else{
					Server.display("MOVE FAILED FOR UNKNOWN REASON");
				}
			}else if(in.startsWith("QUIT")){
				if(id == player1.getID()){
					//RANKED
					if(gameType>1&&firstWin==0){
						player1.addLoss();
						player2.addWin();
					}
					player2.output("OPPONENT_QUIT");
					Server.move(player2, Server.ONLINE);
				}else{
					//RANKED
					if(gameType>1&&firstWin==0){
						player2.addLoss();
						player1.addWin();
					}
					player1.output("OPPONENT_QUIT");
					Server.move(player1, Server.ONLINE);
				}
				//End the game, then remove the player object and server menu handler from Server!
				pulseTimer.cancel();
				ended = true;
				Server.endGame(this, false);
				Server.removePlayer(id);
			}else if(in.startsWith("EXIT_GAME")){
				//Admitting defeat... do the same thing as quitting
				if(id == player1.getID()){
					//RANKED
					if(gameType>1&&firstWin==0){
						player1.addLoss();
						player2.addWin();
					}
					player2.output("OPPONENT_QUIT");
					outToSpectators("OPPONENT_QUIT "+player1.getColor());
				}else if(id == player2.getID()){
					//RANKED
					if(gameType>1&&firstWin==0){
						player2.addLoss();
						player1.addWin();
					}
					player1.output("OPPONENT_QUIT");
					outToSpectators("OPPONENT_QUIT "+player2.getColor());
				}
				stop(false);
			}else if(in.startsWith("CONFIRM")){
				// Spectators and the requester cannot confirm.
				if(!hasID(id) || id == requesterID){
					return;
				}
				if(newGameRequestInProgress){
					// A restart always uses mode 0 with no SGF, so colours are asked again on a
					// fresh board.
					newGame(0, "");
				}else if(undoInProgress){
					undoInProgress = false;
					// Undo steps back one node; at the root the board stays the same but is still
					// resent.
					Board parent = currentBoard.getParent();
					if(parent != null){
						currentBoard = parent;
					}
					sendBoard();
				}
			}else if(in.startsWith("DENY")){
				// A new-game denial is passed on word for word to the other player, while an undo
				// denial sends "DENY" plus a message.
				if(newGameRequestInProgress){
					newGameRequestInProgress = false;
					out(in, id);
				}else if(undoInProgress){
					undoInProgress = false;
					out("DENY", id);
					out("MESSAGE Request denied.", id);
				}
			}else if(in.startsWith("NEWGAME")){ //This is coming into the game, so we need to send it from A to B
				out(in,id);
				// Until CONFIRM or DENY arrives, isRequest is true and moves fail isValid.
				requesterID = id;
				newGameRequestInProgress = true;
			}else if(in.startsWith("COLOR_ANSWER") && colorsInProgress){
				if(id == player1.getID()){
					p1c = Integer.parseInt(in.substring(13));
				}else if(id == player2.getID()){
					p2c = Integer.parseInt(in.substring(13));
				}
				// Runs on every answer; setColors waits until both are in.
				setColors(!loadedGame);
			}else if(in.startsWith("UNDO_QUERY")){
				requesterID = id;
				undoInProgress = true;
				out(in, id);
			}else if(in.startsWith("LOCK_COMMENT")){
				// Players may always lock, spectators only with both players' consent, and each id
				// is held at most once.
				if((id == player1.getID() || id == player2.getID() || player1allowSpectatorComments&&player2allowSpectatorComments)&&!commentLocks.contains(id)){
					commentLocks.add(id); //Will be removed after comments
				}
			}else if(in.startsWith("ALLOW_SPECTATOR_COMMENTS")){
				if(id == player1.getID()){
					player1allowSpectatorComments = Boolean.parseBoolean(in.split(" ")[1]);
				}
				if(id == player2.getID()){
					player2allowSpectatorComments = Boolean.parseBoolean(in.split(" ")[1]);
				}
				// If either player withdraws consent, spectator locks are released so they no
				// longer block moves or broadcasts.
				if(!player2allowSpectatorComments || !player1allowSpectatorComments){
					for(PlayerThread s: spectators){
						commentLocks.remove(Integer.valueOf(s.getID()));
					}
				}
			}else if(in.startsWith("COMMENT")){
				String username = "";
				if(id == player1.getID()){
					username = player1.getUsername();
				}
				if(id == player2.getID()){
					username = player2.getUsername();
				}
				for(PlayerThread s : spectators){//Figure out who comes first in the comments... players or spectator that is speaking?
					if(id == s.getID()){
						if(player2allowSpectatorComments && player1allowSpectatorComments){
							username = s.getUsername();
						}else{
							return;
						}
					}
				}
				if(username.equals("")){
					Server.display("ERROR FINDING USERNAME WHEN COMMENTING");
					return;
				}
				// Takes the text after "COMMENT ". Tabs stand for newlines on the wire, and each
				// becomes a new line tagged with the author. Example: alice's "COMMENT hi\tthere"
				// becomes "hi\nalice:there", then "\nalice:hi\nalice:there" after the prefix
				// below.
				String newComment = ((in.substring(8)).replace("\t","\n"+username+":"));
				// An empty comment only releases the sender's lock.
				if(newComment.equals("")){
					commentLocks.remove((Integer) id);
					return;
				}
				if(!newComment.startsWith("\n")){
					newComment = "\n"+username+":"+newComment;
				}
				// The leading newline lets the first stored line match "\n<name>:" like every
				// other line.
				String oldComment = currentBoard.hasProp("C") ? "\n"+(String)currentBoard.getProp("C").get(1) : "";
				String finalComment;
				//Someone could take the opportunity to edit their own comments.
				if(oldComment.contains("\n"+username+":")){ //Its already there
					String[] split = oldComment.split("\n");
					StringBuilder builder = new StringBuilder();
					boolean foundBlock = false;
					for(String s:split){
						if(s.startsWith(username+":")){
							foundBlock = true;
						}else{
							if(foundBlock){
								builder.append(newComment);
								foundBlock = false;
							}
							builder.append("\n"+s);
						}
					}
					if(foundBlock){
						builder.append(newComment);
					}
					finalComment = builder.toString(); // Its replaced it
				}else if(id==player1.getID()){
					// Player1's first comment goes on top.
					finalComment = newComment+oldComment;
				}else if (id==player2.getID()){
					//Is player 1's comment block already before this one? if so, insert after it.
					String p1u = player1.getUsername();
					// Player2's block is inserted right after player1's run of lines (which are
					// kept), so player1's text stays first.
					if(oldComment.contains("\n"+p1u+":")){ //Its already there
						String[] split = oldComment.split("\n");
						StringBuilder builder = new StringBuilder();
						boolean foundBlock = false;
						for(String s:split){
							if(s.startsWith(p1u+":")){
								foundBlock = true;
							}else if(foundBlock){
								builder.append(newComment);
								foundBlock = false;
							}
							builder.append("\n"+s);
						}
						if(foundBlock){
							builder.append(newComment);
						}
						finalComment = builder.toString();
					}else{
						finalComment = newComment + oldComment;
					}
				}else{
					// Spectator comments are appended at the end.
					finalComment = oldComment+newComment;
				}
				// strip drops the newlines left at the ends by splitting and prefixing.
				currentBoard.setProp("C", finalComment.strip());
				// The lock is released before sendBoard, so the new comment is broadcast if no
				// other lock remains.
				commentLocks.remove((Integer) id);
				sendBoard();
			}else if(in.startsWith("SETPROP")){
				String[] split = in.split(" ");
				// A key with no value (only GBWC passes isValid that way) is passed as null.
				TorusUtils.setProp(currentBoard, split[1], split.length > 2 ? split[2] : null);
				sendBoard();
			}else if(in.startsWith("SPECTATE")){
				//If we are here then the client IS NOT in spectator mode or unspectated themself.
				outToSelf("UNSPECTATE", id);
			}
		}else{
			Server.display("Invalid"+id+": "+in);
		}
	}

	/**
	 * Sends to both players and all spectators. Each failure is logged on its own so one broken
	 * connection doesn't stop the rest. The pulse passes quiet=true.
	 */
	private void out(String s, boolean quiet){
		try{
			player1.output(s, quiet);
		}catch(Exception ex){ Server.display("Error sending to "+player1.getUsername()+".\n"); }
		try{
			player2.output(s, quiet);
		}catch(Exception ex){ Server.display("Error sending to "+player2.getUsername()+".\n"); }
		outToSpectators(s, quiet);

	}
	
	private void out(String s){
		out(s, false);
	}

	/**
	 * Any id that is not player1's goes to player1.
	 */
	private void out(String s, int from){ //Sends to the other player than the one it came from
		if(from == player1.getID()){
			try{
				player2.output(s);
			}catch(Exception ex){ Server.display("Error sending to player "+player2.getId()+".\n"); }
		}else{
			try{
				player1.output(s);
			}catch(Exception ex){ Server.display("Error sending to player "+player1.getID()+".\n"); }
		}
	}
	
	/**
	 * Only player2's id reaches player2; every other id, spectators included, goes to player1.
	 */
	private void outToSelf(String s, int from){ //Sending to where it came from
		if(from == player2.getID()){
			try{
				player2.output(s);
			}catch(Exception ex){ Server.display("Error sending to player "+player2.getID()+".\n"); }
		}else{
			try{
				player1.output(s);
			}catch(Exception ex){ Server.display("Error sending to player "+player1.getID()+".\n"); }
		}
	}

	private void outToSpectators(String s, boolean quiet){
		for(PlayerThread p : spectators){
			try{
				p.output(s, quiet);
			}catch(Exception ex){ Server.display("Error sending to "+p.getUsername()+".\n"); }
		}
	}

	private void outToSpectators(String s){
		outToSpectators(s, false);
	}

	/**
	 * Suppressed while any comment lock is held; the next sendBoard or pulse delivers the changes.
	 */
	private void sendBoard(){
		if(commentLocks.size() == 0){
			out("LOAD "+getSGF()); 
		}
	}

	/**
	 * Writes metadata on the root before saving. DT is set only once, so the first date stays. RE
	 * appears only after a result. saveString gets the current node's id, and newlines become tabs
	 * so the whole SGF fits in one protocol line.
	 */
	private String getSGF(){
		Board b = currentBoard;
		while(b.getParent()!=null){
			b = b.getParent();
		}
		b.setProp("FF", "4"); //File format version 4
		b.setProp("AP", "Torus2.2.2"); //Application Name
		b.setProp("SZ", size+""); //Game size
		if(!b.hasProp("DT")){
			b.setProp("DT",new SimpleDateFormat("yyyy-MM-dd").format(new Date()));//The date the game was played
		}
		switch (firstWin){//If the game hasn't finished we will have to display that somewhere
			case 1:
				b.setProp("RE", "B+");
				break;
			case -1:
				b.setProp("RE", "W+");
				break;
		}
		// PB and PW are rewritten from the current colours on every call, so a colour change shows
		// in the next save.
		b.setProp("PB", player1Color ? player1.getUsername() : player2.getUsername());
		b.setProp("PW", player1Color ? player2.getUsername() : player1.getUsername());
		return b.saveString(currentBoard.getID()).replace('\n', '\t');
	}

	int getID(){
		return gameID;
	}

	/**
	 * Returns both players to ONLINE and stops the pulse. Setting ended stops a pulse that is
	 * already waiting on the lock.
	 */
	void stop(boolean isCrash){
		Server.move(player1, Server.ONLINE);
		Server.move(player2, Server.ONLINE);
		pulseTimer.cancel();
		ended = true;
		Server.endGame(this, isCrash);
	}

	public boolean hasPlayer(String n){
		return player1.getUsername().equals(n) || player2.getUsername().equals(n);
	}

	public boolean hasSpectator(int id){
		for(PlayerThread s : spectators){
			if(s.getID()==id){
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized so the newcomer's snapshot is in step with the board before it starts getting
	 * broadcasts.
	 */
	public synchronized void addSpectator(PlayerThread s){
		s.output("LOAD "+getSGF());
		spectators.add(s);
	}

	/**
	 * Removes only the first spectator with that username.
	 */
	public void removeSpectator(String n){
		PlayerThread toRemove = null;
		for(PlayerThread p : spectators){
			if(p.getUsername().equals(n)){
				toRemove = p;
				break;
			}
		}
		if(toRemove != null){
			spectators.remove(toRemove);
			commentLocks.remove(Integer.valueOf(toRemove.getID())); //A comment it was typing is dropped with it
		}else{
			Server.display("Could not find spectator "+n);
		}
	}

	/**
	 * Locks the enclosing Game, so a pulse never interleaves with processIn, and sends quietly.
	 */
	class MyPulseTask extends TimerTask{
		@Override
		public void run(){//Periodically resends the board to players and spectators
			synchronized(Game.this){
				if(isFree() && !ended){
					out("LOAD "+getSGF(), true);
				}
			}
		}
	}

	private boolean isFree(){
		return ((commentLocks.size()==0)&& (!newGameRequestInProgress) && (!colorsInProgress) && (!undoInProgress));
	}

	@Override
	public String toString(){
		return player1.getUsername()+" "+player1.getWins()+" "+player1.getLosses()+" "+player2.getUsername()+" "+player2.getWins()+" "+player2.getLosses()+" ";
	}
	/**
	 * Wraps a coordinate onto the torus through TorusUtils.mod with this board's size.
	 */
	private int mod(int n){
		return TorusUtils.mod(n, size);
	}
}
