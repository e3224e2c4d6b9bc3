package unnamed;

import chat.ChatMidlet;

import java.util.TimerTask;

//Periodic task that keeps the chat session alive
public final class KeepAliveTask extends TimerTask 
{
	// Refernce to the parent midlet 
	// so we can access the application public data
	private ChatMidlet midlet = null;
	
	// Constructor - Save the midlet reference
	public KeepAliveTask(ChatMidlet midlet) 
	{
		this.midlet = midlet;
	}
	
	/**
	 * Runs on the Timer thread, so it reads static fields shared with the UI.
	 */
	public final void run() 
	{
		// Send a refresh only while logged in
		if (midlet.loggedin)
		{
			midlet.jabber.sendRefresh();
		}			
	}
}
