/*
 * Measures mobile signal strength for three seconds and hands the mean dBm to a
 * MobileSignalReceiver. Both constructors call startListening at once. With airplane mode off and
 * a SIM present, it posts registration of a MySignalStateListener to the main looper and posts
 * endMeasurement three seconds later on the same handler. Each signal callback appends one dBm
 * value to the shared list, and endMeasurement averages it and reports to the receiver or, for an
 * unknown result, to the Test. cleanUp unregisters the listener, drops pending handler work and
 * forgets the receiver, so at most one report reaches it.
 */
package de.melverel.diagnostics.utils.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.tests.network.MobileNetworkSignalTestProcedure;
import de.melverel.diagnostics.utils.io.Logger;

import java.util.ArrayList;
import java.util.List;

public class MobileNetworkSignalListener {
    private MobileSignalReceiver receiver;
    /**
     * Filled by MySignalStateListener and read by endMeasurement; nothing here clears it, so a
     * repeated startListening on the same instance averages old readings in too.
     */
    private ArrayList<Float> measuredSignalStrengthValues = new ArrayList<>();
    private MySignalStateListener mySignalStateListener;
    private transient Handler handler;
    /**
     * Stays null with the single-argument constructor; endMeasurement then skips the
     * unknown-result report.
     */
    private transient Test test;

    public MobileNetworkSignalListener(MobileSignalReceiver rcv) {
        receiver = rcv;
        startListening();
    }

    public MobileNetworkSignalListener(MobileSignalReceiver rcv, Test test) {
        receiver = rcv;
        this.test = test;
        startListening();
    }

