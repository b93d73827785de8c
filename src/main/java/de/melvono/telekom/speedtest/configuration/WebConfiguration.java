package de.melvono.telekom.speedtest.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Configuration holding the web pages to load and the per-page timeout
 */
public final class WebConfiguration extends AbstractConfiguration {

    private final List<WebSiteMeasurementItem> webSiteMeasurementItems;

    /**
     * @param timeout          milliseconds a page may take to load
     * @param uiUpdateInterval milliseconds between UI updates
     * @param webSites         the pages to load
     */
    public WebConfiguration(int timeout, int uiUpdateInterval, WebSiteMeasurementItem[] webSites) {
        // Each page has its own URL, so the url slot stays empty. Page events go to the WebListener
        // given to ScanManager.startWebMeasurement, not to a Listener here.
        super(null, timeout, uiUpdateInterval, null);
        this.webSiteMeasurementItems = (webSites == null)
                ? Collections.<WebSiteMeasurementItem>emptyList()
                : Arrays.asList(webSites);
    }

    public List<WebSiteMeasurementItem> getWebSiteMeasurementItems() {
        return webSiteMeasurementItems;
    }

    /**
     * Any setter not called leaves 0, or no pages.
     */
    public static class Builder {
        int timeout;
        int uiUpdateInterval;
        WebSiteMeasurementItem[] webSites;

        public Builder() {
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setUiUpdateInterval(int uiUpdateInterval) {
            this.uiUpdateInterval = uiUpdateInterval;
            return this;
        }

        public Builder setWebSites(WebSiteMeasurementItem[] webSites) {
            this.webSites = webSites;
            return this;
        }

        public WebConfiguration build() {
            return new WebConfiguration(timeout, uiUpdateInterval, webSites);
        }
    }
}
