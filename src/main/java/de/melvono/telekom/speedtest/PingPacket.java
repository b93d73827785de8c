/*
 * Holds one ping measurement: send time, receive time, ping time and packet size, all set once by
 * the constructor and exposed only through getters.
 */
package de.melvono.telekom.speedtest;

public class PingPacket {

  private long mSendTime;
  private long mReceiveTime;
  private int mPing;
  private int mPackageSize;

  public PingPacket(long sendTime, long receiveTime, int pingTime, int packageSize) {
    mSendTime = sendTime;
    mReceiveTime = receiveTime;
    mPing = pingTime;
    mPackageSize = packageSize;
  }

  public long getSendTime() {
    return mSendTime;
  }

  public long getReceiveTime() {
    return mReceiveTime;
  }

  public int getPing() {
    return mPing;
  }

  public int getPackageSize() {
    return mPackageSize;
  }
}
