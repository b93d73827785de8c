/*
 * Static numeric helpers. One builds a fingerprint string from a digit string plus the current
 * time, one converts a byte count to units of 1024 × 1024 bytes, and two give three-way
 * comparisons of ints and longs.
 */
package de.melverel.diagnostics.utils.math;

public class MathUtils {
    public static String makeFingerPrint(String sysInfo){
        // sysInfo must have at least nine digits or Long.valueOf throws. Digits 0–3 are multiplied
        // by 0.3, digits 4–5 by 1.5, everything from index 8 is squared (a large value wraps
        // silently) and digits 6–7 by 4, with the parts tagged A to D.
        String m1 = String.valueOf(Long.valueOf(sysInfo.substring(0, 4))*0.3)+"A";
        String m2 = String.valueOf(Long.valueOf(sysInfo.substring(4, 6))*1.5)+"B";
        String m3 = String.valueOf(Long.valueOf(sysInfo.substring(8))*Long.valueOf(sysInfo.substring(8)))+"C";
        String m4 = String.valueOf(Long.valueOf(sysInfo.substring(6, 8))*4)+"D";
        // The millisecond timestamp makes every call return a different string, even for the same
        // input.
        String m5 = String.valueOf(System.currentTimeMillis())+"E";
        return m1 + m2 + m3 + m4 + m5;
    }

    public static double bytesToMegabytes(long bytes){
        return bytes / (1024.0 * 1024);
    }

    public static int compareInt(int int1, int int2) {
        if (int1 < int2) {
            return -1;
        }
        if (int1 > int2) {
            return 1;
        }
        return 0;

    }
    public static int compareLong(long long1, long long2) {
        if (long1 < long2) {
            return -1;
        }
        if (long1 > long2) {
            return 1;
        }
        return 0;

    }
}
