package de.meldalio.android.thc.speedtest;

/**
 * One website of a web load test, taken from the configured web_sites_to_test.
 */
public class THCWebsite {

    private String url;
    private String name;

    public THCWebsite(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }
}
