/*
 * Thin wrappers over TelephonyManager and Settings.Secure that report SIM state, roaming, IMSI,
 * operator name and the current mobile network type, turning some of these into localized strings
 * from the app resources. Methods without a Context argument use the shared Diagnostics.get().ctx,
 * so that singleton must exist before they run; the Context overloads use the caller's. Each call
 * queries the system afresh and nothing is stored. NetworkUtils.isMobileDataEnabled depends on
 * isSimDetected.
 */
package de.melverel.diagnostics.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;

/*============================================================================
 * Diagnostics
 * SIMUtils
 *============================================================================
 * SIMUtils
 * --- Contains SIM Card helper methods
 *============================================================================
 *
 *============================================================================*/
public class SIMUtils
{

    /*--------------------------------------------------------------------------
     * getIMSI
     *
     * --- returns IMSI number
     *------------------------------------------------------------------------*/
    public static String getIMSI()
    {
        // getSubscriberId is a permission-guarded TelephonyManager call and may return null when
        // the value is unavailable.
        TelephonyManager telMan = (TelephonyManager) Diagnostics.get().ctx.
                getSystemService(Context.TELEPHONY_SERVICE);
        return telMan.getSubscriberId();
    }

    /*--------------------------------------------------------------------------
     * getIMSIWithContext
     *
     * --- returns IMSI number
     *------------------------------------------------------------------------*/
    public static String getIMSIWithContext(Context context)
    {
        // Same query as getIMSI, but through the given context instead of the shared one.
        TelephonyManager telMan = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        return  telMan.getSubscriberId();
    }

    /*--------------------------------------------------------------------------
     * isSimReady
     *
     * --- Checks, if SIM card is inserted and Functional
     *------------------------------------------------------------------------*/
    public static boolean isSimReady()
    {
        TelephonyManager telMan = (TelephonyManager) Diagnostics.get().ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_READY counts; a SIM waiting for PIN or PUK, or one that is
        // network-locked, gives false.
        return telMan.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /*--------------------------------------------------------------------------
     * isSimReady
     *
     * --- Checks, if SIM card is inserted and Functional
     *------------------------------------------------------------------------*/
    public static boolean isSimReady(Context context)
    {
        TelephonyManager telMan = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Same test as the no-argument overload, using the caller's context.
        return telMan.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /*--------------------------------------------------------------------------
     * isNetworkRoaming
     *
     * --- Checks, if we are in roaming, according to the Network Status
     *------------------------------------------------------------------------*/
    public static boolean isNetworkRoaming()
    {

        TelephonyManager telephonyManager = (TelephonyManager) Diagnostics.get().ctx.
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service is treated as not roaming.
        return ((telephonyManager != null) && telephonyManager.isNetworkRoaming());
    }

    /*--------------------------------------------------------------------------
    * isDataRoamingEnabled
    *
    * --- Checks, if Data Roaming is enabled, according to Settings.Secure
    *------------------------------------------------------------------------*/
    public static Boolean isDataRoamingEnabled(Context context)
    {

        try
        {
            // Three outcomes: true or false from the DATA_ROAMING setting, or null when that
            // setting does not exist, so callers must test for null before unboxing.
            return (Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.DATA_ROAMING) == 1);
        }
        catch (Settings.SettingNotFoundException e)
        {
            return null;
        }
    }

    /*--------------------------------------------------------------------------
     * isSimDetected
     *
     * --- Checks, if SIM card is inserted
     *------------------------------------------------------------------------*/
    public static boolean isSimDetected(Context context)
    {
        TelephonyManager telMan = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);

        int state = telMan.getSimState();
        boolean isSimDetected = false;


        // Counts a SIM as present when it needs PIN or PUK, is network-locked, is ready, or is in
        // the unknown state; SIM_STATE_ABSENT and any other state give false. This is broader than
        // isSimReady and isSimReadyOrNetlocked.
        switch (state)
        {
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_READY:
            case TelephonyManager.SIM_STATE_UNKNOWN:
                isSimDetected = true;
                break;
            default:
                break;
        }

        return isSimDetected;
    }

    /*--------------------------------------------------------------------------
     * getSIMStatusString
     *
     * --- returns SIM Status String
     *------------------------------------------------------------------------*/
    public static String getSIMStatusString()
    {

        String      sim_status_string = "";
        TelephonyManager telMan = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // Maps each handled SIM state to a localized resource string; SIM_STATE_UNKNOWN is
        // described as a transition state, and any state not listed gives an empty string.
        switch (telMan.getSimState())
        {
            case TelephonyManager.SIM_STATE_READY:
                sim_status_string = Diagnostics.get().ctx.getString(R.string.SIM_FUNCTIONAL);
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                sim_status_string = Diagnostics.get().ctx.getString(R.string.SIM_TRANSITION_STATE);
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                sim_status_string = Diagnostics.get().ctx.getString(R.string.SIM_ABSENT);
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                sim_status_string = Diagnostics.get().ctx.getString(R.string.SIM_PIN_NOT_OK);
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                sim_status_string = Diagnostics.get().ctx.getString(R.string.SIM_PUK_NOT_OK);
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                sim_status_string = Diagnostics.get().ctx.getString(R.string.SIM_NETWORK_LOCKED);
                break;
            default:
                sim_status_string = "";
        }

        return sim_status_string;
    }

