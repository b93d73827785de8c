/*
 * Stand-in for the Tealium analytics library (com.tealium:library), which no registry here serves.
 * It has only the members the app calls, with the library's static call style. Nothing is sent:
 * every event tracked while the library is initialised is kept in memory, where a test can read it
 * through getTrackedEvents().
 */
package com.tealium.library;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tealium {

    private static Config sConfig;
    private static final List<TrackedEvent> sTrackedEvents = new ArrayList<>();

    private Tealium() {
    }

    /**
     * True from initialize() until disable().
     */
    public static synchronized boolean isActivated() {
        return sConfig != null;
    }

    /**
     * A later call replaces the configuration of an earlier one.
     */
    public static synchronized void initialize(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        sConfig = config;
    }

    /**
     * Events tracked while the library is not initialised are dropped, as the library does after
     * disable().
     *
     * @param source    the view or object the event comes from, may be null
     * @param data      the event's data, copied when tracked
     * @param eventType "view" or "link"
     */
    public static synchronized void track(Object source, Map<String, ?> data, String eventType) {
        if (sConfig == null) {
            return;
        }
        Map<String, Object> copy = data == null ? new HashMap<>() : new HashMap<String, Object>(data);
        sTrackedEvents.add(new TrackedEvent(eventType, Collections.unmodifiableMap(copy)));
    }

    public static synchronized void disable() {
        sConfig = null;
    }

    /**
     * Every event tracked so far, oldest first.
     */
    public static synchronized List<TrackedEvent> getTrackedEvents() {
        return new ArrayList<>(sTrackedEvents);
    }

    public static synchronized void clearTrackedEvents() {
        sTrackedEvents.clear();
    }

    public static final class TrackedEvent {
        public final String eventType;
        public final Map<String, Object> data;

        TrackedEvent(String eventType, Map<String, Object> data) {
            this.eventType = eventType;
            this.data = data;
        }

        @Override
        public String toString() {
            return eventType + " " + data;
        }
    }

    public enum LogLevel {
        SILENT
    }

    public static final class Config {
        private final Application application;
        private final String accountName;
        private final String profileName;
        private final String environmentName;
        private boolean acceptCookies;
        private boolean acceptingThirdPartyCookies;
        private LogLevel libraryLogLevel;

        private Config(Application application, String accountName, String profileName, String environmentName) {
            this.application = application;
            this.accountName = accountName;
            this.profileName = profileName;
            this.environmentName = environmentName;
        }

        public static Config create(Application application, String accountName, String profileName, String environmentName) {
            if (application == null || accountName == null || profileName == null || environmentName == null) {
                throw new IllegalArgumentException("application, account, profile and environment must not be null");
            }
            return new Config(application, accountName, profileName, environmentName);
        }

        public Config setAcceptCookies(boolean acceptCookies) {
            this.acceptCookies = acceptCookies;
            return this;
        }

        public Config setAcceptingThirdPartyCookies(boolean acceptingThirdPartyCookies) {
            this.acceptingThirdPartyCookies = acceptingThirdPartyCookies;
            return this;
        }

        public Config setLibraryLogLevel(LogLevel libraryLogLevel) {
            this.libraryLogLevel = libraryLogLevel;
            return this;
        }
    }
}
