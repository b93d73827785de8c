/*
 * Ends a run when every record is acknowledged or when a timer fires after the timeout, whichever
 * comes first. When the timer fires, it sets isTimedOut and closes the runner's socket. The timer
 * thread writes isTimedOut and callers of isStopped read it.
 */
package de.melvono.telekom.speedtest.udp.stopCondition;

import android.util.Log;

import de.melvono.telekom.speedtest.udp.AbstractRunner;

import java.util.Timer;
import java.util.TimerTask;

public class TimeoutStopCondition extends AbstractStopCondition {

	private static final String TAG = TimeoutStopCondition.class.getSimpleName();
	private long timeout;
	private boolean isTimedOut = false;
	private StopCondition ackCondition = new RecordsAcknowledgedStopCondition(runner);
	private Timer timer;

	public TimeoutStopCondition(AbstractRunner runner, long timeout) {
		super(runner);
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	@Override
	public boolean isStopped() {
		// Acknowledgement is checked first, so a finished run reports stopped and cancels the
		// pending timer before it can close the socket.
		if (getAckCondition().isStopped()) {
			if (timer != null) {
				timer.cancel();
			}
			return true;
		}
		return isTimedOut;
	}

	@Override
	public void setUp() {
		super.setUp();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				isTimedOut = true;
				// Stop the timer thread; this task is allowed to finish.
				timer.cancel();
				Log.e(TAG, "TIMEOUT SOCKET close");
				runner.getSocket().close();
			}
		};

		// Timer.schedule takes the delay in milliseconds. getTimer creates the Timer lazily, so a
		// Timer passed to setTimer must be set before setUp to take effect.
		getTimer().schedule(task, timeout);
	}

	public Timer getTimer() {
		if (timer == null) {
			setTimer(new Timer());
		}

		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public StopCondition getAckCondition() {
		return ackCondition;
	}

	public void setAckCondition(StopCondition ackCondition) {
		this.ackCondition = ackCondition;
	}
}
