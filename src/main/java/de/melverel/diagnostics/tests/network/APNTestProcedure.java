/*
 * Runs a mobile-data APN check as a configurable test procedure. initialize,
 * onNestedXMLElementStarted and verify build and check the settings from XML. run() then looks at
 * the mobile-data and Wi-Fi state and picks one of three paths: report success at once, read the
 * telephony carriers provider for a configured APN, or start an HTTP probe that a java.util.Timer
 * polls. If the APN looks wrong, the user is asked through the Diagnostics listener, and agreeing
 * sends an SMS asking for settings. Broadcast receivers and a timeout on the shared static handler
 * then watch for the outcome. Every dialog carries a message ID that onAnswerFromListener routes
 * to the next step, and reportResult, abort and the skip paths end in cleanUp.
 */
package de.melverel.diagnostics.tests.network;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.network.SMSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.Attributes;

/**
 * Transient members such as the handler, receivers, timers and probe task are not serialised.
 * initializeTransientFields recreates only the handler.
 */
public class APNTestProcedure extends TestProcedure {

  private static final long serialVersionUID = 7041576332323501737L;
  /**
   * Created on the handler's thread in checkAPNWithHttpRequest and polled from the Timer thread.
   * Its isCheckingHttpResponse and httpResponseResult flags decide whether the probe counts as
   * success, timeout or failure.
   */
  transient CheckHttpRequestForAPNAsyncTask checkTask;
  /**
   * Identity token for the current permission-wait loop in sendSMSWithPermCheck. The loop sends
   * only while this field still points to it, so setting it to null or replacing it stops a
   * pending send.
   */
  transient Runnable SMSPermissionRunnable;
  /**
   * True while the waitForChange countdown is running. Clearing it makes onTick stop calling
   * onMobileDataConnected and makes onFinish skip the no-internet alert.
   */
  private boolean bIsWaitingForMobileData;
  private transient CountDownTimer waitTimer;
  /**
   * Each dialog is sent with one of these IDs so onAnswerFromListener can tell which question an
   * answer belongs to. The IDs must stay distinct.
   */
  private static final long MSG_ID_WAIT_FOR_CHANGE = 13560L;
  private static final long MSG_ID_NO_INTERNET = 13561L;
  private static final long MSG_ID_WAIT_FOR_APN_TEST = 13562L;
  private static final long MSG_ID_INFO_SUCCESS_AFTER_SMS = 13596L;
  private static final long MSG_ID_ERROR_SMS = 13597L;
  private static final long MSG_ID_DEVICE_NOT_SUPPORTED = 13598L;
  private static final long MSG_ID_APN_TIMEOUT = 13475L;
  private static final long MSG_ID_FIX_APN = 13445L;
  private static final long MSG_ID_APN_FIX_Q = 13453L;
  private static final long MSG_ID_APN_SMS_NOT_SENT_NOT_FOUND = 13567L;
  private static final long MSG_ID_ASK_TO_RESET_APN = 13599L;
  /**
   * Overwritten from XML in initialize and used as the total length of the CountDownTimer in
   * waitForChange. verify rejects values below 1000 ms.
   */
  private long nManuallyFixApnTimeoutMsec = 30000L;
  final boolean httpResponseResult = false;
  /**
   * Compared with a counter that grows by 500 on each Timer tick. With 5000, the probe is given up
   * on the tenth tick (10 × 500 = 5000).
   */
  private long apnWaitForHttpSuccessResponse = 5000L;
  /**
   * Static, so every instance shares it. Filled from NetworkUtils in initialize, compared with
   * configured APN entries in isAPNCorrect, and joined with mnc in attemptToGetAPNImmediately.
   */
  public static String mnc;
  public static String mcc;
  /**
   * One entry per correct_apn element, in document order. verify requires at least one.
   */
  public final List<TestedAPNData> correctAPNs = new ArrayList();
  /**
   * One flag per field index below Field.NUM_OF, read in initialize from the check_<column>
   * attributes.
   */
  private final boolean[] mustCheckField = new boolean[TestedAPNData.Field.NUM_OF];
  private static final String TAG = "APNTest";
  /**
   * Destination of every SMS sent here. It is replaced from XML in initialize, and
   * triggerOTAAPNSettings may replace it again with a number matched by IMSI.
   */
  private String telekomAPNQueryPhoneNumber = "2330";
  /**
   * Delay before scheduleToFailTestIfNoSMSReceivedAfterDelay shows the timeout popup. verify
   * requires at least 1000 ms.
   */
  private long apnSMSReceiveTimeoutMsec = 20000L;
  /**
   * Key phrases that listenToErrorSMS looks for in incoming SMS bodies. verify requires at least
   * one.
   */
  private final List<SMSErrorMsgData> smsErrorMsgDatabase = new ArrayList();
  /**
   * When true, run and processForAPN complete with a true result without checking anything.
   */
  boolean bApnCheckAlwaysCorrect;
  /**
   * Static and shared by every instance. isAPNCorrect sets it when the matched row is also the
   * preferred APN, and reportResult then turns any result into success. run resets it at the start
   * of each run.
   */
  public static boolean wasFixSuccessfull;
  /**
   * Created in initialize, so config_sms_number_for_imsi_pair elements can only be added after
   * initialize has run.
   */
  transient ArrayList<SMSNumForIMSI> smsNumbersForIMSI;
  /**
   * Set only after sendTextMessage returns. The 5 s check in triggerOTAAPNSettings and
   * showPopupOnAPNTimeout read it to tell whether anything was sent.
   */
  private boolean SMSSent = false;
  /**
   * The four receivers are registered in the listenTo methods and released by
   * unregisterBroadcastReceivers. A null field means that receiver is not registered.
   */
  private transient BroadcastReceiver sendSMSBroadcastReceiver;
  private transient BroadcastReceiver deliverySMSBroadcastReceiver;
  private transient BroadcastReceiver receiveErrorSMSBroadcastReceiver;
  private transient BroadcastReceiver receiveConfigSMSBroadcastReceier;

  public APNTestProcedure() {

  }

  /**
   * Static, so every instance shares it. It may be bound to the calling looper in
   * checkAPNWithHttpRequest or to the main looper elsewhere. removeCallbacksAndMessages(null) on
   * it drops every pending step posted here, including the SMS timeouts.
   */
  protected static transient Handler handler;

