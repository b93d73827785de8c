/*
 * Turns a speed value in bits per second into display text. Values above 1,000,000 are shown in
 * MBit/s and all others in KBit/s, and zero or negative values show a placeholder instead. The
 * number is formatted with the default locale and any comma is then replaced with a point.
 */
package de.melvono.telekom.speedtest;

import android.annotation.SuppressLint;

public class SpeedPresentation {

    public static final double BITS_PER_MBIT = 1000 * 1000d;
    public static final double BITS_PER_KBIT = 1000;

    public enum Unit {
        MBitUnit("MBit/s"),
        KBitUnit("KBit/s");

        private final String value;

        Unit(String value) {
            this.value = value;
        }

        /**
         * Compares against the display label such as "MBit/s", not the enum constant name.
         */
        public boolean equalsName(String otherName) {
            return value.equals(otherName);
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public final double value;

    public SpeedPresentation(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getValueString() + " " + getUnit();
    }

    public String getValueString() {
        return getValueString(1);
    }

    public String getValueString(int decimals) {
        if (value > 0) {
            // The same threshold as getUnit, so the number and unit in toString always agree. For
            // example, 2,500,000 gives "2.5" in MBit/s, while exactly 1,000,000 stays in KBit/s as
            // "1000.0".
            return ((this.value > BITS_PER_MBIT) ? getValueString(Unit.MBitUnit, decimals) : getValueString(Unit.KBitUnit, decimals));
        }
        return "-.--";
    }

    @SuppressLint("DefaultLocale")
    public String getValueString(Unit unit, int decimals) {
        String result = "";
        switch (unit) {
            case KBitUnit:
                result = String.format("%." + decimals + "f", value / BITS_PER_KBIT);
                break;
            case MBitUnit:
                result = String.format("%." + decimals + "f", value / BITS_PER_MBIT);
                break;
        }
        // String.format uses the default locale, which may print a decimal comma, so the output
        // always uses a point.
        result = result.replace(",", ".");
        return result;
    }

    public Unit getUnit() {
        return (this.value > BITS_PER_MBIT) ? Unit.MBitUnit : Unit.KBitUnit;
    }

    public String getPresentationString() {
        return getValueString() + " " + getUnit();
    }
}
