/*
 * Describes a batch of speed tests for one configuration string. The Builder collects one
 * descriptor per speed test mode, each carrying the callback for that test, and build wraps the
 * configuration and list. Setting a mode again replaces its earlier descriptor in place, so list
 * order follows the first time each mode was set. build hands over the builder's own list rather
 * than a copy, so later builder calls also change tests already built.
 */
package de.meldalio.android.thc.speedtest;

import java.util.ArrayList;
import java.util.List;

public class THCCombinedTest
{
  private final String                    mTestConfiguration;
  private final List<TestDescriptor> mTestDescriptorList;

  private THCCombinedTest(final String mTestConfiguration, final List<TestDescriptor> mTestDescriptorList)
  {
    this.mTestConfiguration = mTestConfiguration;
    this.mTestDescriptorList = mTestDescriptorList;
  }

  public String getTestConfiguration()
  {
    return mTestConfiguration;
  }

  /**
   * Returns the live list, so changes made through it show up in this test and in the builder that
   * made it.
   */
  public List<TestDescriptor> getSpeedTestDefinitionList()
  {
    return mTestDescriptorList;
  }

  public static class Builder
  {
    private String                   mTestConfiguration;
    /**
     * Shared with every THCCombinedTest built from this builder.
     */
    private List<TestDescriptor> mTestDescriptorList = new ArrayList();

    public Builder(final String testConfiguration)
    {
      mTestConfiguration = testConfiguration;
    }

    public Builder setTCPTestDownload(THCTransferCallback mTransferCallback)
    {
      TestDescriptor testDescriptor = new TestTcpDescriptor(mTransferCallback, THCTransferDirection.download);
      addOrReplace(testDescriptor);
      return this;
    }

    public Builder setTCPTestUpload(THCTransferCallback mTransferCallback)
    {
      TestDescriptor testDescriptor = new TestTcpDescriptor(mTransferCallback, THCTransferDirection.upload);
      addOrReplace(testDescriptor);
      return this;
    }

    public Builder setFlashTestDownload(THCTransferCallback mTransferCallback)
    {
      TestDescriptor testDescriptor = new TestFlashDescriptor(mTransferCallback, THCTransferDirection.download);
      addOrReplace(testDescriptor);
      return this;
    }

    public Builder setFlashTestUpload(THCTransferCallback mTransferCallback)
    {
      TestDescriptor testDescriptor = new TestFlashDescriptor(mTransferCallback, THCTransferDirection.upload);
      addOrReplace(testDescriptor);
      return this;
    }

    public Builder setPingTest(THCPingTestCallback mPingTestCallback)
    {
      TestDescriptor testDescriptor = new TestPingDescriptor(mPingTestCallback);
      addOrReplace(testDescriptor);
      return this;
    }

    public THCCombinedTest build()
    {
      return new THCCombinedTest(mTestConfiguration, mTestDescriptorList);
    }

    /**
     * Linear search by speedTestMode. Example: setPingTest(a), setTCPTestDownload(b),
     * setPingTest(c) leaves [c, b]. TCP and flash are distinct modes, as are download and upload,
     * so these never replace each other.
     */
    private void addOrReplace(TestDescriptor newTestDescriptor)
    {
      boolean isReplaced = false;
      for (int i = 0; i < mTestDescriptorList.size(); i++)
      {
        if (mTestDescriptorList.get(i).speedTestMode == newTestDescriptor.speedTestMode)
        {
          mTestDescriptorList.set(i, newTestDescriptor);
          isReplaced = true;
          break;
        }

      }
      if (!isReplaced)
      {
        mTestDescriptorList.add(newTestDescriptor);
      }
    }

  }

  /**
   * speedTestMode is package-private and set only by the subclass constructors; addOrReplace
   * compares it to decide on replacement.
   */
  public static abstract class TestDescriptor
  {
    THCSpeedTestMode speedTestMode;
  }

  public static class TestFlashDescriptor extends TestDescriptor
  {
    private THCTransferCallback        mTransferCallback;
    private THCTransferDirection mDirection;

    TestFlashDescriptor(THCTransferCallback mTransferCallback, THCTransferDirection mDirection)
    {
      // Any direction other than download, null included, maps to flashUpload.
      speedTestMode = mDirection == THCTransferDirection.download
          ? THCSpeedTestMode.flashDownload
          : THCSpeedTestMode.flashUpload;
      this.mTransferCallback = mTransferCallback;
      this.mDirection = mDirection;
    }

    public THCTransferCallback getTransferCallback()
    {
      return mTransferCallback;
    }

    public THCTransferDirection getDirection()
    {
      return mDirection;
    }
  }

  public static class TestTcpDescriptor extends TestDescriptor
  {
    private THCTransferCallback        mTransferCallback;
    private THCTransferDirection mDirection;

    TestTcpDescriptor(final THCTransferCallback transferCallback, final THCTransferDirection direction)
    {
      // Same mapping as the flash descriptor: only download gives tcpDownload, and any other
      // direction, null included, gives tcpUpload.
      speedTestMode = direction == THCTransferDirection.download
                      ? THCSpeedTestMode.tcpDownload
                      : THCSpeedTestMode.tcpUpload;
      mTransferCallback = transferCallback;
      mDirection = direction;
    }

    public THCTransferCallback getTransferCallback()
    {
      return mTransferCallback;
    }

    public THCTransferDirection getDirection()
    {
      return mDirection;
    }
  }

  public static class TestPingDescriptor extends TestDescriptor
  {
    private THCPingTestCallback mPingTestCallback;

    TestPingDescriptor(final THCPingTestCallback pingTestCallback)
    {
      // All ping descriptors share the latency mode, so a builder keeps only the last one set.
      speedTestMode = THCSpeedTestMode.latency;
      mPingTestCallback = pingTestCallback;
    }

    public THCPingTestCallback getPingTestCallback()
    {
      return mPingTestCallback;
    }
  }

}
