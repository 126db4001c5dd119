/*
 * Boots the application on a random port and calls its actuator endpoints over HTTP. Health
 * answers anonymous calls, runstaging and env reject them with 401, and env answers a basic-auth
 * call that uses the test profile's login. A second test starts the application again with no
 * property file and expects startup to fail on the missing login settings.
 */
package com.dortevan.contentextract.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts the whole service as StagingApplication joins it, on H2, and checks the actuator security.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@DirtiesContext
public class StagingApplicationTest {

    static {
        // The configuration library builds its KMS client at start; no property is encrypted, so
        // KMS is never called.
        System.setProperty("aws.region", "us-east-1");
    }

    /**
     * The template is bound to the random port, so relative paths such as /actuators/health reach
     * the running server.
     */
    @Autowired
    private TestRestTemplate rest;

    @Test
    public void actuatorSecurity() {
        assertEquals(HttpStatus.OK, rest.getForEntity("/actuators/health", String.class).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED,
                rest.postForEntity("/actuators/runstaging?extractId=999", null, String.class).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity("/actuators/env", String.class).getStatusCode());
        // withBasicAuth returns another template that sends the login on each request, so rest
        // itself stays anonymous for the calls above.
        assertEquals(HttpStatus.OK,
                rest.withBasicAuth("admin", "changeme123").getForEntity("/actuators/env", String.class).getStatusCode());
    }

    @Test
    public void noBuiltInLoginWithoutTheCredentialSettings() {
        try {
            // No application.properties: only the settings the start needs besides the login.
            new SpringApplicationBuilder(StagingApplication.class).web(false)
                    .properties("spring.config.name=none", "cron.expression=0 0 2 * * *", "spring.cache.type=none")
                    .run().close();
            fail("started without actuatorAuth.username and actuatorAuth.password");
        } catch (BeanCreationException e) {
            // The message is also the assertion text, so a different startup failure is shown in
            // full.
            assertTrue(e.getMessage(), e.getMessage().contains("actuatorAuth.username"));
        }
    }
}
