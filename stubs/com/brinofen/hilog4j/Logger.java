/*
 * Stand-in for the platform's logger (com.brinofen.hilog4j.Logger), handing on to
 * java.util.logging: info at FINE, info2 at FINER.
 */
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfo2Enabled() {
        return logger.isLoggable(Level.FINER);
    }

    public void info(Object msg) {
        logger.fine(String.valueOf(msg));
    }

    public void info2(Object msg) {
        logger.finer(String.valueOf(msg));
    }
}
