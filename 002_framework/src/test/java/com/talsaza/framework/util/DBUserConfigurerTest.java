/*
 * Runs DBUserConfigurer as a separate JVM against a copy of the test frameworkConfig.properties
 * and drives it through standard input. The child uses the current class path and starts in a lib
 * directory beside the classes directory that holds the copy. Its command line adds an account,
 * checks it, updates its password, checks again, checks an unknown name and then quits. The test
 * then checks the console output and the rewritten property file.
 */
package com.talsaza.framework.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBUserConfigurerTest {
    @Test
    void addCheckAndUpdatePasswords(@TempDir Path dir) throws Exception {
        // The copy sits under classes so that the final assertions can read what the child wrote
        // there.
        Path config = Files.createDirectories(dir.resolve("classes")).resolve("frameworkConfig.properties");
        Files.copy(Paths.get(getClass().getResource("/frameworkConfig.properties").toURI()), config);
        File lib = Files.createDirectories(dir.resolve("lib")).toFile();
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), DBUserConfigurer.class.getName())
                .directory(lib).redirectErrorStream(true).start();
        process.getOutputStream().write("-add report r3p0rt -check report -update report n3w -check report -check nope -quit\n".getBytes());
        // Closing standard input flushes the command line and marks the end of input for the
        // child.
        process.getOutputStream().close();
        // Output is read to the end before waitFor, so a child that fills the pipe cannot block
        // while the test waits.
        String out = new String(readAll(process), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        assertTrue(out.indexOf("r3p0rt") < out.indexOf("n3w"), out);
        // The unknown name shows up as its nope.c3p0.password key, and the last output after -quit
        // is GoodBye.
        assertTrue(out.contains("nope.c3p0.password") && out.trim().endsWith("GoodBye"), out);
        String file = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // The existing db1 entry must keep its value, and report must hold the stored form of the
        // updated password.
        assertTrue(file.contains("db1.c3p0.password=Y2hhbmdlaXQ=") && file.contains("report.c3p0.password=bjN3"), file);
    }

    private static byte[] readAll(Process process) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
