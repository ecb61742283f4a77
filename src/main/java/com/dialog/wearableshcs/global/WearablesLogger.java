package com.dialog.wearableshcs.global;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The WearablesLogger class configures Log4j to allow data to be printed out to the
 * file system, to be sent with the app logs.
 */
public class WearablesLogger {

    /**
     * Gets a logger-class
     *
     * @param clazz The in which the logger is used
     * @return Returns the class logger
     */
    public static Logger getLogger(Class clazz) {
        return Logger.getLogger(clazz);
    }

    /**
     * Configure the log4j logger
     *
     * @param enableSystemLogging determines if logging to a file is enabled
     */
    public static void configure(boolean enableSystemLogging) {

        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setRootLevel(Level.ALL);
        // Set log level of a specific logger
        logConfigurator.setLevel("org.apache", Level.ALL);
        // With file logging off, no file name, pattern or size is set, and only the configurator's
        // default output is used.
        logConfigurator.setUseFileAppender(enableSystemLogging);
        if (enableSystemLogging) {
            logConfigurator.setFileName(Environment.getExternalStorageDirectory().toString()
                    + File.separator + "Sample Vendor/Wearables/HCS_data.log");
            logConfigurator.setFilePattern("%d{yyyy/MM/dd HH:mm:ss.SSS}     %m%n");
            // Limit of 2 MiB, 2097152 bytes, for the log file.
            logConfigurator.setMaxFileSize(1024 * 1024 * 2);
            logConfigurator.setImmediateFlush(true);
        }

        Logger rootLogger = Logger.getRootLogger();
        // Existing appenders are removed first, so calling configure again does not write each
        // message twice.
        rootLogger.removeAllAppenders();

        logConfigurator.configure();
    }

    /**
     * Converts byte array into readable string in format of: "byte byte byte..."
     *
     * @param bytes The array of bytes to stringify
     * @return Returns the string of the byte array
     */
    public static String getLogStringFromBytes(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte item : bytes) {
            // A negative byte prints as two hex digits, for example -1 as "FF". Every byte,
            // including the last, is followed by a space.
            String s = String.format("%02X ", item); // XX for uppercase, x for lowercase
            stringBuilder.append(s);
        }

        return stringBuilder.toString();
    }
}
