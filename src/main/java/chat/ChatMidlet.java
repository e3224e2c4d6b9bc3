/*
 * Runs the chat application's lifecycle on a MIDP device. startApp shows the ChatUi canvas, loads
 * or creates the "Profile" record store, and starts a timer that runs a KeepAliveTask every 120
 * seconds. Account settings live in static fields shared with other classes: four profile strings
 * of key='value' pairs, plus user name, password and snapshot encoding, stored as records 1 to 7.
 * getName, getPass and getReg parse the profile strings, and writeProfiles, clearProfiles and quit
 * write them back. The camera path runs from showCamera to VideoCanvas to capture, which hands the
 * snapshot bytes to the canvas; the two text boxes return their text to the canvas through
 * commandAction.
 */
package chat;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.ChatUi;
import unnamed.KeepAliveTask;
import unnamed.VideoCanvas;
import unnamed.XmppClient;

public class ChatMidlet extends MIDlet implements CommandListener
{
	//MIDlet stuff
	public Display display;
	
	/**
	 * Set false at startup; KeepAliveTask sends a refresh only while this is true.
	 */
	public static boolean loggedin;
	public static boolean refreshed = true;
	public static ChatUi canvas;
	public static XmppClient jabber;
	private static RecordStore recordStore;
	public static String [] profiles;
	/**
	 * When true, quit writes records 1 to 6 back to the store before exiting.
	 */
	public static boolean userdatachanged = false;
	
	// The background timer that runs the keep-alive task
	private Timer timer;
	// The BACKGROUND task concrete implementation 
	// which is called regularly by the timer object
	private KeepAliveTask keepAliveTask;
	public static String uName;
	public static String password;
	public static boolean [] checkedAccounts = new boolean[4];

	/**
	 * Decides whether startApp does full setup or only resumes.
	 */
	public boolean   paused = false;
	/**
	 * Null means getSnapshot uses the device's default format; it is stored in record 7 as "0"
	 * when null.
	 */
	public static String snapshot_encoding = null;
	public static String noRoster = null;

	private Player player;
	private VideoControl videoControl;

	public TextBox composer, editor;
	public Command sendCommand, okCommand;

	/**
	 * All setup happens in startApp, which the platform calls after construction.
	 */
	public ChatMidlet()
	{
	}
	
