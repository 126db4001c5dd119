/*
 * Starts a local KMS process from ../stubs/kms/KmsStandIn.java, has a second process encrypt a
 * value, then boots a non-web Spring Boot application with that value as a {cipher} property. The
 * test checks that the environment returns the plain value, that db.pass is appended to both
 * keys-to-sanitize settings given as token, and that the EnvironmentEndpoint output never shows
 * the plain text. The static block sets SDK system properties before any test runs. The server
 * process lives for the whole class, and DIR is shared with each child process through -Dkms.dir.
 */
package com.tr.garrobex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.endpoint.EnvironmentEndpoint;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.FileSystemUtils;

/**
 * Runs a Boot application with this library against the KMS stand-in in stubs/kms.
 */
public class KmsDecryptionTest {

    /**
     * Created once when the class initializes; it holds the region override file and is removed in
     * stopKms.
     */
    private static final File DIR;
    private static Process kms;

    static {
        // The AWS SDK reads these when its classes initialize.
        try {
            DIR = Files.createTempDirectory("kms").toFile();
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped; the class
            // then fails to initialize and no test runs.
            throw new IllegalStateException(e);
        }
        // The region override file is looked up inside DIR, the same directory each child process
        // receives as kms.dir.
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", new File(DIR, "regions.xml").getPath());
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "dummy");
        System.setProperty("aws.secretKey", "dummy");
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
    }

    @BeforeClass
    public static void startKms() throws IOException {
        kms = standIn("serve", "0").start();
        // Blocks until the server prints its first line, so tests start only after it has written
        // output.
        firstLine(kms);
    }

    @AfterClass
    public static void stopKms() {
        kms.destroy();
        // Runs after destroy so the directory is removed once the server no longer uses it.
        FileSystemUtils.deleteRecursively(DIR);
    }

    @Test
    public void decryptsCipherPropertyAndMasksItsKey() throws IOException {
        // A short-lived second process run with encrypt and the plain text; its first output line
        // is taken as the cipher text.
        String cipher = firstLine(standIn("encrypt", "s3cret").start());
        // web(false) boots without a web server, and try-with-resources closes the context after
        // the assertions.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).web(false)
                .properties("db.pass={cipher}" + cipher, "endpoints.env.keys-to-sanitize=token",
                        "endpoints.configprops.keys-to-sanitize=token")
                .run()) {
            Environment environment = context.getEnvironment();
            assertEquals("s3cret", environment.getProperty("db.pass"));
            // The given value token is kept and db.pass is appended, giving token,db.pass.
            assertEquals("token,db.pass", environment.getProperty("endpoints.env.keys-to-sanitize"));
            assertEquals("token,db.pass", environment.getProperty("endpoints.configprops.keys-to-sanitize"));
            // Searches the endpoint's whole output for the plain text to prove the value is masked
            // there.
            assertFalse(context.getBean(EnvironmentEndpoint.class).invoke().toString().contains("s3cret"));
        }
    }

    /**
     * Runs the current JDK's java launcher on the source file, with DIR as kms.dir and then the
     * caller's arguments. The path is relative to the working directory. stderr goes to the test
     * output, and stdout stays a pipe that firstLine reads.
     */
    private static ProcessBuilder standIn(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dkms.dir=" + DIR, "../stubs/kms/KmsStandIn.java"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    private static String firstLine(Process process) throws IOException {
        // Returns null if the process closes stdout before printing a line; the reader is not
        // closed.
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    /**
     * Smallest Boot setup: auto-configuration supplies the environment handling and the
     * EnvironmentEndpoint bean the test looks up.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
