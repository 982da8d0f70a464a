package unnamed;

import java.util.TimerTask;

/**
 * Timer tick that hands marquee stepping to the UI thread, since the widget is not touched from
 * the timer thread.
 */
public final class ScrollWidgetTask extends TimerTask
{
    private final ScrollWidget owner;

    public ScrollWidgetTask(ScrollWidget owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
        // uiHandler must be set before the timer starts; setMarquee() provides it.
        owner.uiHandler.runOnUi(new Runnable() {
            public final void run()
            {
                owner.advanceMarquee();
            }
        });
	}
}
