/*
 * Reports stopped once the runner's acknowledged count equals its record count. With no records,
 * this holds immediately.
 */
package de.melvono.telekom.speedtest.udp.stopCondition;

import de.melvono.telekom.speedtest.udp.AbstractRunner;

public class RecordsAcknowledgedStopCondition extends AbstractStopCondition {

	public RecordsAcknowledgedStopCondition(AbstractRunner runner) {
		super(runner);
	}

	@Override
	public boolean isStopped() {
		return runner.getAcknowledgedRecords() == runner.getRecords().size();
	}
}