	/**
	 * A repeated startApp after a pause skips setup, so the timer and record store are not created
	 * twice; it resumes through backFromSleep, which clears the paused flag and shows the canvas.
	 */
	public final void startApp() throws MIDletStateChangeException
	{
		if(!paused)
		{
			display=Display.getDisplay(this);
			canvas = new ChatUi(this);
			display.setCurrent(canvas);
			loggedin = false;
			//CREATE RECORD STORE FOR PROFILES
			try
			{
				// On a new store, record IDs start at 1 in the order of addRecord, so the seven
				// adds below fix the layout: 1 to 4 are profiles, 5 is the user name, 6 the
				// password and 7 the snapshot encoding code.
				recordStore = RecordStore.openRecordStore("Profile", true);
				if(recordStore.getNumRecords() == 0)//create profiles
				{
					// The yahoo default has no registered key, so getReg returns false for it.
					profiles = new String[4]; 
					profiles[0] = "type='msn' name='' pass='' registered=''";
					profiles[1] = "type='aim' name='' pass='' registered=''";
					profiles[2] = "type='yahoo' name='' pass=''";
					profiles[3] = "type='google' name='' pass='' registered=''";
					recordStore.addRecord(profiles[0].getBytes(), 0, profiles[0].getBytes().length);
					recordStore.addRecord(profiles[1].getBytes(), 0, profiles[1].getBytes().length);
					recordStore.addRecord(profiles[2].getBytes(), 0, profiles[2].getBytes().length);
					recordStore.addRecord(profiles[3].getBytes(), 0, profiles[3].getBytes().length);
					// "no" marks that no user name or password has been saved.
					uName = "no";
					password = "no";
					recordStore.addRecord(uName.getBytes(), 0, uName.getBytes().length);
					recordStore.addRecord(password.getBytes(), 0, password.getBytes().length);
					String codeStr = "0";
					// "0" in record 7 stands for a null snapshot_encoding, the same code
					// writeProfiles uses.
					recordStore.addRecord(codeStr.getBytes(), 0, codeStr.length());
				}
				else //read records
				{
					profiles = new String[4]; 
					profiles[0] = new String(recordStore.getRecord(1));
					profiles[1] = new String(recordStore.getRecord(2));
					profiles[2] = new String(recordStore.getRecord(3));
					profiles[3] = new String(recordStore.getRecord(4));
					uName = new String(recordStore.getRecord(5));
					password = new String(recordStore.getRecord(6));
					snapshot_encoding = new String(recordStore.getRecord(7));
					// The "0" code is turned back into null so capture uses the default snapshot
					// format.
					snapshot_encoding = snapshot_encoding.equals("0") ? null : snapshot_encoding;
					noRoster = new String(recordStore.getRecord(7));
				}
				// The store is closed after each use; the write methods reopen it by name.
				recordStore.closeRecordStore();
			}
			catch(Exception error)
			{
				// On any failure while loading, the credentials fall back to "no" and a "0" record
				// is appended before closing, with errors from that attempt ignored.
				uName = "no";
				password = "no";
				try
				{
					String codeStr = "0";
					recordStore.addRecord(codeStr.getBytes(), 0, codeStr.length());
					recordStore.closeRecordStore();
				}
				catch (Exception exp1){}
				error.printStackTrace();
			}
			//START THE BACKGROUND TIMERS
			//
			// This timer is set to call the background task every 120 secs
			timer = new Timer();
			// A delay of 0 runs the first check at once, then every 120000 ms.
			keepAliveTask = new KeepAliveTask(this);
			timer.schedule(keepAliveTask, 0, 120000); 
		}
		else
		{
			backFromSleep();
		}
	}
	
	/**
	 * Returns the text between name=' and the next quote, skipping the six characters of name='.
	 * For "type='aim' name='bob' pass=''", begin is 11, the value starts at 17 and end is 20,
	 * giving "bob"; an empty value such as name='' makes end equal begin+6 and returns null.
	 */
	public static String getName(int index)
	{
		int begin, end;
		begin = profiles[index].indexOf("name='");
		end = profiles[index].indexOf("\'", begin+6);
		if(end == begin+6)
		{
			return null;
		}
		else
		{
			return profiles[index].substring(begin+6, end);
		}
	}

	public static boolean getReg(int index)
	{
	 	// True only when the exact text registered='true' appears; an empty or absent registered
	 	// value gives false.
	 	return  profiles[index].indexOf("registered='true'") == -1 ? false : true;
 	}
	
	/**
	 * Same parse as getName, keyed on pass='; an empty value returns null.
	 */
	public static String getPass(int index)
	{
		int begin, end;
		begin = profiles[index].indexOf("pass='");
		end = profiles[index].indexOf("\'", begin+6);
		if(end == begin+6)
		{
			return null;
		}
		else
		{
			return profiles[index].substring(begin+6, end);
		}
	}
	
	/**
	 * Overwrites records 1 to 7 in the layout set by startApp, so those records must already
	 * exist. Errors are printed and otherwise ignored.
	 */
	public static void writeProfiles()//writes profiles to record store
	{
		try
		{
			recordStore = RecordStore.openRecordStore("Profile", true);
			recordStore.setRecord(1, profiles[0].getBytes(), 0, profiles[0].getBytes().length);
			recordStore.setRecord(2, profiles[1].getBytes(), 0, profiles[1].getBytes().length);
			recordStore.setRecord(3, profiles[2].getBytes(), 0, profiles[2].getBytes().length);
			recordStore.setRecord(4, profiles[3].getBytes(), 0, profiles[3].getBytes().length);
			recordStore.setRecord(5, uName.getBytes(), 0, uName.getBytes().length);
			recordStore.setRecord(6, password.getBytes(), 0, password.getBytes().length);
			// A null encoding is written as the single byte "0".
			recordStore.setRecord(7,  snapshot_encoding == null ? "0".getBytes() : snapshot_encoding.getBytes() , 0,  snapshot_encoding == null ? 1 : snapshot_encoding.getBytes().length);
			recordStore.closeRecordStore();
		}
		catch(Exception error)
		{	
			error.printStackTrace();
		}
	}

