package de.meldalio.android.thc.speedtest;

/**
 * This is a factory class which encapsulates the instantiation of a speed test controller.
 */
public class SpeedTestFactory
{
	/**
	 * Returns a new SpeedTestWrapper on every call; instances are never shared.
	 */
	public SpeedTestInterface getSpeedTestController()
	{
		return new SpeedTestWrapper();
	}
}
