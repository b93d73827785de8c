/*
 * Contract for ending a run: setUp arms the condition, and isStopped reports whether the run
 * should end.
 */
package de.melvono.telekom.speedtest.udp.stopCondition;

public interface StopCondition {

	boolean isStopped();

	void setUp();
}
