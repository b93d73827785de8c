/*
 * Measures how fast a connected charger raises the battery level and reports progress, charger
 * type and a text verdict to registered listeners through mHandler. Binding registers a
 * battery-change receiver. That receiver, and the binder's startCheckWithTimeout, arm a
 * measurement by setting bIsCalculateMode, the start level and a start timestamp, then call
 * checkChargerSpeed, which runs a countdown of nTimeOut minutes. If the battery level rises before
 * the countdown ends, a verdict is built from the elapsed time; if the countdown finishes first, a
 * problem notification is posted. cleanUp cancels the countdown and resets the mode flag and
 * progress, and a progress value of zero is what lets the receiver start a new run.
 */
package de.melverel.diagnostics.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import de.melverel.diagnostics.OurNotificationManager;
import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class Battery Charger Test Service
 * Measures the charging speed while bound
 */
public class BatteryChargerTestService extends Service {
    /**
     * Static, so every instance in the process shares it; true while a measurement is armed and
     * the receiver should watch for a level rise.
     */
    public  static  boolean bIsCalculateMode = false;
    private static final String TAG = "BatteryChargerService";
    private Set<BatteryChargerListener> mListeners = new HashSet<BatteryChargerListener>();
    /**
     * Countdown length in minutes, set only by startCheckWithTimeout; while it is still null,
     * checkChargerSpeed takes its exception branch.
     */
    private Integer nTimeOut;
    /**
     * Milliseconds of countdown elapsed, grown by 1000 per tick; zero marks that no measurement is
     * running, which the receiver checks before starting one.
     */
    private int  nProgressBarCurrentStatus = 0;
    /**
     * Static last verdict text; while non-null, checkChargerSpeed will not start a new countdown,
     * and binding or a repeated start sends it again.
     */
    private static String sTestResult = null ;
    /**
     * Created with the service object, which the system constructs on the main thread, so the
     * notify methods deliver their callbacks there.
     */
    private Handler mHandler = new Handler();
    CountDownTimer mCountDownTimer;
    /**
     * Battery level when the measurement was armed; a received level above it ends the
     * measurement.
     */
    int nCurrentBatteryLevel;
    long startTimeStamp ;
    /**
     * Set once checkChargerSpeed has passed its start conditions; after that startCheckWithTimeout
     * only sends a stored result again, until onDestroy resets it.
     */
    boolean isBoundToService = false ;

