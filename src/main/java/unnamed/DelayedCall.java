package unnamed;

import java.util.TimerTask;

//Task that runs a scheduled call on its owner unless the owner was cancelled
public final class DelayedCall extends TimerTask
{
	// Reference to the owner whose task is run
	private Scheduler owner = null;
	private int argument = 0;

	// Constructor - Save the owner and the argument
	public DelayedCall(Scheduler owner, int argument)
	{
		this.owner = owner;
		this.argument = argument;
	}

	/**
	 * The cancelled flag is checked when the task fires, so a cancel made after scheduling still
	 * suppresses the call.
	 */
	public final void run()
	{
		if (!owner.cancelled)
			owner.executeTask(argument);
	}
}