  @Override
  public void initialize(Attributes attributes) {
    telekomAPNQueryPhoneNumber = XMLUtils.getAttribute(attributes, "apn_query_phone_number", "TestAPNCheck");

    apnSMSReceiveTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attributes, "apn_sms_receive_timeout_msec", "TestAPNCheck"));
    smsNumbersForIMSI = new ArrayList();
    // The attribute name is "check_" plus the column name; index 1, for example, reads
    // "check_apn".
    for (int field = 0; field < TestedAPNData.Field.NUM_OF; field++) {
      mustCheckField[field] = Boolean.valueOf(XMLUtils.getAttribute(attributes, "check_" + TestedAPNData.Field.DB_COLUMNS[field], "TestAPNCheck"));
    }
    apnWaitForHttpSuccessResponse = Long.valueOf(XMLUtils.getAttribute(attributes, "apn_wait_for_http_success_response", "TestAPNCheck"));
    nManuallyFixApnTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attributes, "manually_fix_apn_timeout_msec", "TestAPNCheck"));
    bApnCheckAlwaysCorrect = Boolean.valueOf(XMLUtils.getAttribute(attributes, "test_always_successful", "TestAPNCheck")).booleanValue();
    mcc = NetworkUtils.getMCC();
    mnc = NetworkUtils.getMNC();
  }

  /**
   * Only three tag names are accepted, and any other aborts configuration with a
   * ConfigurationException. Entries are appended, so duplicate elements are kept as separate
   * entries.
   */
  public void onNestedXMLElementStarted(String qName, Attributes attributes) {
    if (qName.equals("correct_apn")) {
      correctAPNs.add(new TestedAPNData(attributes));
    } else if (qName.equals("config_sms_number_for_imsi_pair")) {
      smsNumbersForIMSI.add(new SMSNumForIMSI(attributes));
    } else if (qName.equals("apn_sms_error_key_phrase")) {
      smsErrorMsgDatabase.add(new SMSErrorMsgData(attributes));
    } else {
      throw new ConfigurationException("invalid nested tag '" + qName + "' in APN test configuration!");
    }
  }

  public void onNestedXMLElementEnded(String qName) {

  }

  /**
   * Fails fast on an incomplete setup. For example, apn_sms_receive_timeout_msec="500" is rejected
   * by the 1000 ms check. apnWaitForHttpSuccessResponse is not checked here.
   */
  public void verify()
    throws ConfigurationException {
    if (correctAPNs.isEmpty()) {
      throw new ConfigurationException("No correct APNs specified for APN test!");
    }

    if (smsErrorMsgDatabase.isEmpty()) {
      throw new ConfigurationException("No SMS errorKeyPhrases specified for APN test!");
    }

    if (telekomAPNQueryPhoneNumber.length() == 0) {
      throw new ConfigurationException("'apn_query_phone_number' must not be empty!");
    }

    if ((nManuallyFixApnTimeoutMsec < 1000L) || (apnSMSReceiveTimeoutMsec < 1000L)) {
      throw new ConfigurationException("Timeouts should be set to at least 1000 ms");
    }
  }

  void processForAPN() {
    // First case: data enabled and connected with Wi-Fi off counts as success without looking at
    // the APN at all.
    if ((NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx)) && (NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) && (!NetworkUtils.isWifiEnabled(Diagnostics.get().ctx))) {
      reportSuccess();
    } else if ((NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx)) && (!NetworkUtils.isWifiEnabled(Diagnostics.get().ctx))) {
      if (bApnCheckAlwaysCorrect) {
        TestResult TR = new TestResult();
        TR.data = Boolean.valueOf(true);
        test.onCompleted(TR);
        test.onCompleted(TR);
      } else if (!SIMUtils.isSimDetected(Diagnostics.get().ctx)) {
        test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.APN_IMPOSSILBE_NO_SIM));
      } else if (hasReadWriteAPNPermission()) {
        Logger.dbg("######## HAS PERM");
        TestedAPNData currentApn = isAPNCorrect();
        // Success needs both a matching APN row and a live mobile-data connection.
        boolean bApnSuccess = (currentApn != null) && (NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx));
        // The non-short-circuit | evaluates both operands. wasFixSuccessfull may have been set by
        // the isAPNCorrect call just above.
        if (wasFixSuccessfull | bApnSuccess) {
          reportSuccess();
        } else if (!NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) {
          Logger.dbg("############## no mobile data connected");
          if (wasFixSuccessfull) {
            reportSuccess();
          } else if (Diagnostics.get().listener != null) {
            // The answer is handled in onAnswerFromListener by the skip-or-success branch.
            Diagnostics.get().listener.onMessageToListener(test, MSG_ID_APN_FIX_Q, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.APN_BAD_INSTRUCTIONS_HEADER), Diagnostics.get().ctx.getString(R.string.APN_FIX_CHOICE_RESET_HEADER_Q), Diagnostics.get().ctx.getString(R.string.OK), Diagnostics.get().ctx.getString(R.string.CANCEL), 0);
          } else if (wasFixSuccessfull) {
            reportSuccess();
          } else {
            Logger.dbg("############## failure 1");
            // 6 is not above 10, so reportResult shows the generic bad-APN header rather than
            // treating 6 as a string resource.
            reportFailure(6);
          }
        } else if (wasFixSuccessfull) {
          reportSuccess();
        } else {
          Logger.dbg("############## failure 2");
          reportFailure(6);
        }
      } else {
        checkAPNWithHttpRequest();
      }
    } else {
      // Wi-Fi on or mobile data disabled makes the check impossible, reported with the Wi-Fi title
      // text.
      test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.TEST_WIFI_ENABLED_TITLE));
    }
  }

  /**
   * The probe task is started by a post to handler, and a Timer thread checks it every 500 ms.
   * Each decision is posted back to handler with a 200 ms delay so that reportSuccess or
   * guessAndCorrectWrongApn runs on the handler's thread. Any exception during setup is reported
   * as failure 6.
   */
  private void checkAPNWithHttpRequest() {
    try {
      if (handler == null) {
        handler = new Handler(Looper.myLooper());
      }
      handler.post(new Runnable() {
        public void run() {
          checkTask = new CheckHttpRequestForAPNAsyncTask(5000L);
          checkTask.execute(new String[0]);
        }
      });
      // A new Timer is created per call and cancelled once a decision is posted, which stops
      // further ticks.
      final Timer waitingTimer = new Timer();
      waitingTimer.schedule(new TimerTask() {
        int waitedTime = 0;

        public void run() {
          // If the task has not been created yet or has already finished, the else branch runs.
          // That branch reports success if the request worked, else goes to guessAndCorrectWrongApn.
          if ((checkTask != null) && (checkTask.isCheckingHttpResponse)) {
            // Each tick adds 500 ms. With apnWaitForHttpSuccessResponse at 5000, this branch hands
            // over on the tenth tick.
            waitedTime += 500;
            Log.d("apn", "waiting on http response result");
            if (waitedTime >= apnWaitForHttpSuccessResponse) {
              // On timeout, the task is stopped and its result forced to false before the APN is
              // treated as wrong. The Timer is cancelled inside this posted runnable.
              handler.postDelayed(new Runnable() {
                public void run() {
                  checkTask.isCheckingHttpResponse = false;
                  checkTask.cancel(true);
                  Log.d("apn", "Waited too long, result of http response: " + checkTask.httpResponseResult);
                  checkTask.httpResponseResult = false;
                  guessAndCorrectWrongApn();
                  waitingTimer.cancel();
                }
              }, 200L);
            }
          } else {
            handler.postDelayed(new Runnable() {
              public void run() {
                boolean bHttpSuccess = (checkTask != null) && (checkTask.httpResponseResult);
                Log.d("apn", "result of http response: " + bHttpSuccess);
                if (bHttpSuccess) {
                  reportSuccess();
                } else {
                  Log.d("apn", "check APN now");
                  guessAndCorrectWrongApn();
                }
              }
            }, 200L);
            // Cancelled right away on the Timer thread so no later tick can post a second
            // decision.
            waitingTimer.cancel();
          }
        }
      }, 500L, 500L);
    } catch (Exception ex) {
      reportFailure(6);
      ex.printStackTrace();
    }
  }

  /**
   * Reads the "apn" column, not "_id", of the first row of the preferred-APN URI. It returns ""
   * when the cursor is null, empty or unreadable. An exception from query itself is not caught
   * here; isAPNCorrect's catch handles it.
   */
  private static String getDefaultAPNID() {
    String apnID = "";
    Cursor c = Diagnostics.get().ctx.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), new String[]{"_id", "apn"}, null, null, null);
    if (c != null) {
      try {
        if (c.moveToFirst()) {
          int apnIDIndex = c.getColumnIndex("apn");
          apnID = c.getString(apnIDIndex);
        }
      } catch (Exception e) {
        Log.d("APNTest", e.getMessage());
      }
      c.close();
    }
    return apnID;
  }

  /**
   * For each configured APN, it queries carrier rows whose apn column equals that APN's value. The
   * break ends only the row loop, so if several entries match, the last one is returned. It
   * returns null without the permission or when nothing matches. On an exception, it returns
   * whatever match was recorded before it.
   */
  public TestedAPNData isAPNCorrect() {
    if (!hasReadWriteAPNPermission()) {
      return null;
    }
    TestedAPNData correctedTestedAPNData = null;
    try {
      ContentResolver ctRes = Diagnostics.get().ctx.getContentResolver();
      int apnProfilesToCheck = this.correctAPNs.size();
      Logger.dbg("APNFixProcedure", "###### Correct apn config size" + apnProfilesToCheck);
      boolean[] isCorrectAPNfound = new boolean[apnProfilesToCheck];
      int[] id_values = new int[apnProfilesToCheck];
      // DB_COLUMNS already ends with "_id", so the array has 18 entries: 17 columns plus a second
      // "_id" at index 17.
      String[] apnColumns = new String[TestedAPNData.Field.DB_COLUMNS.length + 1];
      for (int i = 0; i < TestedAPNData.Field.DB_COLUMNS.length; i++) {
        apnColumns[i] = TestedAPNData.Field.DB_COLUMNS[i];
      }
      // "_id" is queried once more as an extra last column
      int correctedIndex = apnColumns.length - 1;
      apnColumns[correctedIndex] = "_id";
      for (int i = 0; i < apnProfilesToCheck; i++) {
        TestedAPNData correctAPNToCheck = this.correctAPNs.get(i);
        String correctAPNName = correctAPNToCheck.values[1];
        // Index 1 is the apn column, so the selection reads "apn=?" with the configured name bound
        // as its argument.
        String selection = TestedAPNData.Field.DB_COLUMNS[1] + "=?";
        Logger.dbg("APNFixProcedure", "##### current APN to check: " + TestedAPNData.Field.DB_COLUMNS[1] + "='" + correctAPNName + "'");
        Cursor carriersQueryResponse = ctRes.query(Uri.parse("content://telephony/carriers"), apnColumns, selection, new String[]{correctAPNName}, null);
        if ((carriersQueryResponse.getCount() > 0) && (carriersQueryResponse.moveToFirst())) {
          Logger.dbg("APNFixProcedure", "##### APN found in " + correctAPNName);
          isCorrectAPNfound[i] = true;
        }
        // The loop runs only when rows exist. moveToFirst above has already put the cursor on the
        // first row.
        if (carriersQueryResponse.getCount() > 0) {
        do {
          // Column 1 is "apn" because apnColumns keeps the DB_COLUMNS order.
          String valueFromDb = carriersQueryResponse.getString(1);
          String correctAPNtoCompare = correctAPNToCheck.values[1];
          if ((null == valueFromDb) || (!valueFromDb.equals(correctAPNtoCompare))) {
            // A row whose apn is null or differs stores its extra "_id" column, parsed as an int,
            // for this entry's index.
            id_values[i] = Integer.valueOf(carriersQueryResponse.getString(correctedIndex)).intValue();
          } else if ((correctAPNToCheck.values[TestedAPNData.Field.MCC].equals(mcc)) && (correctAPNToCheck.values[TestedAPNData.Field.MNC].equals(mnc))) {
            int nIdInDb = carriersQueryResponse.getColumnIndex("_id");
            int nApnColumnInDB = carriersQueryResponse.getColumnIndex("apn");
            // If the preferred APN's apn value equals this row's apn, the static flag is set,
            // which later forces success.
            String sDefaultID = getDefaultAPNID();
            if (sDefaultID.equals(carriersQueryResponse.getString(nApnColumnInDB))) {
              wasFixSuccessfull = true;
            }
            // Writes the row's _id into slot 16, the "_id" position in DB_COLUMNS. This changes
            // the shared configured entry, so the value stays for later runs.
            correctAPNToCheck.values[16] = String.valueOf(carriersQueryResponse.getShort(nIdInDb));

            Logger.dbg("APNFixProcedure", "#### Value check success for (value in db/correct): " + valueFromDb + " / " + correctAPNtoCompare);

            correctedTestedAPNData = correctAPNToCheck;

            break;
          }
        }
        while (carriersQueryResponse.moveToNext());
        }
        // Each configured APN gets its own cursor, closed before the next query.
        carriersQueryResponse.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return correctedTestedAPNData;
  }

  public void run() {
    // In airplane mode the test is skipped without touching the static flag.
    if (NetworkUtils.isAirplaneModeOn()) {
      test.onSkipped();
    } else {
      // Reset first so a fix found in an earlier run cannot force success in this one.
      wasFixSuccessfull = false;
      if (bApnCheckAlwaysCorrect) {
        TestResult TR = new TestResult();
        TR.data = Boolean.valueOf(true);
        test.onCompleted(TR);
      } else {
        processForAPN();
      }
    }
  }

  protected void guessAndCorrectWrongApn() {
    // Only isMobileDataEnabled decides the branch below. If data is enabled, pending handler posts
    // are dropped before the user is asked. Otherwise code 1 is reported, which shows the generic
    // header.
    NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx);
    if (NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx)) {
      Log.d("apn", "invalid APN");
      handler.removeCallbacksAndMessages(null);
      correctApn();
    } else {
      Log.d("apn", "reportFailure");
      reportFailure(1);
    }
  }

  protected void correctApn() {
    askIfWantsToFixApn();
  }

  /**
   * Both helpers go through reportResult. Arguments above 10 are string resource IDs, and smaller
   * ones map to the generic header text.
   */
  public void reportSuccess() {
    reportResult(true, 0);
  }

  public void reportFailure(int errorMsg) {
    reportResult(false, errorMsg);
  }

  private void reportResult(boolean success, int errorMsg) {
    // Logs the requested outcome, the static fix flag and the error code before the flag can
    // override the outcome.
    Logger.dbg(TAG, "Reporting result " + success + " " + wasFixSuccessfull + " " + errorMsg);
    if (wasFixSuccessfull) {
      success = true;
    }
    // Clearing the token stops any permission-wait loop that is still pending from sending after
    // the result.
    SMSPermissionRunnable = null;
    TestResult TR = new TestResult();
    TR.data = success;
    // For example, 6 with failure gives APN_BAD_INSTRUCTIONS_HEADER, and 0 with success gives
    // SUCCESS. Resource IDs are large ints, so completeTest(true) shows RESULT_APN_FIX_SUCCESS
    // instead of SUCCESS.
    int commentId = errorMsg > 10 ? errorMsg : success ? R.string.SUCCESS : R.string.APN_BAD_INSTRUCTIONS_HEADER;
    TR.comment = Diagnostics.get().ctx.getString(commentId);
    TR.readableResult = TR.comment;
    // With GUI mode on, the result goes to processTestGUI instead of straight to onCompleted.
    if (Diagnostics.bShowGUIInTests) {
      processTestGUI(TR);
    } else {
      test.onCompleted(TR);
    }
    // Done after reporting, so receivers and posted callbacks cannot act on a finished test.
    cleanUp();
  }


  public void abort() {
    cleanUp();
  }

  private void skip() {
    cleanUp();
    test.onSkipped();
  }

  /**
   * Order: stop the permission loop, drop the receivers, then clear the handler. The
   * CountDownTimer from waitForChange is stopped only by cancelTimer.
   */
  private void cleanUp() {
    SMSPermissionRunnable = null;
    unregisterBroadcastReceivers();

    cancelAllScheduledEvents();
  }

  @Override
  protected void initializeTransientFields() {
    handler = new Handler(Looper.getMainLooper());
  }

  protected void triggerOTAAPNSettings() {
    // Picks the number from the first smsNumbersForIMSI entry whose MCC equals the IMSI's first
    // three digits as an int. For example, IMSI "00101…" gives "001", which parses to 1. MNC is
    // not compared.
    String imsi = SIMUtils.getIMSIWithContext(Diagnostics.get().ctx).trim();
    String smsBody = Diagnostics.get().ctx.getString(R.string.APN_SMS_MESSAGE_BODY);

    for (SMSNumForIMSI entryForIMSI : smsNumbersForIMSI) {
      boolean mccIsOK = entryForIMSI.MCC == Integer.parseInt(imsi.substring(0, 3));
      if (mccIsOK) {
        telekomAPNQueryPhoneNumber = entryForIMSI.number;
        break;
      }
    }
    // The body is the resource text, then " ," and the IMSI, then ",,,".
    String sMessage = smsBody + " ," + imsi;
    sMessage = sMessage + ",,,";
    Logger.dbg(TAG, "sMessage" + sMessage + " Number: " + telekomAPNQueryPhoneNumber);
    try {
      // No PendingIntents are passed, so this send produces no sent or delivered broadcasts.
      // Exceptions are only printed.
      sendSMSWithPermCheck(sMessage, null, null);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    // This uses the shared handler, so cancelAllScheduledEvents also clears this 5 s check.
    if (handler == null) {
      handler = new Handler(Diagnostics.get().ctx.getMainLooper());
    }
    // After 5 s, if nothing was sent (permission still missing, or the send threw), an error
    // dialog is shown. Its answer is handled under MSG_ID_APN_SMS_NOT_SENT_NOT_FOUND.
    handler.postDelayed(new Runnable() {
      public void run() {
        if (!SMSSent) {
          Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_APN_SMS_NOT_SENT_NOT_FOUND, DiagMessageType.ERROR, Diagnostics.get().ctx.getString(R.string.APN_BAD_INSTRUCTIONS_HEADER), Diagnostics.get().ctx.getString(R.string.APN_SMS_CANNOT_BE_SENT_NOT_FOUND), Diagnostics.get().ctx.getString(R.string.OK), Diagnostics.get().ctx.getString(R.string.OK), 0);
        }
      }
    }, 5000L);
  }

  protected void askIfWantsToFixApn() {
    // onAnswerFromListener treats false as going ahead with the SMS request and true as failure 6.
    Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_FIX_APN, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.APN_BAD_INSTRUCTIONS_HEADER), Diagnostics.get().ctx.getString(R.string.APN_BAD_INSTRUCTIONS_MESSAGE), Diagnostics.get().ctx.getString(R.string.NO), Diagnostics.get().ctx.getString(R.string.YES), 0);
  }

  private void attemptToGetAPNImmediately() {
    // Without a SIM, the test ends through onException instead of a result.
    if (!SIMUtils.isSimDetected(Diagnostics.get().ctx)) {
      test.onException(new RuntimeException("Cannot send SMS to Telekom to get proper APN configuration because SIM is not detected. Make sure that APN test has SIM functional and IMSI tests as prereqs!"));
    } else {
      String currentMCCMNC = mcc + mnc;

      // The joined mcc+mnc string decides the path. An equal value sends an SMS query with send
      // and delivery tracking; anything else sends the IMSI-based request.
      if (currentMCCMNC.equals("26201")) {
        sendSMSQuery();
      } else {
        // Only the incoming SMS are awaited; the OTA request sends nothing that reports back.
        listenToErrorSMS();
        listenToConfigSMS();
        triggerOTAAPNSettings();
      }

      // Both paths post the timeout on the shared handler, so cancelAllScheduledEvents removes it
      // once a reply or error arrives.
      scheduleToFailTestIfNoSMSReceivedAfterDelay();
      showProgressBar();
    }
  }

  private void sendSMSQuery() {
    String deviceID = null;
    try {
      // getDeviceId may throw, for example without phone-state permission. That is only logged,
      // and the fallback below is used.
      deviceID = ((TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    } catch (Exception e) {
      Logger.error(TAG, "can't get imei ", e);
    }

    if (deviceID == null) {
      deviceID = "000000000";
    }

    // The first eight characters of the device ID plus "#internet"; for example "123456789012345"
    // becomes "12345678#internet".
    String smsText = deviceID.substring(0, 8) + "#internet";
    Logger.dbg(TAG, "sms text: " + smsText);

    // Receivers are registered before sending so the sent and delivered results can be caught.
    registerBroadcastReceivers();

    // Both use request code 0 but different actions, so they are separate PendingIntents. The
    // actions match the IntentFilters in listenToSMSSent and listenToSMSDelivery.
    PendingIntent sentPI = PendingIntent.getBroadcast(Diagnostics.get().ctx, 0, new Intent("SMS_SENT"), 0);
    PendingIntent deliveredPI = PendingIntent.getBroadcast(Diagnostics.get().ctx, 0, new Intent("SMS_DELIVERED"), 0);

    sendSMSWithPermCheck(smsText, sentPI, deliveredPI);
  }

  /**
   * The send runnable is posted to the main looper first, and the permission is requested
   * afterwards. On API 23 and above, the runnable re-posts itself every 500 ms until SEND_SMS
   * returns 0 (PERMISSION_GRANTED). Below 23 it sends at once.
   */
  private void sendSMSWithPermCheck(final String msg, final PendingIntent sentPI, final PendingIntent deliveredPI) {
    final Handler handlerPerm = new Handler(Diagnostics.get().ctx.getMainLooper());
    SMSPermissionRunnable = new Runnable() {
      public void run() {
        // A runnable that is no longer the current token stops here. reportResult, cleanUp and
        // skipTest null the token, and a new call replaces it.
        if (SMSPermissionRunnable != this) {
          return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
          if (Diagnostics.get().getCurrentActivity().checkSelfPermission("android.permission.SEND_SMS") != 0) {
            handlerPerm.postDelayed(this, 500L);
            return;
          }
        }
        // Removes any duplicate post of this runnable so only one send happens.
        handlerPerm.removeCallbacks(SMSPermissionRunnable);
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(telekomAPNQueryPhoneNumber, null, msg, sentPI, deliveredPI);

        // Stays false if sendTextMessage throws, which the 5 s check and the timeout popup rely
        // on.
        SMSSent = true;
      }
    };
    handlerPerm.postDelayed(SMSPermissionRunnable, 0L);
    Diagnostics.get().checkAndRequestPermission(Diagnostics.get().getCurrentActivity(), "android.permission.SEND_SMS");
  }

  private void showProgressBar() {
    // The SKIP answer calls skip() and cleans up.
    Diagnostics.get().listener.onMessageToListener(test, MSG_ID_WAIT_FOR_APN_TEST, DiagMessageType.PROGRESS, Diagnostics.get().ctx.getString(R.string.APN_WAITING_DESC), Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT), Diagnostics.get().ctx.getString(R.string.SKIP), "", 0);
  }

  /**
   * Registers all four receivers, used only by the SMS-query path. The other path registers just
   * the error and config receivers.
   */
  private void registerBroadcastReceivers() {
    listenToSMSSent();
    listenToSMSDelivery();
    listenToErrorSMS();
    listenToConfigSMS();
  }

  private void listenToSMSSent() {
    sendSMSBroadcastReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        int resultStringId;
        // Activity.RESULT_OK means the radio accepted the SMS, which only shows a toast. Any other
        // code is mapped to a message, with unknown codes falling back to the generic failure
        // text.
        if (getResultCode() == Activity.RESULT_OK) {
          resultStringId = R.string.APN_SMS_SENT;
          Toast.makeText(Diagnostics.get().ctx, Diagnostics.get().ctx.getString(resultStringId), Toast.LENGTH_SHORT).show();
        } else {
          switch (getResultCode()) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
              resultStringId = R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE;
              break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
              resultStringId = R.string.APN_SMS_NOT_SENT_RADIO_OFF;
              break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
              resultStringId = R.string.APN_SMS_NOT_SENT_NULL_PDU;
              break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
              resultStringId = R.string.APN_SMS_NOT_SENT_NO_SERVICE;
              break;
            default:
              resultStringId = R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE;
          }
          Toast.makeText(Diagnostics.get().ctx, Diagnostics.get().ctx.getString(resultStringId), Toast.LENGTH_SHORT).show();

          // Every receiver is dropped, including the incoming-SMS ones, before the error dialog,
          // so a later SMS cannot also report a result.
          unregisterBroadcastReceivers();

          showErrorSmsNotSentOrNotDelivered(resultStringId);
        }
      }
    };
    Diagnostics.get().ctx.registerReceiver(sendSMSBroadcastReceiver, new IntentFilter("SMS_SENT"));
  }

  private void listenToSMSDelivery() {
    deliverySMSBroadcastReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        int resultStringId;
        // A successful delivery only shows a toast. Failures unregister every receiver and open
        // the same error dialog as a failed send.
        if (getResultCode() == Activity.RESULT_OK) {
          resultStringId = R.string.APN_SMS_DELIVERED;
          Toast.makeText(Diagnostics.get().ctx, Diagnostics.get().ctx.getString(resultStringId), Toast.LENGTH_SHORT).show();
        } else {
          switch (getResultCode()) {
            // Any other code that is not OK falls back to the generic failure text.
            case Activity.RESULT_CANCELED:
              resultStringId = R.string.APN_SMS_FROM_TELEKOM_FAILED_TO_DELIVER;
              break;
            default:
              resultStringId = R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE;
          }
          Toast.makeText(Diagnostics.get().ctx, Diagnostics.get().ctx.getString(resultStringId), Toast.LENGTH_SHORT).show();

          unregisterBroadcastReceivers();

          showErrorSmsNotSentOrNotDelivered(resultStringId);
        }
      }
    };
    Diagnostics.get().ctx.registerReceiver(deliverySMSBroadcastReceiver, new IntentFilter("SMS_DELIVERED"));
  }

  private void listenToErrorSMS() {
    this.receiveErrorSMSBroadcastReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        // Each received PDU is parsed, and its body is tested against every phrase's VALUE (index
        // 2) with case-sensitive contains. The first hit opens the device-not-supported dialog and
        // stops. For example, the phrase "not supported" matches the body "Device not supported.".
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
          int resultStringId = R.string.APN_SMS_RECEIVED;
          Toast.makeText(Diagnostics.get().ctx, Diagnostics.get().ctx.getString(resultStringId), Toast.LENGTH_SHORT).show();

          SmsMessage[] messages = SMSUtils.getSmsMessagesFromIntent(intent);
          for (SmsMessage sms : messages) {
            String messageBody = sms.getMessageBody();
            Logger.dbg(APNTestProcedure.TAG, "ErrorSMS: " + messageBody);

            for (SMSErrorMsgData errorPhrase : smsErrorMsgDatabase) {
              String valueToCheck = errorPhrase.values[2];
              Logger.dbg(APNTestProcedure.TAG, "currently checking: " + valueToCheck);

              if (messageBody.contains(valueToCheck)) {
                showErrorDeviceNotSupported();
                return;
              }
            }
          }
        }
      }
    };
    IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    // The priority affects the order among receivers of the ordered SMS broadcast.
    intentFilter.setPriority(999);
    Diagnostics.get().ctx.registerReceiver(this.receiveErrorSMSBroadcastReceiver, intentFilter);
  }

  private void listenToConfigSMS() {
    receiveConfigSMSBroadcastReceier = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        int resultStringId = R.string.APN_SMS_RECEIVED;
        // The toast appears for any broadcast that reaches this receiver, but only
        // DATA_SMS_RECEIVED leads to the success dialog.
        Toast.makeText(Diagnostics.get().ctx, Diagnostics.get().ctx.getString(resultStringId), Toast.LENGTH_LONG).show();
        if (intent.getAction().equals("android.intent.action.DATA_SMS_RECEIVED")) {
          reportSuccessAfterAPNSettingsReceived();
        }
      }
    };
    IntentFilter intentFilter = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
    // With a data scheme added, the filter matches only intents whose data URI uses the "sms"
    // scheme.
    intentFilter.addDataScheme("sms");
    intentFilter.setPriority(999);
    Diagnostics.get().ctx.registerReceiver(receiveConfigSMSBroadcastReceier, intentFilter);
  }

  private void unregisterBroadcastReceivers() {
    // Each receiver is unregistered once and then nulled, so repeated calls skip it.
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
    if (null != sendSMSBroadcastReceiver) {
      Diagnostics.get().ctx.unregisterReceiver(sendSMSBroadcastReceiver);
      sendSMSBroadcastReceiver = null;
    }
    if (null != deliverySMSBroadcastReceiver) {
      Diagnostics.get().ctx.unregisterReceiver(deliverySMSBroadcastReceiver);
      deliverySMSBroadcastReceiver = null;
    }
    if (null != receiveErrorSMSBroadcastReceiver) {
      Diagnostics.get().ctx.unregisterReceiver(receiveErrorSMSBroadcastReceiver);
      receiveErrorSMSBroadcastReceiver = null;
    }
    if (null != receiveConfigSMSBroadcastReceier) {
      Diagnostics.get().ctx.unregisterReceiver(receiveConfigSMSBroadcastReceier);
      receiveConfigSMSBroadcastReceier = null;
    }
  }

  private void scheduleToFailTestIfNoSMSReceivedAfterDelay() {
    // Posted on the shared handler, so any cancelAllScheduledEvents before the delay ends removes
    // it.
    handler.postDelayed(new Runnable() {
      public void run() {
        showPopupOnAPNTimeout();
      }
    }, apnSMSReceiveTimeoutMsec);
  }

  private void showPopupOnAPNTimeout() {
    // Nothing is shown when no SMS was sent. In the IMSI-request path, the 5 s check covers that
    // case.
    if (!SMSSent) {
      return;
    }
    // MSG_ID_APN_TIMEOUT: Continue (false) waits for a manual change and Cancel reports the
    // timeout failure.
    Diagnostics.get()
      .listener.onMessageToListener(test, MSG_ID_APN_TIMEOUT, DiagMessageType.YESORNO, Diagnostics.get().ctx
      .getString(R.string.APN_SMS_TIMEOUT_HEADER), Diagnostics.get().ctx
      .getString(R.string.APN_SMS_TIMEOUT_DESC), Diagnostics.get().ctx
      .getString(R.string.CANCEL), Diagnostics.get().ctx
      .getString(R.string.CONTINUE), 0);
  }

  private void cancelAllScheduledEvents() {
    // Removes every pending callback on the static handler, which all instances share, not only
    // those posted by this method.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  private void reportSuccessAfterAPNSettingsReceived() {
    // The SMS timeout is cleared first, so the timeout popup cannot follow this success dialog.
    cancelAllScheduledEvents();

    // The answer leads to success after a 5 s pause.
    Diagnostics.get().listener.onMessageToListener(test, MSG_ID_INFO_SUCCESS_AFTER_SMS, DiagMessageType.INFO, Diagnostics.get().ctx
      .getString(R.string.APN_SMS_NEW_APN_HEADER), Diagnostics.get().ctx
      .getString(R.string.APN_SMS_NEW_APN_MESSAGE), Diagnostics.get().ctx
      .getString(R.string.OK), "", 0);
  }

  private void showErrorSmsNotSentOrNotDelivered(int errorMsgId) {
    // Clears the pending timeout. The message is the error text, a blank line, then the reset
    // description.
    cancelAllScheduledEvents();
    String message = Diagnostics.get().ctx.getString(errorMsgId) + "\n\n" + Diagnostics.get().ctx
      .getString(R.string.APN_FIX_CHOICE_RESET_DESC);
    // False asks to reset the APN and true reports failure.
    Diagnostics.get()
      .listener.onMessageToListener(test, MSG_ID_ERROR_SMS, DiagMessageType.YESORNO, Diagnostics.get().ctx
      .getString(R.string.APN_FAIL_MESSAGE_HEADER), message, Diagnostics.get().ctx
      .getString(R.string.CLOSE), Diagnostics.get().ctx
      .getString(R.string.APN_FIX_CHOICE_BTN_RESET), 0);
  }

  private void showErrorDeviceNotSupported() {
    cancelAllScheduledEvents();

    // Here true asks to reset, and the button order is the reverse of the SMS error dialog.
    Diagnostics.get()
      .listener.onMessageToListener(test, MSG_ID_DEVICE_NOT_SUPPORTED, DiagMessageType.YESORNO, Diagnostics.get().ctx
      .getString(R.string.APN_FAIL_MESSAGE_HEADER), Diagnostics.get().ctx
      .getString(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM), Diagnostics.get().ctx
      .getString(R.string.APN_FIX_CHOICE_BTN_RESET), Diagnostics.get().ctx
      .getString(R.string.CLOSE), 0);
  }

  protected void askToResetAPN() {
    // False opens the system APN settings when the context is an Activity and then starts
    // waitForChange. True reports APN_BAD_RESET_CANCELED.
    Diagnostics.get().listener.onMessageToListener(test, MSG_ID_ASK_TO_RESET_APN, DiagMessageType.YESORNO, Diagnostics.get().ctx
      .getString(R.string.APN_FIX_CHOICE_RESET_HEADER), Diagnostics.get().ctx
      .getString(R.string.APN_FIX_CHOICE_RESET_MESSAGE), Diagnostics.get().ctx
      .getString(R.string.CANCEL), Diagnostics.get().ctx
      .getString(R.string.CONTINUE), 0);
  }

  private void waitForChange(final int descRes) {
    bIsWaitingForMobileData = true;

    // Ticks every 2 s over nManuallyFixApnTimeoutMsec; with 30000 that is about 15 ticks. The
    // first tick that finds mobile data connected ends the test with success. Reaching the end
    // still waiting shows the no-internet alert.
    waitTimer = new CountDownTimer(nManuallyFixApnTimeoutMsec, 2000L) {
      public void onTick(long millisUntilFinished) {
        if ((NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) && (bIsWaitingForMobileData)) {
          onMobileDataConnected();
          bIsWaitingForMobileData = false;
        }
      }

      public void onFinish() {
        if (bIsWaitingForMobileData) {
          showalertWhenNoInternet();
        }
      }
    };
    waitTimer.start();

    // Any answer to this progress dialog skips the test.
    Diagnostics.get().listener.onMessageToListener(test, MSG_ID_WAIT_FOR_CHANGE, DiagMessageType.PROGRESS, "", Diagnostics.get().ctx
      .getString(R.string.PLEASE_WAIT), Diagnostics.get().ctx
      .getString(R.string.SKIP), "", 0);
  }

  private void onMobileDataConnected() {
    // The timer is cancelled before completing, so onFinish cannot show the alert after a success.
    cancelTimer();
    completeTest(true);
  }

  void cancelTimer() {
    if (waitTimer != null) {
      waitTimer.cancel();
      waitTimer = null;
    }
    // Also cleared when no timer exists, so a callback that is already queued does nothing.
    bIsWaitingForMobileData = false;
  }

  void completeTest(boolean bSuccess) {
    SMSPermissionRunnable = null;
    // Both IDs are string resources above 10, so reportResult uses them as the comment text.
    reportResult(Boolean.valueOf(bSuccess), bSuccess ? R.string.RESULT_APN_FIX_SUCCESS : R.string.RESULT_APN_FIX_FAIL);
  }

  private void skipTest() {
    SMSPermissionRunnable = null;
    // cancelTimer runs here because cleanUp does not stop the CountDownTimer.
    cancelTimer();
    cleanUp();
    test.onSkipped();
  }

  void showalertWhenNoInternet() {
    // Dismissing the alert goes to the MSG_ID_NO_INTERNET branch, which rechecks mobile data.
    Diagnostics.get().listener.onMessageToListener(test, MSG_ID_NO_INTERNET, DiagMessageType.INFO, Diagnostics.get().ctx
      .getString(R.string.APN_FIX_CHOICE_RESET_HEADER), Diagnostics.get().ctx
      .getString(R.string.APN_RESET_FIX_FAILED), Diagnostics.get().ctx
      .getString(R.string.OK), "", 0);
  }

  private static boolean hasReadWriteAPNPermission() {
    // 0 is PackageManager.PERMISSION_GRANTED. The check covers both the calling process and this
    // app.
    int permissionCheck = Diagnostics.get().ctx.checkCallingOrSelfPermission("android.permission.WRITE_APN_SETTINGS");
    return permissionCheck == 0;
  }

  public void onAnswerFromListener(long nListenerID, boolean bAnswer) {
    // Each branch pairs with one dialog above, and IDs with no branch are ignored. The meaning of
    // true and false varies per dialog and must match the button order passed when it was shown.
    if (nListenerID == MSG_ID_FIX_APN) {
      if (!bAnswer) {
        attemptToGetAPNImmediately();
      } else {
        reportFailure(6);
      }
    } else if (nListenerID == MSG_ID_APN_FIX_Q) {
      if (bAnswer) {
        skipTest();
      } else {
        reportSuccess();
      }
    } else if (nListenerID == MSG_ID_APN_TIMEOUT) {
      if (!bAnswer) {
        waitForChange(R.string.APN_VERIFYING_IF_FIX_SUCCESSFUL);
      } else {
        reportFailure(R.string.APN_SMS_RECEIVE_TIMEOUT);
      }
    } else if (nListenerID == MSG_ID_INFO_SUCCESS_AFTER_SMS) {
      try {
        // Blocks the thread that delivers this answer for 5 s before reporting success.
        Thread.sleep(5000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      reportSuccess();
    } else if (nListenerID == MSG_ID_ERROR_SMS) {
      if (!bAnswer) {
        askToResetAPN();
      } else {
        reportFailure(R.string.APN_SMS_NOT_SENT_GENERIC_FAILURE);
      }
    } else if (nListenerID == MSG_ID_DEVICE_NOT_SUPPORTED) {
      if (bAnswer) {
        askToResetAPN();
      } else {
        reportFailure(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM);
      }
    } else if (nListenerID == MSG_ID_ASK_TO_RESET_APN) {
      if (!bAnswer) {
        // System APN settings are opened only when the context is an Activity, but waiting for a
        // connection starts either way.
        if (Diagnostics.get().ctx instanceof Activity) {
          ((Activity) Diagnostics.get().ctx).startActivityForResult(new Intent("android.settings.APN_SETTINGS"), 0);
        }
        waitForChange(R.string.APN_VERIFYING_IF_FIX_SUCCESSFUL);
      } else {
        reportFailure(R.string.APN_BAD_RESET_CANCELED);
      }
    } else if (nListenerID == MSG_ID_WAIT_FOR_CHANGE) {
      skipTest();
    } else if (nListenerID == MSG_ID_NO_INTERNET) {
      // Checked once, when the alert is dismissed. There is no further waiting.
      if (NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx)) {
        completeTest(true);
      } else {
        reportResult(false, R.string.APN_RESET_FIX_FAILED);
      }
    } else if (nListenerID == MSG_ID_WAIT_FOR_APN_TEST) {
      // Answer to the progress dialog shown while waiting for an SMS reply.
      skip();
    } else if (nListenerID == MSG_ID_APN_SMS_NOT_SENT_NOT_FOUND) {
      cleanUp();
      // cleanUp runs first so the timeout and receivers stop before the result is reported.
      test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.APN_SMS_CANNOT_BE_SENT_NOT_FOUND));
    }
  }

  protected boolean isConfigurationObligatory() {
    return true;
  }

  /**
   * Parsed from a config_sms_number_for_imsi_pair element. MCC and MNC become ints, so leading
   * zeros are lost; "01" becomes 1. Attribute values are staged in the static Field.values array,
   * which every instance shares, and then copied into the final fields.
   */
  static class SMSNumForIMSI {
    public final int MNC;
    public final int MCC;
    public final String number;

    public SMSNumForIMSI(Attributes attributes) {
      for (int field = 0; field < APNTestProcedure.SMSNumForIMSI.Field.NUM_OF; field++) {
        APNTestProcedure.SMSNumForIMSI.Field.values[field] = XMLUtils.getAttribute(attributes, Field.DB_COLUMNS[field], "");
      }
      MCC = Integer.parseInt((String) Field.values[APNTestProcedure.SMSNumForIMSI.Field.MCC]);
      MNC = Integer.parseInt((String) Field.values[APNTestProcedure.SMSNumForIMSI.Field.MNC]);
      number = ((String) Field.values[Field.SMS_NUM]);
    }

    /**
     * Field indices into DB_COLUMNS and the static values array, which holds three entries.
     */
    private static abstract interface Field {
      public static final int MCC = 0;
      public static final int MNC = 1;
      public static final int SMS_NUM = 2;
      public static final int NUM_OF = 3;
      public static final String[] DB_COLUMNS = {"mcc", "mnc", "sms_num"};
      public static final Object[] values = new String[3];
    }
  }

  /**
   * One configured error phrase. Index VALUE (2) is the text that listenToErrorSMS looks for.
   */
  public static class SMSErrorMsgData implements Serializable {

    private static final long serialVersionUID = 4049057824844442958L;
    public final String[] values = new String[SMSErrorMsgData.Field.NUM_OF];

    public SMSErrorMsgData(Attributes attributes) {
      for (int field = 0; field < SMSErrorMsgData.Field.NUM_OF; field++) {
        // Reads the three attributes named in DB_COLUMNS, passing the element name as the third
        // argument.
        values[field] = XMLUtils.getAttribute(attributes, SMSErrorMsgData.Field.DB_COLUMNS[field], "apn_sms_error_key_phrase");
      }
    }

    public static abstract interface Field {
      public static final int NUMBER = 0;
      public static final int INTERNAL_KEY = 1;
      public static final int VALUE = 2;
      public static final int NUM_OF = 3;
      public static final String[] DB_COLUMNS = {"number", "internal_key", "value"};

    }
  }

  /**
   * One configured APN as 17 strings, one per DB_COLUMNS entry. Index 16 ("_id") is overwritten by
   * isAPNCorrect with the matching row's ID.
   */
  public static class TestedAPNData implements Serializable {

    private static final long serialVersionUID = 4049057824861642958L;
    public final String[] values = new String[17];

    public TestedAPNData(Attributes attributes) {
      for (int field = 0; field < 17; field++) {
        values[field] = XMLUtils.getAttribute(attributes, TestedAPNData.Field.DB_COLUMNS[field], "correct_apn");
      }
    }

    /**
     * Constants index into values and DB_COLUMNS. DATA_TYPE gives a Java type per column in the
     * same order.
     */
    public static abstract interface Field {
      public static final int NAME = 0;
      public static final int APN = 1;
      public static final int PROXY = 2;
      public static final int PORT = 3;
      public static final int USER_NAME = 4;
      public static final int PASSWORD = 5;
      public static final int SERVER = 6;
      public static final int MMSC = 7;
      public static final int MMS_PROXY = 8;
      public static final int MMS_PORT = 9;
      public static final int NUMERIC = 10;
      public static final int MCC = 11;
      public static final int MNC = 12;
      public static final int AUTH_TYPE = 13;
      public static final int APN_TYPE = 14;
      public static final int CURRENT = 15;
      public static final int ID = 17;
      /**
       * initialize loops below this count, so check_ attributes are read for the first 16 columns
       * and none for "_id".
       */
      public static final int NUM_OF = 16;
      public static final String[] DB_COLUMNS = {"name", "apn", "proxy", "port", "user", "password", "server", "mmsc", "mmsproxy", "mmsport", "numeric", "mcc", "mnc", "authtype", "type", "current", "_id"};
      public static final Class<?>[] DATA_TYPE = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Integer.class, String.class, Integer.class, Integer.class};

    }
  }
}
