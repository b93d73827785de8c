/*
 * Turns numbers and times into display strings. It covers byte counts and transfer speeds scaled
 * by powers of 1024 with localized unit suffixes, timestamps in several fixed patterns,
 * zero-padded numbers, fixed-precision and rounded doubles, and yes/no labels. The byte and speed
 * printers share one DecimalFormat, built lazily from a string resource on first use, so the
 * pattern read at that first call is kept for the rest of the process.
 */
package de.melverel.diagnostics.utils.io;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Formatting {

    /**
     * Cache shared by printBytesReadably and printSpeedReadably. It is created on first use
     * without any synchronization.
     */
    private static DecimalFormat bytesDecimalFormat;

    /**
     * Prints a byte value quasi readable
     *
     * @param bytes input value to make readable
     * @return a readable value with suffix
     */
    public static String printBytesReadably(long bytes, Context ctx) {
        // Negative counts are printed as their magnitude, with no sign.
        if (bytes < 0) {
            bytes = -bytes;
        }
        StringBuilder sb = new StringBuilder();

        if(bytesDecimalFormat == null) bytesDecimalFormat = new DecimalFormat(ctx.getString(R.string.BYTES_DECIMAL_FORMAT));

        if (bytes == 0) {
            sb.append("0 ").append(ctx.getString(R.string.BYTES_MB));
        } else if (bytes < 1024L) {
            sb.append(bytes).append(" ").append(ctx.getString(R.string.BYTES_BYTE));
        } else if (bytes < 1048576L) {
            sb.append(bytesDecimalFormat.format((bytes / 1024.0))).append(" ");
            sb.append(ctx.getString(R.string.BYTES_KB));
        } else if (bytes < 1073741824L) {
            sb.append(bytesDecimalFormat.format((bytes / 1048576.0))).append(" ");
            sb.append(ctx.getString(R.string.BYTES_MB));
        } else if (bytes < 1099511627776L) {
            sb.append(bytesDecimalFormat.format((bytes / 1073741824.0))).append(" ");
            sb.append(ctx.getString(R.string.BYTES_GB));
        } else {
            sb.append(bytesDecimalFormat.format((bytes / 1099511627776.0))).append(" ");
            sb.append(ctx.getString(R.string.BYTES_TB));
        }

        return sb.toString();
    }

    /**
     * Uses the same thresholds as printBytesReadably, but negative speeds are not flipped, so they
     * land in the first branch. showAsBit only picks the unit label; the value is not multiplied
     * by 8.
     */
    public static String printSpeedReadably(double speed, boolean showAsBit, Context ctx) {
        StringBuilder sb = new StringBuilder();
        Resources r = ctx.getResources();

        if(bytesDecimalFormat == null) bytesDecimalFormat = new DecimalFormat(r.getString(R.string.BYTES_DECIMAL_FORMAT));

        if (speed < 1024) {
            sb.append(bytesDecimalFormat.format(speed)).append(" ");
            sb.append(r.getString(showAsBit ? R.string.SPEED_BIT_PS : R.string.SPEED_BYTE_PS));
        } else if (speed < 1048576) {
            sb.append(bytesDecimalFormat.format(speed / 1024.0)).append(" ");
            sb.append(r.getString(showAsBit ? R.string.SPEED_KBIT_PS : R.string.SPEED_KBYTE_PS));
        } else if (speed < 1073741824) {
            sb.append(bytesDecimalFormat.format(speed / 1048576.0)).append(" ");
            sb.append(r.getString(showAsBit ? R.string.SPEED_MBIT_PS : R.string.SPEED_MBYTE_PS));
        } else if (speed < 1099511627776L) {
            sb.append(bytesDecimalFormat.format((speed / 1073741824.0))).append(" ");
            sb.append(r.getString(showAsBit ? R.string.SPEED_GBIT_PS : R.string.SPEED_GBYTE_PS));
        } else {
            sb.append(bytesDecimalFormat.format((speed / 1099511627776.0))).append(" ");
            sb.append(r.getString(showAsBit ? R.string.SPEED_TBIT_PS : R.string.SPEED_TBYTE_PS));
        }

        return sb.toString();
    }

    public static String printTimeStampForIDA(long timestamp) {
        GregorianCalendar gcalendar = new GregorianCalendar();
        gcalendar.setTimeInMillis(timestamp);

        // GregorianCalendar uses the device's default time zone. In
        // android.text.format.DateFormat, "kk" is the hour of day counted 1 to 24.
        String formatted = DateFormat.format("yyyy-MM-dd-kk-mm-ss", gcalendar.getTime()).toString();

        return formatted;
    }

    public static String print2DigitPositiveNumber(long bytes) {
        StringBuilder sb = new StringBuilder();
        // Only values below 10 get one leading zero, so 7 becomes "07" and 123 stays "123".
        sb.append(bytes < 10 ? "0" : "").append(bytes);
        return sb.toString();
    }

    public static String doubleToString(double value, int precision) {
        // precision is placed straight into the pattern, so 2 builds "%.2f". The decimal separator
        // follows the default locale, so 3.14159 prints as "3.14" or "3,14".
        return String.format(Locale.getDefault(), "%." + precision + "f", value);
    }

    public static String convertTimeBuild(long buildtime) {
        java.util.Date date = new java.util.Date(buildtime);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(date);
    }

    public static String yesNo(boolean switchedOn) {
        // Needs Diagnostics.get() to return an instance whose ctx is set; otherwise this line
        // throws NullPointerException.
        Resources r = Diagnostics.get().ctx.getResources();
        return r.getString(switchedOn ? R.string.YES : R.string.NO);
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) keeps the exact binary value. For example, 2.675 is stored
        // slightly below itself, so with 2 places it rounds HALF_UP to 2.67, not 2.68.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

    public static String timestamp() {
        // The < flag reuses the same argument for each conversion, giving the ISO date, the time
        // and the milliseconds in the default time zone, plus a trailing space.
        return String.format("%tF %<tT.%<tL", System.currentTimeMillis()) + " ";
    }

}
