package de.melvono.telekom.speedtest;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, except that the speed-test library and the diagnostics' network measurements
 * (NetBench, the download and upload gauges) keep the real clock. Robolectric rewrites
 * System.currentTimeMillis() in the classes it instruments to its paused looper clock, which stands
 * still unless a test moves it; the library's samples would then be timed by a clock that does not
 * move with the bytes. Android classes (Log, Handler, WebView) stay Robolectric's.
 */
public class RealClockTestRunner extends RobolectricTestRunner {

    public RealClockTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("de.melvono.telekom.speedtest")
                .doNotInstrumentPackage("de.melverel.diagnostics.utils.network")
                .build();
    }
}
