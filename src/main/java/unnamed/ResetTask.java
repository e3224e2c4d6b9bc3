package unnamed;

import java.util.TimerTask;

/**
 * Clears the owner's sending state and counters so a new send can begin.
 */
public final class ResetTask extends TimerTask
{
	// Reference to the owner whose sending state is reset
	private Scheduler owner = null;

	// Constructor - Save the owner reference
	public ResetTask(Scheduler owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		owner.sending = false;
		owner.sentCount = 0;
		owner.retries = 0;
	}
}
