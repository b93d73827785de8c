/*
 * Base for latency and packet-loss tests configured from XML. initialize reads packet count,
 * packet size, timeout, minimum successful URLs and the pause between pings; nested url elements
 * fill lsPingURLs; verify checks these values. run starts a CountDownTimer that feeds progress
 * into a CheckPingStatus AsyncTask. The task shows a skippable progress message, calls doMeasure
 * in the background, and then either fails the test or calls the subclass's completeTest.
 * measurePing and measurePacketLoss store counts in fields that the getters and onPostExecute
 * read, and cleanUp cancels the task and the timer.
 */
package de.melverel.diagnostics.tests.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetBench;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Abstract base class for tests that measure the latency on a network connection
 */
public abstract class LatencyTestProcedure extends TestProcedure
{
  /**
   * Tags the progress message so that onAnswerFromListener can recognize the Skip answer that
   * belongs to it.
   */
  private static final long MSG_ID_LATENCY_PROGRESS = 4645754L;

  protected final String TAG = "DataLatencyTest";

  TestResult      result   = new TestResult();
  protected int   dialogMessageId = R.string.MOBILE_LATENCYLEVEL_CHECKING;
  /**
   * -1 marks a value that has not been measured yet; the measure methods overwrite these four
   * fields.
   */
  private   float mPing    = -1;
  private int mSuccessfulRequests   = -1;
  private int mTotalRequests        = -1;
  private   float mPacketLoss        = -1;

  protected ArrayList<String> lsPingURLs            = new ArrayList<String>();
  protected int               nMinSuccessfulURLs    = 0;
  protected int               nPacketCount;
  protected int               nPacketSize;
  protected long              fPingseriesTimeoutSec;
  public float fWaitBetweenPingsSec;
  protected long              nTotalWaitTimeMsec;

  protected final long updateInterval = 100; // ms

  protected transient CountDownTimer  progressBarTimer;
  protected transient CheckPingStatus taskPing;
  protected transient ArrayList<Thread> pingThreads;

  @Override
  protected boolean isConfigurationObligatory()
  {
    return true;
  }

  @Override
  protected void initializeTransientFields()
  {
  }

  @Override
  public void initialize(Attributes attrs)
  {
    // Each value is parsed directly, so a non-numeric attribute throws NumberFormatException from
    // the parse call.
    nPacketCount = Integer.parseInt( XMLUtils.getAttribute( attrs, "packet_count", "WifiLatencyTest" ) );
    nPacketSize = Integer.parseInt( XMLUtils.getAttribute( attrs, "packet_size", "WifiLatencyTest" ) );
    fPingseriesTimeoutSec = Long.parseLong( XMLUtils.getAttribute( attrs, "timeout_sec", "WifiLatencyTest" ) );
    nMinSuccessfulURLs = Integer.parseInt( XMLUtils.getAttribute( attrs, "min_successful_ping_urls", "WifiLatencyTest" ) );
    fWaitBetweenPingsSec = Float.parseFloat( XMLUtils.getAttribute( attrs, "wait_between_pings_sec", "WifiLatencyTest" ) );

    // Length of the progress timer: for example, packet_count 4 and timeout_sec 5 give 4 * 5 *
    // 1000 = 20000 ms.
    nTotalWaitTimeMsec = nPacketCount * fPingseriesTimeoutSec * 1000L;
  }

  @Override
  public void onNestedXMLElementEnded(String tag)
  {
  }

  @Override
  public void onNestedXMLElementStarted(String tag, Attributes attrs)
  {
    // Only url children are collected, in document order, and duplicates are kept.
    if ( tag.equals( "url" ) )
    {
      lsPingURLs.add( XMLUtils.getAttribute( attrs, "value", "url" ) );
    }
  }

  @Override
  public void verify()
      throws ConfigurationException
  {
    if ( nPacketCount <= 0 )
    {
      throw new ConfigurationException( "packet_count must be >0!" );
    }
    if ( nPacketSize <= 0 )
    {
      throw new ConfigurationException( "packet_size must be >0!" );
    }
    if ( fPingseriesTimeoutSec <= 0 )
    {
      throw new ConfigurationException( "timeout_sec must be >0!" );
    }
    // A minimum equal to the number of URLs is accepted; with no URLs, only a minimum of 0 passes.
    if ( nMinSuccessfulURLs > lsPingURLs.size() )
    {
      throw new ConfigurationException( "LatencyTest requires more successful pings (" + nMinSuccessfulURLs + ") than there are specified URLs! (" + lsPingURLs.size() + ")" );
    }
  }

