package de.melvono.telekom.speedtest;

/**
 * Creates one TCP test (download or upload) reporting to the given callback.
 */
public interface TestFactory {
    TcpTest createTest(TcpTestCallback callback);
}
