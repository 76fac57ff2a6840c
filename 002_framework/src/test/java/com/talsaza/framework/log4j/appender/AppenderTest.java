/*
 * Checks that both framework file appenders write a message containing a line break as a single
 * line.
 */
package com.talsaza.framework.log4j.appender;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class AppenderTest {
    @Test
    void messageWithLineBreaksLandsOnOneLine(@TempDir Path dir) throws Exception {
        for (FileAppender appender : Arrays.asList(new TalsazaRollingFileAppender(), new TalsazaDailyRollingFileAppender())) {
            File file = dir.resolve(appender.getClass().getSimpleName() + ".log").toFile();
            appender.setFile(file.getPath());
            // The layout prints only the message and a newline, so the file shows exactly what the
            // appender produced.
            appender.setLayout(new PatternLayout("%m%n"));
            appender.activateOptions();
            String name = "appender." + appender.getClass().getSimpleName();
            org.apache.log4j.Logger.getLogger(name).addAppender(appender);
            // Sent through SLF4J to the log4j logger that owns the appender; "first\nsecond third"
            // must come back as "firstsecond third", with the break dropped rather than replaced.
            LoggerFactory.getLogger(name).warn("first\nsecond {}", "third");
            appender.close();
            assertEquals(Arrays.asList("firstsecond third"), Files.readAllLines(file.toPath()));
        }
    }
}