  @Override
  public void run()
  {
    progressBarTimer = new CountDownTimer( nTotalWaitTimeMsec, updateInterval )
    {
      @Override
      public void onTick(long millisUntilFinished)
      {
        if ( taskPing != null )
        {
          // Elapsed time counted in ticks of updateInterval: with 20000 ms in total and 5000 ms
          // left, this gives 15000 / 100 = 150 of 200.
          long timeSinceStartMsec = nTotalWaitTimeMsec - millisUntilFinished;
          taskPing.doPublishProgress((int) (timeSinceStartMsec / updateInterval), (int) (nTotalWaitTimeMsec / updateInterval));
        }
      }

      @Override
      public void onFinish()
      {
        if ( taskPing != null )
        {
          // The last update sends 100 of 100, so progress reads complete whatever the tick total
          // was.
          taskPing.doPublishProgress(100, 100);
        }
      }
    }.start();

  // The timer starts before the task is created, so onTick publishes nothing while taskPing is
  // still null.
  taskPing = new CheckPingStatus();
  taskPing.execute(new Context[]{Diagnostics.get().ctx});
  }

  @Override
  public void abort()
  {
    // Only threads that are still running are interrupted; cleanUp then cancels the task and the
    // timer.
    if(pingThreads != null)
    {
      for( Thread t : pingThreads)
      {
        if(t.isAlive())
          t.interrupt();
      }
    }
    cleanUp();
  }

  protected void cleanUp()
  {
    if ( taskPing != null )
    {
      // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and onCancelled
      // clears taskPing.
      taskPing.cancel(true);
    }
    if ( progressBarTimer != null )
    {
      progressBarTimer.cancel();
      progressBarTimer = null;
    }
    pingThreads = null;
  }

  protected void failTest(String comment)
  {
    cleanUp();

    TestResult result = new TestResult();
    result.readableResult = comment;
    result.comment = comment;
    // Five or fewer successes report -1.0. For example, 3 successes give -1.0 and 8 give 8.0.
    if (getSuccessfulRequests()<=5.0) {
      result.data = -1.0;
    }else{
      result.data = (double) getSuccessfulRequests();
    }
    System.out.println("@@@@@@@@@@@@@@ t.data: "+result.data);

    // Failure goes straight to test.onCompleted, without processTestGUI.
    test.onCompleted( result );
  }

  protected void skipTest()
  {
    cleanUp();
    test.onSkipped();
  }

  protected float getPing() {
    return mPing;
  }

  protected int getSuccessfulRequests() {
    return mSuccessfulRequests;
  }

  /**
   * @return total number of requests sent out
   */
  protected int getTotalRequests() {
    return mTotalRequests;
  }

  /**
   * Measures the current latency on the network. Measurements can be retrieved via getPing()
   * and getSuccessfulRequests().
   */
  protected void measurePing() {
    float WAIT_BETWEEN_PACKET_SENDS_MS = fWaitBetweenPingsSec;
    float TIMEOUT_MS = fPingseriesTimeoutSec;

    int MIN_SUCCESSFUL_URLS = nMinSuccessfulURLs;
    int PING_PER_URLS = nPacketCount;
    int PACKET_SIZE = nPacketSize;

    NetBench.PingResult result = NetBench.ping( lsPingURLs, PING_PER_URLS, WAIT_BETWEEN_PACKET_SENDS_MS,
        PACKET_SIZE,
        TIMEOUT_MS, MIN_SUCCESSFUL_URLS );

    // The expected total is every URL times packets per URL, e.g. 3 URLs x 4 = 12, whatever the
    // ping returned.
    mTotalRequests = lsPingURLs.size() * PING_PER_URLS;

    if ( result != null )
    {
      List<Float> rtts = result.getRTTs();
      // Each round-trip time in the list counts as one successful request.
      mSuccessfulRequests = rtts.size();

      // the fastest round trip is taken as the latency
      mPing = Collections.min( rtts );
    }
    else
    {
      // No result means no successes, with -1 as the no-latency marker.
      mSuccessfulRequests = 0;
      mPing = -1;
    }
  }

