/*
 * Maps satellite identifiers to a GnssType, and a GnssType to a three-letter label for display.
 * There are two ways to get the type. getGnssType works from the svid number range alone.
 * getGnssConstellationType takes the constellation code reported by Android's GnssStatus and uses
 * the svid only to tell SBAS satellites apart. Either result can be passed on to getSatelliteName.
 */
package de.melverel.diagnostics.utils.gps;

import android.location.GnssStatus;
import android.os.Build;

public class GnssUtil {

    /**
     * Returns true from Android N (API 24) upward, the API level where android.location.GnssStatus
     * and its constellation constants were added.
     */
    public static boolean isGnssStatusListenerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Classifies by svid range only, so ids in the gaps between ranges, such as 34 or 97, and
     * anything above 330 return UNKNOWN. For example, svid 70 falls in 65..96 and yields GLONASS,
     * while svid 50 matches no branch and yields UNKNOWN.
     */
    public static GnssType getGnssType(int svid) {
        if (svid >= 1 && svid <= 32) {
            return GnssType.NAVSTAR;
        } else if (svid == 33) {
            return GnssType.INMARSAT_3F2;
        } else if (svid >= 40 && svid <= 41) {
            return GnssType.GAGAN;
        } else if (svid == 46) {
            return GnssType.INMARSAT_4F3;
        } else if (svid == 48) {
            return GnssType.GALAXY_15;
        } else if (svid == 49) {
            return GnssType.SES_5;
        } else if (svid == 51) {
            return GnssType.ANIK;
        } else if (svid >= 65 && svid <= 96) {
            return GnssType.GLONASS;
        } else if (svid >= 193 && svid <= 200) {
            return GnssType.QZSS;
        } else if (svid >= 201 && svid <= 235) {
            return GnssType.BEIDOU;
        } else if (svid >= 301 && svid <= 330) {
            return GnssType.GALILEO;
        } else {
            return GnssType.UNKNOWN;
        }
    }

    /**
     * Only the SBAS case looks at svid. Every other listed constellation code maps straight to its
     * type whatever the svid is, and codes not listed here fall through to default and give
     * UNKNOWN.
     */
    public static GnssType getGnssConstellationType(int constellationType, int svid) {
        switch (constellationType) {
            case GnssStatus.CONSTELLATION_GPS:  // NAVSTAR (USA)
                return GnssType.NAVSTAR;
            case GnssStatus.CONSTELLATION_SBAS:
                // SBAS svids use a different numbering here than in getGnssType: 120 here gives
                // the same type that getGnssType returns for 33, and 127, 128 and 139 all give
                // GAGAN. Any SBAS svid not listed gives UNKNOWN.
                if (svid == 120) {
                    return GnssType.INMARSAT_3F2;
                } else if (svid == 127
                        || svid == 128
                        || svid == 139) {
                    return GnssType.GAGAN;
                } else if (svid == 133) {
                    return GnssType.INMARSAT_4F3;
                } else if (svid == 135) {
                    return GnssType.GALAXY_15;
                } else if (svid == 136) {
                    return GnssType.SES_5;
                } else if (svid == 138) {
                    return GnssType.ANIK;
                } else {
                    return GnssType.UNKNOWN;
                }
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssType.GLONASS;
            case GnssStatus.CONSTELLATION_QZSS:
                return GnssType.QZSS;
            case GnssStatus.CONSTELLATION_BEIDOU:
                return GnssType.BEIDOU;
            case GnssStatus.CONSTELLATION_GALILEO:
                return GnssType.GALILEO;
            case GnssStatus.CONSTELLATION_UNKNOWN:
            default:
                return GnssType.UNKNOWN;
        }
    }

    /**
     * Several types share a label, so a label cannot be mapped back to a single GnssType. A null
     * gnssType throws NullPointerException from the enum switch instead of reaching default.
     */
    public static String getSatelliteName(GnssType gnssType) {
        switch (gnssType) {
            case NAVSTAR:
                return "USA";
            case GLONASS:
                return "RUS";
            case QZSS:
                return "JPN";
            case BEIDOU:
                return "CHN";
            case GALILEO:
                return "GAL";
            case GAGAN:
                return "IND";
            case ANIK:
                return "CAN";
            case GALAXY_15:
                return "USA";
            case INMARSAT_3F2:
                return "GBR";
            case INMARSAT_4F3:
                return "GBR";
            case SES_5:
                return "LUX";
            case UNKNOWN:
                return "UNN";
            default:
                return "UNN";
        }
    }

    public enum GnssType {
        NAVSTAR,
        GLONASS,
        QZSS,
        BEIDOU,
        GALILEO,
        GAGAN,
        ANIK,
        GALAXY_15,
        INMARSAT_3F2,
        INMARSAT_4F3,
        SES_5,
        UNKNOWN
    }
}