	/**
	 * Resets profiles and credentials in memory and in records 1 to 6; record 7 keeps its value.
	 * Deleting the "roster" store comes last, so if it fails the profile records are already
	 * reset.
	 */
	public static void clearProfiles() //writes default profiles to record store
	{
		try
		{
			uName = "no";
			password = "no";
			profiles = new String[4]; 
			profiles[0] = "type='msn' name='' pass='' registered=''";
			profiles[1] = "type='aim' name='' pass='' registered=''";
			profiles[2] = "type='yahoo' name='' pass=''";
			profiles[3] = "type='google' name='' pass='' registered=''";
			recordStore = RecordStore.openRecordStore("Profile", true);
			recordStore.setRecord(1, profiles[0].getBytes(), 0, profiles[0].getBytes().length);
			recordStore.setRecord(2, profiles[1].getBytes(), 0, profiles[1].getBytes().length);
			recordStore.setRecord(3, profiles[2].getBytes(), 0, profiles[2].getBytes().length);
			recordStore.setRecord(4, profiles[3].getBytes(), 0, profiles[3].getBytes().length);
			recordStore.setRecord(5, "no".getBytes(), 0, "no".length());
			recordStore.setRecord(6, "no".getBytes(), 0, "no".length());			
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("roster");
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Has no effect unless paused, so a second call changes nothing.
	 */
	public void backFromSleep() 
	{
		if (paused)
		{
			paused = false;
			display.setCurrent(canvas);
		}
	}

	/**
	 * Enters the paused state by the same path the platform uses.
	 */
	public void toSleepState() {pauseApp();}

	public final void pauseApp() 
	{
    	// The flag makes the next startApp resume instead of repeating setup; setCurrent(null)
    	// asks the device to move the application to the background.
    	paused = true;
    	display.setCurrent(null);
	}
		  	
	/**
	 * Closes the connection, saves records 1 to 6 if userdatachanged is set, clears the shared
	 * canvas and jabber fields, then calls destroyApp and notifyDestroyed in that order. The
	 * exception destroyApp declares is swallowed.
	 */
	public final void quit()
	{
		try
		{
			if(jabber != null)
				jabber.close();
			
			if(userdatachanged) //write profiles to record store
			{
				try
				{
					recordStore = RecordStore.openRecordStore("Profile", true);
					recordStore.setRecord(1, profiles[0].getBytes(), 0, profiles[0].getBytes().length);
					recordStore.setRecord(2, profiles[1].getBytes(), 0, profiles[1].getBytes().length);
					recordStore.setRecord(3, profiles[2].getBytes(), 0, profiles[2].getBytes().length);
					recordStore.setRecord(4, profiles[3].getBytes(), 0, profiles[3].getBytes().length);
					recordStore.setRecord(5, uName.getBytes(), 0, uName.getBytes().length);
					recordStore.setRecord(6, password.getBytes(), 0, password.getBytes().length);
					recordStore.closeRecordStore();
				}
				catch(Exception error)
				{
					error.printStackTrace();
				}
			}	
			canvas = null;
			jabber = null;
			this.destroyApp(false);
			this.notifyDestroyed();
		}
		catch(MIDletStateChangeException e)
		{}
	}
  
  	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException   
	{
		// Only hides the current screen.
		display.setCurrent(null);
	}

	/**
	 * The player must be realized before getControl can return its VideoControl. The canvas is
	 * made current before start so the live image draws on it, and both fields are kept for
	 * capture.
	 */
	public void showCamera() 
  	{
		try 
		{
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			VideoCanvas videoCanvas = new VideoCanvas(this, videoControl);
			display.setCurrent(videoCanvas);
			player.start();
		} 
		catch (IOException ioe) 
		{
			showError(ioe);
		} 
		catch (MediaException me) 
		{
			showError(me);
		}
	}

	//Display a dialog for text input
	public void showComposer() 
	{
		composer = getComposer();
		// The composer is reused, so it is cleared for each new message.
		composer.setString("");
		composer.setCommandListener(this);
		display.setCurrent(composer);
	}
  
	//Display a dialog for text input
	public void showEdit(String titleSuffix, String text) 
	{
		editor = getEditor();
		editor.setString(text);
		// The editor is reused, so the title is built from its first part each time.
		editor.setTitle("Edit" + titleSuffix);
		editor.setCommandListener(this);
		display.setCurrent(editor);
	}

	/**
	 * Called by VideoCanvas on the fire key, so showCamera must have set videoControl first. The
	 * snapshot bytes go to the canvas preview; a null result shows the camera message instead.
	 */
	public void capture() 
  	{		
		try 
		{
			byte[] raw;
			if ((raw = videoControl.getSnapshot(snapshot_encoding)) != null) 
			{
				display.setCurrent(canvas);
				canvas.showImagePreview(raw);
			}
			else {
				display.setCurrent(canvas);
				canvas.showReconnectError("Your mobile phone can't take images with Java!");
			}

			// Closing the player releases the camera, and clearing the fields makes the next
			// showCamera build a new player.
			player.close();
			player = null;
			videoControl = null;
			
		} 
		catch (MediaException me) 
		{
			// a failed snapshot releases the camera too
			player.close();
			player = null;
			videoControl = null;
			showError(me);
		}
	}

	private void showError(Exception e) 
	{
		display.setCurrent(canvas);
		
		// The exception is not shown; the user always sees the same camera message on the chat
		// canvas.
		canvas.showReconnectError("Your mobile phone can't take images with Java!");
	}

	/**
	* Lazy-initializes text box
	*/
	private TextBox getComposer() 
	{
		if (composer == null) 
		{
		// Created on first use, limited to 160 characters of any input, with Send attached once.
		composer = new TextBox("Composer", "", 160, TextField.ANY);
		composer.addCommand(getSendCommand());
		}
			return composer;
	}

	/**
	* Lazy-initializes text box
	*/
	private TextBox getEditor() 
	{
        	if (editor == null) 
        	{
			// Created on first use with the same 160-character limit and the OK command.
			editor = new TextBox("Edit", "", 160, TextField.ANY);
            	editor.addCommand(getOkCommand());
        	}
        		return editor;
	}

	/**
	 * Lazy-initializes send command
	 */
	private Command getSendCommand() 
	{
		if (sendCommand == null) 
		{
			sendCommand = new Command("Send", Command.SCREEN, 1);
		}
			return sendCommand;
	}

	/**
	 * Lazy-initializes ok command
	 */
	private Command getOkCommand() 
	{
		if (okCommand == null) 
		{
			okCommand = new Command("OK", Command.SCREEN, 1);
		}
			return okCommand;
	}

	/**
	 * Commands are matched by identity against the lazily created fields. The canvas is made
	 * current before the text is passed on, so any error message appears on it.
	 */
	public void commandAction(Command c, Displayable s) 
	{
		if (c == sendCommand)
		{
			try
			{
				display.setCurrent(canvas);
				canvas.sendMessage(composer.getString());
			}
			catch(Exception error)
			{
				// the error itself, not the camera's message
				canvas.showReconnectError(error.toString());
			}
		} 
		else if (c == okCommand)
		{
			try 
			{
				display.setCurrent(canvas);
				canvas.showStatus(editor.getString());
			}
			catch(Exception error)
			{
				canvas.showReconnectError(error.toString());
			}
		}
	}

}