    /*--------------------------------------------------------------------------
     * isSimReadyOrNetlocked
     *
     * --- Checks, if SIM card is Functional
     *------------------------------------------------------------------------*/
    public static boolean isSimReadyOrNetlocked(Context context)
    {
        TelephonyManager telMan = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // SIM_STATE_READY and SIM_STATE_NETWORK_LOCKED return true.
        int state = telMan.getSimState();
        // PIN, PUK and unknown states give false here even though isSimDetected counts them.
        return state == TelephonyManager.SIM_STATE_READY
                || state == TelephonyManager.SIM_STATE_NETWORK_LOCKED;
    }

    /*--------------------------------------------------------------------------
     * getNetworkType
     *
     * --- returns a description of the current mobile network type
     *------------------------------------------------------------------------*/
    public static String getNetworkType(TelephonyManager telMan)
    {

        // A null argument is replaced by the manager from the shared context, so callers may pass
        // null.
        if (null == telMan)
        {
            telMan = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }

        int network_type = -1;

        ConnectivityManager manager = (ConnectivityManager) Diagnostics.get().ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // When the active network is mobile its NetworkInfo subtype is used; otherwise, including
        // when Wi-Fi is active or no network is, the TelephonyManager data network type is used.
        if ((activeNetwork != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE))
        {

            network_type = activeNetwork.getSubtype();
            System.out.println("@@@@@@@@@@@ net info mobile: " + activeNetwork.getSubtype());
        }
        else
        {
            network_type = telMan.getNetworkType();
        }

        // 0 is NETWORK_TYPE_UNKNOWN; in that case the voice network type is tried, and an
        // exception from that call leaves the value at 0.
        if (network_type == 0)
        {
            try
            {
                network_type = telMan.getVoiceNetworkType();
            }
            catch (Exception ex)
            {
                // keep the unknown network type
            }
        }


        String network_type_desc;
        // Cases 16 to 19 are written as numbers with the constant names in their comments. LTE and
        // case 19 share one description, NETWORK_TYPE_UNKNOWN gives the fixed English text
        // "UNKNOWN", and any type not listed gives the REPORT_NETWORK_TYPE_TOO_NEW text.
        switch (network_type)
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_1XRTT);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_CDMA);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_EDGE);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_EHRPD);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_EVDO_O);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_EVDO_A);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_EVDO_B);
                break;
            case 16: // TelephonyManager.NETWORK_TYPE_GSM
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_GSM);
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_GPRS);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_HSDPA);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_HSPA);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_HSPAP);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_HSUPA);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_IDEN);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_LTE);
                break;
            case 17: // TelephonyManager.NETWORK_TYPE_TD_SCDMA
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_SCDMA);
                break;
            case 18: // TelephonyManager.NETWORK_TYPE_IWLAN:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_IWLAN);
                break;
            case 19: // TelephonyManager.NETWORK_TYPE_LTE_CA:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_LTE);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_UMTS);
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                network_type_desc = "UNKNOWN";
                break;
            default:
                network_type_desc = Diagnostics.get().ctx.getString(R.string.REPORT_NETWORK_TYPE_TOO_NEW);
                break;
        }
        return network_type_desc;
    }

    /*--------------------------------------------------------------------------
     * isNetworkTypeOK
     *
     * --- Checks, if the network type is good enough
     *------------------------------------------------------------------------*/
    public static boolean isNetworkTypeOK(String network_type_desc)
    {
        // GPRS, EDGE and CDMA are not good enough
        return !network_type_desc.equals("GPRS") &&
                !network_type_desc.equals("EDGE") &&
                !network_type_desc.equals("CDMA");
    }

    /**
     * The network operator name describes the network the device is registered on, which can
     * differ from the SIM's operator, for example while roaming.
     */
    public static String getOperatorName(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String operatorName  = telephonyManager.getNetworkOperatorName();
        // A null, empty or blank network name falls back to the SIM operator name, and a null
        // result becomes "".
        if ((operatorName == null) || operatorName.trim().isEmpty())
        {
            operatorName = telephonyManager.getSimOperatorName();
        }

        return operatorName == null ? "" : operatorName;
    }

    public static int getSIMStatus()
    {
        int             sim_state;

        TelephonyManager telMan = (TelephonyManager) Diagnostics.get().ctx.
                getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the raw TelephonyManager SIM state code with no mapping, the same values
        // getSIMStatusString and isSimDetected switch on.
        sim_state = telMan.getSimState();

        return sim_state;
    }
}
