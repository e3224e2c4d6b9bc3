package unnamed;

import java.util.TimerTask;

//Task that passes a payload to its owner when run
public final class DelayedPayloadCall extends TimerTask
{
	// Reference to the owner that receives the payload
	private Scheduler owner = null;
	public Object payload = null;

	// Constructor - Save the owner and the payload
	public DelayedPayloadCall(Scheduler owner, Object payload)
	{
		this.owner = owner;
		this.payload = payload;
	}

	public final void run()
	{
		// Unlike DelayedCall, this ignores the owner's cancelled flag.
		owner.executePayload(payload);
	}
}