    /**
     * Notify all listeners about measure progress
     * @param progress
     */
    private void notifyMeasureProgress(final int  progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryChargerListener listener : mListeners)
                    listener.measureProgress(progress);
            }
        });
    }

    /**
     * Notify all listeners about measure End
     * @param sResult
     */
    private void notifyOnMeasureEnded(final String  sResult) {
        // sResult is captured now, so nulling sTestResult right after this call, as the receiver
        // does, does not change what listeners get.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryChargerListener listener : mListeners)
                    listener.onMeasureEnded(sResult);
            }
        });
    }

    /**
     * Notify listeners about measure Battery states
     * @param nTmpBatteryLevel
     * @param nTextId
     * @param nButtonId
     * @param nImageId
     * @param nMessageId
     */
    private void notifyChargingStateChanged(final int nTmpBatteryLevel ,final int nTextId,final int nButtonId,final int nImageId, final int nMessageId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryChargerListener listener : mListeners)
                    listener.onChargingStateChanged(nTmpBatteryLevel,nTextId,nButtonId,nImageId,nMessageId);
            }
        });
    }


    /**
     * Notify listeners that no charging source is connected
     */
    private void notifyOnNoChargingSource() {
        // Stops any countdown and resets progress to zero right away; the listener callbacks
        // follow later on the handler.
        cleanUp();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryChargerListener listener : mListeners)
                    listener.onNoChargingSource();
            }
        });
    }



    private BatteryBinder mBatteryBinder = new BatteryBinder();

    /**
     * Public Battery Binder Class
     */
    public class BatteryBinder extends Binder {
        /**
         * Adding listeners to the list
         * @param listener
         */
        public void addBatteryChargerListener(BatteryChargerListener listener) {
            // A HashSet, so adding the same listener twice keeps a single entry.
            mListeners.add(listener);
        }

        /**
         * on Start Check with Time out
         * @param nMinutes timeout in minutes
         */
        public void startCheckWithTimeout(Integer nMinutes){
          // Refreshes BatteryUtils' values before reading the level, so the start level is
          // current.
          BatteryUtils.processforFetchingBatteryValues(getApplicationContext());
          nCurrentBatteryLevel = BatteryUtils.getBatteryChargelevel();
            // A check has already gone through checkChargerSpeed for this bound service, so only a
            // stored result is handed to the listeners and no new run starts.
            if(isBoundToService) {
                if(sTestResult != null ){
                    //Other listeners
                    notifyOnMeasureEnded(sTestResult);
                }
                return;
            }
            // Arms the measurement before checkChargerSpeed, which reads nTimeOut and
            // bIsCalculateMode; the timestamp is the base for the elapsed time.
            bIsCalculateMode = true;
            nTimeOut = nMinutes;
            startTimeStamp = System.currentTimeMillis();
            checkChargerSpeed();
        }

        /**
         *  Removing listeners from the list
         * @param listener
         */
        public void removeBatteryChargerListener(BatteryChargerListener listener) {
            mListeners.remove(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.dbg(TAG, "onBind");

        bIsCalculateMode = false;
        nCurrentBatteryLevel = BatteryUtils.getBatteryChargelevel();
        // Unregistering first keeps repeated binds from registering the receiver twice;
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        unregisterBatteryReceiver();
        registerBatteryReceiver();
        if((sTestResult != null ))
         notifyOnMeasureEnded(sTestResult);
        return mBatteryBinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.dbg(TAG, "onCreate");
    }


    /**
     * Starts the countdown that measures the battery charger speed
     */
    public void checkChargerSpeed() {

        // Calling intValue on a null nTimeOut throws; the catch cancels notifications, runs
        // cleanUp and sends a stored result once before clearing it, and since cleanUp clears
        // bIsCalculateMode the block below is skipped.
        try {
            if (nTimeOut.intValue() == 0) {
                return;
            }
        } catch (Exception ePpd) {
            Logger.warn(TAG, "nTimeout is 0 or null " + sTestResult);
            OurNotificationManager.cancelAllNotifications(this);
            cleanUp();
            if((sTestResult != null )) {
                    notifyOnMeasureEnded(sTestResult);
                    sTestResult = null;
            }
        }

        // A stored result blocks a new run until it is cleared.
        if (bIsCalculateMode == true && sTestResult == null) {
            BatteryUtils.processforFetchingBatteryValues(getApplicationContext());
            if (BatteryUtils.isMobileCharging()) {
                 nProgressBarCurrentStatus = 0;
                // Example: nTimeOut 2 gives 2*60*1000 = 120000 ms with a tick each second, so
                // progress climbs by 1000 to roughly 120000 at onFinish.
                int  nRequestedRunningCount = nTimeOut.intValue() * 60* 1000 ;
                mCountDownTimer = new CountDownTimer(nRequestedRunningCount, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        nProgressBarCurrentStatus = nProgressBarCurrentStatus + 1000;
                        Logger.dbg(TAG, "Progress - # - " + nProgressBarCurrentStatus + " - millisUntilFinished - " + millisUntilFinished);
                        notifyMeasureProgress(nProgressBarCurrentStatus);
                    }

                    @Override
                    public void onFinish() {
                        nProgressBarCurrentStatus = nProgressBarCurrentStatus + 1000;
                        notifyMeasureProgress(nProgressBarCurrentStatus);
                        // Reaching the end without a level rise passes 0, which takes the
                        // problem-notification branch.
                        calculateBatteryChargerSpeed(0);
                    }
                };
                mCountDownTimer.start();
            }
            else {
                Logger.warn(TAG, "@@@@@@@@@ not charging");
            }
            isBoundToService = true;
            return;
        }
    }
    /**
     * Turns the elapsed time to a level rise into a verdict and an estimate; nBatteryLevel 0 means
     * the countdown expired and gives only a problem notification, while any other value builds
     * sTestResult, sends it to listeners and posts an OK notification.
     */
    public void calculateBatteryChargerSpeed( int  nBatteryLevel) {

          // Stops the countdown first, so onFinish cannot also report after a result.
          cleanUp();
          if(nBatteryLevel != 0) {
              long diff = System.currentTimeMillis() - startTimeStamp;
              sTestResult = "";
                // Example: level 60 reached 150000 ms after start gives (100-60)*150000 = 6000000
                // ms, which convert shows as 01:40:00.
                int nEstimatedTime = (100 - nBatteryLevel) * (int) diff;
              long diffSeconds =  diff / 1000;
              // Verdict by elapsed seconds: under 180 FAST, 180 to 239 FAIR, 240 to 299 SLOW, 300
              // and over NOT_CHARGING; for example 200 s picks FAIR.
              if(diffSeconds < 180) {
                  sTestResult =  this.getString(R.string.BATTERY_CHARGERING_STATUS_FAST) ;
              }else if (diffSeconds >= 180 && diffSeconds < 240) {
                sTestResult =  this.getString(R.string.BATTERY_CHARGERING_STATUS_FAIR);
            }else if (diffSeconds >= 240 && diffSeconds < 300) {
                sTestResult =  this.getString(R.string.BATTERY_CHARGERING_STATUS_SLOW);
            }else if (diffSeconds >= 300) {
                sTestResult =  this.getString(R.string.BATTERY_CHARGERING_STATUS_NOT_CHARGING);
            }
              // Wraps the verdict into the final text: an estimate line, a newline, then the
              // current speed line ending in a period.
              sTestResult = this.getString(R.string.ESTIMMATED_TIME) + " "  + convert(nEstimatedTime)+ "\n" +  this.getString(R.string.CURRENT_CHARGING_SPEED) + " " + sTestResult  +".";
              notifyOnMeasureEnded(sTestResult);

              OurNotificationManager.createNotification(
                      Diagnostics.get().ctx,
                      this.getString(R.string.TEST_BATTERY_BATTERY_CHARGER_NOTIFICATION_TITLE),
                      sTestResult,
                      createNotificationPendingIntent(),
                      OurNotificationManager.Type.OK,
                      R.drawable.ic_launcher);
              startTimeStamp = 0;

            }else {
              OurNotificationManager.createNotification(
                      Diagnostics.get().ctx,
                      this.getString(R.string.TEST_BATTERY_BATTERY_CHARGER_NOTIFICATION_TITLE),
                      this.getString(R.string.BATTERY_CHARGER_PROBLEM_MESSAGE),
                      createNotificationPendingIntent(),
                      OurNotificationManager.Type.PROBLEM,
                      R.drawable.ic_launcher);
          }
    }

    /**
     * Create notification Pending intent
     *
     * @return PendingIntent instance
     */
    protected PendingIntent createNotificationPendingIntent() {
        // The activity class name comes from a string resource; if OSUtils cannot build an intent
        // from it, null is returned.
        String actClassName = getApplicationContext().getString(R.string.silentTaskActivityClass);
        Intent myIntent = OSUtils.getIntentFromStringName(getApplicationContext(), actClassName);

        if (myIntent == null)
            return null;

        // NEW_TASK lets an activity start from a service context; the extras are fixed values
        // passed to that activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        myIntent.putExtra("testID", 999);
        myIntent.putExtra("payload", "1|159");
        myIntent.putExtra("runTests", true);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh one
        // PendingIntent.
        return PendingIntent.getActivity(getApplicationContext(), 0, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


    }

    /**
     * Method to Calculate Estimated Time
     * @param ms
     * @return
     */
    public String convert(long ms) {

        // Each unit is taken modulo its range, so hours wrap at 24: 3000000 ms gives 00:50:00, and
        // 90000000 ms (25 h) gives 01:00:00.
        int hours = (int) TimeUnit.MILLISECONDS.toHours(ms) % 24;
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(ms) %60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void registerBatteryReceiver() {
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * BroadcastReceiver to update & handle  Battery status details
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // EXTRA_PLUGGED is 0 on battery; the default -1 matches none of the power-source
            // branches but still counts as plugged in for the start check at the end.
            int nPowerSource =  intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int nTmpBatteryLevel =  intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Saved before the branches, because cleanUp and notifyOnNoChargingSource clear the
            // mode flag.
            boolean bWasCalculateMode = bIsCalculateMode;
            Logger.dbg("nPowerSource", "nTmpBatteryLevel - " + nTmpBatteryLevel + " " + isBoundToService + " " + nCurrentBatteryLevel);
            if(!bIsCalculateMode) {
                //If the charger was removed, stop the measurement
                if(nPowerSource == 0 ) {
                   notifyOnNoChargingSource();
                }
            }else {
                // The first level above the start level ends the run with a result; the result is
                // cleared straight after, and return skips the source updates and the restart.
                if (nTmpBatteryLevel > nCurrentBatteryLevel) {
                    calculateBatteryChargerSpeed(nTmpBatteryLevel);
                    cleanUp();
                    sTestResult = null;
                    return;
                }
            }
            // Each plug type sends listeners its own resource ids for text, button, image and
            // message.
            if (nPowerSource == BatteryManager.BATTERY_PLUGGED_USB) {
                  notifyChargingStateChanged(nTmpBatteryLevel, R.string.BATTERY_CHARGER_USB_CHARGING, R.string.BATTERY_CHARGER_BUTTON_SPEED_CHECK, R.drawable.battey_status_usb, R.string.BATTERY_CHARGER_AC_CHARGER_MESSAGE);

            }else if (nPowerSource == BatteryManager.BATTERY_PLUGGED_AC) {
                  notifyChargingStateChanged(nTmpBatteryLevel, R.string.BATTERY_CHARGER_AC_CHARGING, R.string.BATTERY_CHARGER_BUTTON_SPEED_CHECK, R.drawable.battey_status_ok, R.string.BATTERY_CHARGER_USB_CHARGER_MESSAGE);
            } else if (nPowerSource == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                  notifyChargingStateChanged(nTmpBatteryLevel, R.string.BATTERY_CHARGER_WIRELESS_CHARGING,R.string.BATTERY_CHARGER_BUTTON_SPEED_CHECK,R.drawable.battey_status_ok,R.string.BATTERY_CHARGER_AC_CHARGER_MESSAGE);
            } else if (nPowerSource ==0) {
                // Unplugged: stop any countdown, show the connect-charger state, and also report
                // the lost source if a measurement was armed.
                cleanUp();
                notifyChargingStateChanged(nTmpBatteryLevel, R.string.BATTERY_CHARGER_UNPLUGGED, R.string.BATTERY_CHARGER_BUTTON_CONNECT_TO_CHARGER,R.drawable.battey_status_unplugged,R.string.BATTERY_CHARGER_AC_CHARGER_MESSAGE);
                if (bWasCalculateMode) {
                    notifyOnNoChargingSource();
                }
            }
            //Plugged in and no measurement running: start one
            if (nPowerSource !=0 && nProgressBarCurrentStatus == 0) {
                // Arms a fresh run from the current level; checkChargerSpeed still needs a set
                // nTimeOut and a null sTestResult before it starts a countdown.
                bIsCalculateMode = true;
                nCurrentBatteryLevel = nTmpBatteryLevel;
                startTimeStamp = System.currentTimeMillis();
                checkChargerSpeed();
            }

        }
    };
    /**
     * Can be called repeatedly; it leaves sTestResult and isBoundToService untouched, so a stored
     * result survives it.
     */
    public void cleanUp(){
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        bIsCalculateMode = false;
        nProgressBarCurrentStatus = 0;
    }

    @Override
    public void onDestroy() {
        Logger.dbg(TAG, "onDestroy");
        // Clearing this lets a later startCheckWithTimeout run a new check; the static sTestResult
        // is kept.
        isBoundToService = false;
        cleanUp();
        bIsCalculateMode = false;
        unregisterBatteryReceiver();
        super.onDestroy();
    }
    private void unregisterBatteryReceiver() {
        // Exceptions from unregistering a receiver that is not registered are swallowed, which
        // lets onBind call this first.
        if (mBatInfoReceiver != null) {
            try {
                unregisterReceiver(mBatInfoReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Callbacks arrive through mHandler: progress in ms, final text, charger state as resource
     * ids, and charger removal.
     */
    public interface BatteryChargerListener {
        void measureProgress(int  progress);
        void onMeasureEnded(String  sResult);
        void onChargingStateChanged(int nTmpBatteryLevel ,int nTextId,int nButtonId,int nImageId,int nMessageId);
        void onNoChargingSource();
    }
}