    /**
     * Registers a signal strength listener and ends the measurement after 3 seconds.
     */
    public void startListening() {
        try {
            // The single & evaluates isSimDetected even in airplane mode. In the else branch
            // cleanUp nulls the receiver and nothing is posted, so the receiver never gets a
            // value.
            if ((!NetworkUtils.isAirplaneModeOn() & SIMUtils.isSimDetected(Diagnostics.get().ctx))) {
                handler = new Handler(Diagnostics.get().ctx.getMainLooper());

                final TelephonyManager teleManager = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);
                // The listener is created on the main thread, so its callbacks arrive there too,
                // on the same thread that later runs endMeasurement and reads the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mySignalStateListener = new MySignalStateListener();
                        teleManager.listen(mySignalStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    }
                });
                // Posted on the same handler as the registration, so cleanUp's
                // removeCallbacksAndMessages(null) cancels this timeout if it runs first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endMeasurement();
                    }
                }, 3000);
            } else {
                cleanUp();
            }
        } catch (Exception e) {
            // Any failure is only printed; no report reaches the receiver or the test.
            e.printStackTrace();
        }

    }

    private void checkSignalAfterDelay() {
        checkLocationPermission();
    }


    @SuppressLint("NewApi")
    private void checkLocationPermission() {
        // From API 23 without fine location permission, the current listener gets a yes/no message
        // with Skip and Continue labels instead, and no signal listener is registered here.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Diagnostics.get().getCurrentActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Diagnostics.get().getCurrentListener().onMessageToListener(test, MobileNetworkSignalTestProcedure.MSG_ID_GRANT_LOCATION_PERMISSION_SIGNAL_TEST, DiagMessageType.YESORNO, "", Diagnostics.get().ctx.getString(R.string.MOBILE_GRANT_LOCATION_PERMISSION_FOR_SIGNAL),
                    Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
        } else {
            // Registers the same listener as startListening, but posts no timeout and guards
            // against a null TelephonyManager.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    TelephonyManager telephonyManager = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    mySignalStateListener = new MySignalStateListener();
                    if (telephonyManager != null) {
                        telephonyManager.listen(mySignalStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    } else {
                        Logger.error("SignalListener", "TelephonyManager is null");
                    }
                }
            });
        }
    }

    /**
     * Unregisters the listener and passes the average signal strength to the receiver
     */
    public void endMeasurement() {
        // Example: readings -85 and -91 give -88.0, which passes both checks and reaches the
        // receiver as -88.0. The exact float comparisons against 0 and 99 decide the branch.
        float averageSignalStrength = getAverageSignalStrength();

        // 0 means no values were measured, 99 means the signal strength is unknown
        if (averageSignalStrength != 0 && averageSignalStrength != 99) {
            if (measuredSignalStrengthValues.isEmpty()) {
                if (receiver != null) {
                    receiver.onSignalReceived(0.0);
                } else {
                    Logger.warn("Diagnostics", "mobile signals empty, rc == null");
                }
                cleanUp();
                return;
            }
            Double average;
            average = Double.valueOf(averageSignalStrength);

            if (receiver != null) {
                receiver.onSignalReceived(average);
            } else {
                Logger.warn("Diagnostics", "mobile signal rc == null");
            }
            cleanUp();
            return;
        }
        // An average of 0 or 99 only cleans up and marks the test result impossible; the receiver
        // gets nothing.
        cleanUp();
        if (test != null) {
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_UNKNOWN));
        }
    }

    /**
     * Calculates the average signal strength
     *
     * @return the average of the measured values, 0 if there are none
     */
    private float getAverageSignalStrength() {
        float average = 0;
        if (measuredSignalStrengthValues.isEmpty()) {
            return 0;
        }
        for (Float strength : measuredSignalStrengthValues) {
            average += strength;
        }
        // Plain arithmetic mean in float: the sum of all readings divided by their count.
        return average / measuredSignalStrengthValues.size();
    }


    /**
     * Cleans up resource and removes handler callbacks and messages
     */
    private void cleanUp() {
        if (mySignalStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // LISTEN_NONE unregisters the listener, so no more values are appended after the
                // measurement ends.
                telephonyManager.listen(mySignalStateListener, PhoneStateListener.LISTEN_NONE);
            }
            mySignalStateListener = null;

        }
        if (handler != null) {
            // A null token removes every pending runnable on this handler, including the
            // three-second endMeasurement.
            handler.removeCallbacksAndMessages(null);
        }
        // With the receiver gone, a later endMeasurement only reaches the warning branches.
        this.receiver = null;
    }

    /**
     * Reads the signal strength of the registered cell from the cell infos
     *
     * @return the signal strength in dBm as string, empty if none was found
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    private String getCellInfosStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getAllCellInfo sits outside the per-cell try, so an exception from it goes to the
        // caller, whose catch discards the reading.
        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
        String signalDbmString = "";
        if (cellInfoList != null) {
            for (int i = 0; i < cellInfoList.size(); i++) {
                try {
                    // Only registered cells count. If several are registered, the last one of the
                    // four handled kinds in list order sets the returned value.
                    if (cellInfoList.get(i).isRegistered()) {
                        if (cellInfoList.get(i) instanceof CellInfoWcdma) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) cellInfoList.get(i);
                            signalDbmString = String.valueOf(wcdma.getCellSignalStrength().getDbm());
                        } else if (cellInfoList.get(i) instanceof CellInfoGsm) {
                            CellInfoGsm gsm = (CellInfoGsm) cellInfoList.get(i);
                            signalDbmString = String.valueOf(gsm.getCellSignalStrength().getDbm());
                        } else if (cellInfoList.get(i) instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) cellInfoList.get(i);
                            signalDbmString = String.valueOf(lte.getCellSignalStrength().getDbm());
                        } else if (cellInfoList.get(i) instanceof CellInfoCdma) {
                            CellInfoCdma cdma = (CellInfoCdma) cellInfoList.get(i);

                            signalDbmString = String.valueOf(cdma.getCellSignalStrength().getDbm());
                        }
                    }
                } catch (Exception e) {
                    test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_UNKNOWN));
                }

            }
        }
        return signalDbmString;
    }


    @SuppressLint("NewApi")
    public class MySignalStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            float signalStrengthDbm;
            if (signalStrength.isGsm()) {
                // Raw GSM values 3 to 98 are converted to dBm. For 0 to 2 or 99, the dBm of the
                // registered cell is used, and nothing is stored if none is found.
                if (signalStrength.getGsmSignalStrength() > 2 && signalStrength.getGsmSignalStrength() != 99) {
                    signalStrengthDbm = NetworkUtils.gsmSignalStrengthToDbm(signalStrength.getGsmSignalStrength());
                } else {
                    try {
                        String cellDbm = getCellInfosStrength();
                        if (cellDbm.isEmpty()) {
                            return;
                        }
                        signalStrengthDbm = Float.parseFloat(cellDbm);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                // For non-GSM signals the lower of the EVDO and CDMA dBm values is kept; for
                // example CDMA -95 and EVDO -80 store -95.
                int cd = signalStrength.getEvdoDbm();
                int cc = signalStrength.getCdmaDbm();
                if (cc < cd) {
                    signalStrengthDbm = cc;
                } else {
                    signalStrengthDbm = cd;
                }
            }
            // Every callback that reaches this point adds exactly one reading, so the average
            // weights each signal change equally, whatever its duration.
            measuredSignalStrengthValues.add(signalStrengthDbm);
            super.onSignalStrengthsChanged(signalStrength);
        }
    }


    public interface MobileSignalReceiver {
        /**
         * Called from endMeasurement with the averaged signal strength in dBm, on the thread that
         * runs endMeasurement.
         */
        void onSignalReceived(Double mobilesignal);
    }

}
