package com.taldenex.broker.model;

import com.taldenex.broker.exception.BrokerRuntimeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BrokerProperties {

    private static final String VERSION_KEY = "broker.version";

    private Properties properties;

    /**
     * Loads the named properties file from the classpath. A file missing from the classpath, or an
     * IOException while reading or closing, becomes a BrokerRuntimeException with FAIL and
     * BROKER_CONFIG.
     */
    public BrokerProperties(final String propertiesFilename) {

        try (final InputStream inputStream = getClass().getClassLoader()
                .getResourceAsStream(propertiesFilename)) {
            if (inputStream == null)
                throw new FileNotFoundException(propertiesFilename);
            properties = new Properties();
            properties.load(inputStream);
        } catch (final IOException e) {
            throw new BrokerRuntimeException("No %s in classpath.".formatted(propertiesFilename), BrokerStatus.FAIL,
                    ErrorReason.BROKER_CONFIG, e);
        }
    }

    /**
     * Returns null when broker.version is absent from the file.
     */
    public String getVersion() {
        return properties.getProperty(VERSION_KEY);
    }
}
