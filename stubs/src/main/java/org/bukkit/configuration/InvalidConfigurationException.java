// Stand-in for the Paper server API: thrown when configuration text cannot be read.
package org.bukkit.configuration;

/** The configuration text is not valid YAML or not a map at the top. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
