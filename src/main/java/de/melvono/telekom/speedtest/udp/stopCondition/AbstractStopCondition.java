package de.melvono.telekom.speedtest.udp.stopCondition;

import de.melvono.telekom.speedtest.udp.AbstractRunner;

/**
 * Base of the stop conditions, holding the runner whose records they look at.
 */
public abstract class AbstractStopCondition implements StopCondition {

	protected AbstractRunner runner;

	public AbstractStopCondition(AbstractRunner runner) {
		this.runner = runner;
	}

	/**
	 * Nothing to prepare by default.
	 */
	@Override
	public void setUp() {
	}
}
