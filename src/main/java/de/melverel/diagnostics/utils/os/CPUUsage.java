/*
 * Holds idle and total CPU times in milliseconds; subtracting an older snapshot with usageSince or
 * diffUsage gives one interval's times, and usagePercent turns those into a busy percentage.
 */
package de.melverel.diagnostics.utils.os;

public class CPUUsage {

	public long nIdleMsec; 		// idle total
	public long nTotalMsec; 	// user + system + idle total

	public CPUUsage() {}

	public CPUUsage usageSince(CPUUsage cUsageOld) {
		CPUUsage r = new CPUUsage();
		r.nIdleMsec = (this.nIdleMsec - cUsageOld.nIdleMsec);
		r.nTotalMsec = (this.nTotalMsec - cUsageOld.nTotalMsec);
		return r;
	}
	
	public static CPUUsage diffUsage(CPUUsage cUsage1, CPUUsage cUsage2) {
		CPUUsage r = new CPUUsage();
		r.nIdleMsec = (cUsage1.nIdleMsec - cUsage2.nIdleMsec);
		r.nTotalMsec = (cUsage1.nTotalMsec - cUsage2.nTotalMsec);
		return r;
	}

	public double usagePercent() {
		// For example, idle 250 and total 1000 give (1 - 0.25) * 100 = 75; a total of 0 yields NaN
		// or an infinity, not an exception.
		return (1 - (((double) nIdleMsec) / ((double) nTotalMsec))) * 100.0f;
	}

	@Override
	public String toString() {
		return "CPU usage: total=" + nTotalMsec + "ms, idle=" + nIdleMsec
				+ "ms";
	}
}
