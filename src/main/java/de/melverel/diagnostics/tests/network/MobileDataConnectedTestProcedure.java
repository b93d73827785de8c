package de.melverel.diagnostics.tests.network;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DeviceStateSnapshot;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Test for connectivity via mobile data.
 * <p>
 * Depending on the current GUI status, this test behaves differently:
 *   WITH gui:    polls the mobile data state until the timeout expires. If mobile data
 *                becomes connected in the meantime, the test completes successfully.
 *   WITHOUT gui: completes as failed if mobile data is not already connected.
 * </p>
 */
public class MobileDataConnectedTestProcedure extends TestProcedure
{
  /**
   * Tags the waiting dialog so onAnswerFromListener can recognise its Skip answer.
   */
  private static final long MSG_ID_MOBILE_CONNECTED_WAITING = 5646754;

  private static final long serialVersionUID = 223768498096716338L;

  /**
   * Used until initialize replaces it with timeout_msec. Long.valueOf throws on a non-numeric
   * value.
   */
  private long nTimeoutMsec = 15000;

  /** set while the timer is waiting for mobile data to become connected */
  private boolean bIsWaitingForMobileData;

  private transient CountDownTimer waitTimer;

  @Override
  protected boolean isConfigurationObligatory()
  {
    return false;
  }

  @Override
  public void initialize(Attributes attrs)
  {
    nTimeoutMsec = Long.valueOf( XMLUtils.getAttribute( attrs, "timeout_msec", "MobileDataConnected" ) );
  }

  @Override
  protected void initializeTransientFields()
  {
  }

  @Override
  public void onNestedXMLElementStarted(String tag, Attributes attrs)
  {
  }

  @Override
  public void onNestedXMLElementEnded(String tag)
  {
  }

  @Override
  public void verify()
      throws ConfigurationException
  {
    if ( nTimeoutMsec <= 0 )
    {
      throw new ConfigurationException( "'timeout_msec' in MobileDataEnabledTest must be >0!" );
    }
  }

  @Override
  public void run()
  {
    // Without airplane mode off and a SIM present there is nothing to test, so the test is
    // skipped.
    if ( !NetworkUtils.isAirplaneModeOn()
        && SIMUtils.isSimDetected( Diagnostics.get().ctx ) )
    {
      // The snapshot is taken before any outcome is reported.
      DeviceStateSnapshot.takeSnapshot();

      if ( NetworkUtils.isMobileDataConnected( Diagnostics.get().ctx.getApplicationContext() ) )
      {
        // mobile data is already active
        completeTest( true );
      }
      else
      {
        if ( Diagnostics.bShowGUIInTests )
        {
          waitForChange( R.string.MOBILE_DATA_CONNECTION_ESTABLISHING_MESSAGE );
        }
        else
        {
          // no point in waiting for mobile data to become active
          completeTest( false );
        }
      }
    }
    else
    {
      // airplane mode on or no SIM card -- can't do mobile test
      test.onSkipped();
    }
  }

  private void waitForChange(final int messageId)
  {
    // Set before the timer exists, so the first tick already sees it.
    bIsWaitingForMobileData = true;
    (new Handler( Looper.getMainLooper() )).post( new Runnable()
    {
      @Override
      public void run()
      {
        // Polls about every 2 seconds until the timeout. With 15000 ms that is roughly eight
        // checks.
        waitTimer = new CountDownTimer( nTimeoutMsec, 2000 )
        {
          @Override
          public void onTick(long l)
          {
            if ( NetworkUtils.isMobileDataConnected( Diagnostics.get().ctx.getApplicationContext() )
                && bIsWaitingForMobileData )
            {
              onMobileDataConnected();
              bIsWaitingForMobileData = false;
            }
          }

          @Override
          public void onFinish()
          {
            // Fails only if no success or skip has already cleared the flag, so a reported result
            // is never followed by a failure.
            if ( bIsWaitingForMobileData )
            {
              completeTest( false );
            }
          }
        }.start();
      }
    } );
    // The dialog is shown right away, while the timer start is still queued on the main thread.
    Diagnostics.get().listener.onMessageToListener(
        test,
        MSG_ID_MOBILE_CONNECTED_WAITING,
        DiagMessageType.PROGRESS,
        Diagnostics.get().ctx.getString( R.string.PLEASE_WAIT ),
        Diagnostics.get().ctx.getString( messageId ),
        Diagnostics.get().ctx.getString( R.string.SKIP ),
        "",
        0 );
  }

  @Override
  public void onAnswerFromListener(long id, boolean answer)
  {
    if ( id == MSG_ID_MOBILE_CONNECTED_WAITING )
    {
      skipTest();
    }
  }

  /**
   * Called by the wait timer once mobile data is detected as connected.
   */
  private void onMobileDataConnected()
  {
    cancelTimer();

    // Only an Activity context is used to show the toast.
    if ( Diagnostics.get().ctx instanceof Activity )
    {
      Toast.makeText( Diagnostics.get().ctx, Diagnostics.get().ctx.getString( R.string.MOBILE_DATA_SUCCESS ), Toast.LENGTH_SHORT ).show();
    }

    completeTest( true );
  }

  void cancelTimer()
  {
    if ( waitTimer != null )
    {
      waitTimer.cancel();
      waitTimer = null;
    }

    // Clearing the flag keeps a pending onFinish from reporting a failure.
    bIsWaitingForMobileData = false;
  }

  void completeTest(boolean success)
  {
    TestResult result = new TestResult();
    result.data = success;
    result.comment = Diagnostics.get().ctx.getString( success ? R.string.TEST_MOBILE_DATA_CONNECTED_TITLE : R.string.MOBILE_CONNECT_FAIL_MESSAGE );

    if ( Diagnostics.bShowGUIInTests )
    {
      processTestGUI( result );
    }
    else
    {
      test.onCompleted( result );
    }
  }

  private void skipTest()
  {
    cancelTimer();

    test.onSkipped();
  }

  @Override
  public void abort()
  {
    cancelTimer();
  }
}
