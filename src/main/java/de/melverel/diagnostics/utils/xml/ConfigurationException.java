package de.melverel.diagnostics.utils.xml;

/**
 * Thrown when the XML configuration (flow, tests_config, solutions, results_evaluation) is
 * incomplete or inconsistent. It is unchecked, because procedures throw it from methods that
 * declare no exceptions.
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 3418075128436027845L;

    public ConfigurationException(String message) {
        super(message);
    }
}
