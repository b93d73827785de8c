/*
 * Turns the cells reported by the platform TelephonyManager into a list of CellRecord objects, one
 * for each CellInfo entry. The public getter first checks coarse-location permission through the
 * shared PermissionsController. It then returns null when no telephony service exists, and
 * otherwise builds the list. Each record gets registration state, identity fields that depend on
 * the radio technology, signal strength in dBm, and a cell type code that comes from the device's
 * current network type rather than from that cell.
 */
package de.meldalio.android.thc.datacollection.core;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;
import de.meldalio.android.thc.datacollection.core.model.CellRecord;

import java.util.ArrayList;

public class CellRecordHelper {
    /**
     * Null when the context yields no telephony service; getCellRecord checks for this before any
     * other use.
     */
    private TelephonyManager mTelephonyManager;
    private PermissionsController mPermissionsController;

    public CellRecordHelper(Context context, PermissionsController permissionsController) {
        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mPermissionsController = permissionsController;
    }


    /**
     * A missing permission throws before telephony is touched. A null return means there is no
     * telephony service, and an empty list means the platform reported no cells.
     */
    public ArrayList<CellRecord> getCellRecord() throws MissingPermissionException {

        if (!mPermissionsController.isLocationPermissionGranted()) {
            throw new MissingPermissionException("ACCESS_COARSE_LOCATION");

        }


        if (mTelephonyManager == null) {
            return null;
        }


        return buildCellRecords();
    }

    private ArrayList<CellRecord> buildCellRecords() {
        ArrayList<CellRecord> cellRecordsList = new ArrayList<>();

        // getAllCellInfo can return null, and this turns that case into an empty list. The loop
        // below calls the method again, so the list it walks comes from a second query.
        if (mTelephonyManager.getAllCellInfo() == null) {
            return cellRecordsList;
        }

        for (CellInfo cell: mTelephonyManager.getAllCellInfo()) {
            CellRecord cellRecord = new CellRecord();
            // True for a cell the device is registered on, false for cells that are only seen
            // nearby.
            cellRecord.setConnectionActive(cell.isRegistered());

            // GSM and WCDMA cells fill the same four identity fields. A cell type outside the four
            // handled branches keeps only its registration state and cell type.
            if (cell instanceof CellInfoGsm) {
                CellIdentityGsm identityGsm = ((CellInfoGsm) cell).getCellIdentity();
                int CI = identityGsm.getCid();
                int LAC = identityGsm.getLac();
                int MCC = identityGsm.getMcc();
                int MNC = identityGsm.getMnc();
                int signalStrength = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();

                cellRecord.setCellIdentifier(CI);
                cellRecord.setLocationAreaCode(LAC);
                cellRecord.setMobileCountryCode(MCC);
                cellRecord.setMobileNetworkCode(MNC);
                cellRecord.setSignalStrength(signalStrength);

            } else if (cell instanceof CellInfoCdma) {
                // CDMA cells carry no cell ID, area code, or country and network codes. This
                // branch fills the network, system and base-station IDs plus the EVDO
                // signal-to-noise ratio instead.
                CellIdentityCdma identityCdma = ((CellInfoCdma) cell).getCellIdentity();
                int NID = identityCdma.getNetworkId();
                int BID = identityCdma.getBasestationId();
                int SID = identityCdma.getSystemId();
                int SNR = ((CellInfoCdma) cell).getCellSignalStrength().getEvdoSnr();
                int signalStrength = ((CellInfoCdma) cell).getCellSignalStrength().getDbm();

                cellRecord.setNetworkIdentifier(NID);
                cellRecord.setSystemIdentificationNumber(SID);
                cellRecord.setSignalToNoiseRatio(SNR);
                cellRecord.setBillingIdentifier(BID); //assume billing identifier is base station ID
                cellRecord.setSignalStrength(signalStrength);

            } else if (cell instanceof CellInfoWcdma) {
                CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cell).getCellIdentity();
                int CI = identityWcdma.getCid();
                int LAC = identityWcdma.getLac();
                int MCC = identityWcdma.getMcc();
                int MNC = identityWcdma.getMnc();
                int signalStrength = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();

                cellRecord.setCellIdentifier(CI);
                cellRecord.setLocationAreaCode(LAC);
                cellRecord.setMobileCountryCode(MCC);
                cellRecord.setMobileNetworkCode(MNC);
                cellRecord.setSignalStrength(signalStrength);

            } else if (cell instanceof CellInfoLte) {
                // For LTE, the value from getTac goes into the location-area-code field, so GSM,
                // WCDMA and LTE records share one field layout.
                CellIdentityLte identityLte = ((CellInfoLte) cell).getCellIdentity();
                int CI = identityLte.getCi();
                int EARFCN = identityLte.getTac();
                int MCC = identityLte.getMcc();
                int MNC = identityLte.getMnc();
                int signalStrength = ((CellInfoLte) cell).getCellSignalStrength().getDbm();

                cellRecord.setCellIdentifier(CI);
                cellRecord.setLocationAreaCode(EARFCN);
                cellRecord.setMobileCountryCode(MCC);
                cellRecord.setMobileNetworkCode(MNC);
                cellRecord.setSignalStrength(signalStrength);
            }

            // The value comes from the phone's active network type, so every record in one call
            // gets the same code regardless of its own technology.
            cellRecord.setCellType(getNetworkType());
            cellRecordsList.add(cellRecord);
        }
        return cellRecordsList;
    }

    //get user current cell connection
    private int getNetworkType() {
        // Maps platform network types to a generation code: 0 for unknown; 1 for GPRS, EDGE, CDMA,
        // 1xRTT, iDEN and GSM; 2 for UMTS, the EVDO variants, HSDPA, HSUPA, HSPA and eHRPD; 3 for
        // HSPA+; 4 for LTE. For example, NETWORK_TYPE_HSPAP returns 3.
        switch (mTelephonyManager.getNetworkType()) {
            case (TelephonyManager.NETWORK_TYPE_UNKNOWN):
                return 0;
            case (TelephonyManager.NETWORK_TYPE_GPRS):
                return 1;
            case (TelephonyManager.NETWORK_TYPE_EDGE):
                return 1;
            case (TelephonyManager.NETWORK_TYPE_CDMA):
                return 1;
            case (TelephonyManager.NETWORK_TYPE_1xRTT):
                return 1;
            case (TelephonyManager.NETWORK_TYPE_IDEN):
                return 1;
            case (TelephonyManager.NETWORK_TYPE_GSM):
                return 1;
            case (TelephonyManager.NETWORK_TYPE_UMTS):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_EVDO_0):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_EVDO_A):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_HSDPA):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_HSUPA):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_HSPA):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_EVDO_B):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_EHRPD):
                return 2;
            case (TelephonyManager.NETWORK_TYPE_HSPAP):
                return 3;
            case (TelephonyManager.NETWORK_TYPE_LTE):
                return 4;
        }

        // Any type not listed above falls through to 5.
        return 5;
    }


}
