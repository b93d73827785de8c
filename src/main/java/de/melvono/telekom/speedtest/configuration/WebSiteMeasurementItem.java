package de.melvono.telekom.speedtest.configuration;

/**
 * A web page to load: its URL and the name it is chosen by. Filled by Gson from
 * {"url": ..., "name": ...}.
 */
public class WebSiteMeasurementItem {

    private String url;
    private String name;

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
