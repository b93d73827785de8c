package de.melvono.telekom.speedtest.udp.exception;

/**
 * Thrown when run() is called a second time on the same runner.
 */
public class AlreadyRunningException extends RuntimeException {
    public AlreadyRunningException() {
        super("The runner has already been started");
    }
}