  protected float getPacketLoss() {
    return mPacketLoss;
  }

  /**
   * Measures the current packet loss on the network. Measurements can be retrieved via getPacketLoss()
   *
   */

  protected void measurePacketLoss() {
    float WAIT_BETWEEN_PACKET_SENDS_MS = fWaitBetweenPingsSec;
    float TIMEOUT_MS = fPingseriesTimeoutSec;

    int PING_PER_URLS = nPacketCount;
    int PACKET_SIZE = nPacketSize;

    NetBench.PacketlossResult result = NetBench.packetloss( lsPingURLs, PING_PER_URLS, WAIT_BETWEEN_PACKET_SENDS_MS,
        PACKET_SIZE,
        TIMEOUT_MS);

    if ( result != null )
    {

      mTotalRequests = result.getPacketsTransmitted();
      mSuccessfulRequests = result.getPacketsReceived();

      // The float cast makes loss a fraction: 10 sent and 8 received give (10 - 8) / 10 = 0.2.
      mPacketLoss = (mTotalRequests - mSuccessfulRequests) / (float) mTotalRequests;
      System.out.println("@@@@@@@@@@@@@@@ packet loss: "+mPacketLoss);
    }
    else
    {
      mTotalRequests = lsPingURLs.size() * PING_PER_URLS;
      mSuccessfulRequests = 0;
      // Without a result, loss is recorded as 100 and successes as 0.
      mPacketLoss = 100;
    }
  }

  protected void doMeasure()
  {
  }
  protected abstract void completeTest();

  @Override
  public void onAnswerFromListener(long id, boolean answer)
  {
    // A Skip answer for the progress message stops the task and the timer, and skipTest then
    // reports the skip; the boolean answer is ignored.
    if ( id == MSG_ID_LATENCY_PROGRESS )
    {
      if ( taskPing != null )
      {
        taskPing.cancel( true );
      }
      if ( progressBarTimer != null )
      {
        progressBarTimer.cancel();
      }

      skipTest();
    }
  }

  /**
   * Runs one measurement. onPreExecute and onPostExecute run on the main thread and doMeasure runs
   * in the background; the timer posts progress through doPublishProgress.
   */
  protected class CheckPingStatus extends AsyncTask<Context, Integer, Void>
  {

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      // The progress message is sent only when a listener is registered; its Skip answer returns
      // through onAnswerFromListener.
      if ( Diagnostics.get().getCurrentListener() != null )
      {
        Diagnostics.get().getCurrentListener().onMessageToListener( test, MSG_ID_LATENCY_PROGRESS,
            DiagMessageType.PROGRESS,
            Diagnostics.get().ctx.getString( R.string.PLEASE_WAIT ),
            Diagnostics.get().ctx.getString( dialogMessageId ),
            Diagnostics.get().ctx.getString( R.string.SKIP ),
           "", 0 );
      }
    }

    @Override
    protected Void doInBackground(Context... params)
    {
      doMeasure();
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
      super.onProgressUpdate( values );
    }

    @Override
    protected void onCancelled()
    {
      super.onCancelled();
      // Clearing taskPing stops the timer's onTick and onFinish from publishing to a cancelled
      // task.
      taskPing = null;
    }

    @Override
    protected void onPostExecute(final Void result)
    {
      super.onPostExecute( result );

      // Any lost request fails the test. With 12 total and 11 successful, the comment gets $FAILED
      // 1 and $TOTAL 12; only 12 of 12 reaches completeTest.
      if ( getSuccessfulRequests() < getTotalRequests())
      {
        String comment = Diagnostics.get().ctx.getString( R.string.MOBILE_LATENCY_TOO_MANY_FAILED ).replace( "$FAILED", "" + ( getTotalRequests() - getSuccessfulRequests() ) ).replace( "$TOTAL", "" + getTotalRequests() );
        failTest( comment );
      }
      else
      {
        completeTest();
      }
    }

    public void doPublishProgress(int progress, int total)
    {
      // Exposes the protected publishProgress so the timer, which sits outside the task, can post
      // progress.
      publishProgress( progress, total );
    }
  }
}
