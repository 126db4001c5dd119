/*
 * Drives DecryptMaskingApplicationInitializer directly against a bare GenericApplicationContext,
 * and each test fills the environment's property sources by hand first. The cases cover sources
 * with no {cipher} value, {cipher} keys nested inside a CompositePropertySource or repeated across
 * sources, and an explicit keys-to-sanitize list that is extended instead of the default list.
 */
package com.tr.garrobex.configuration;

import static com.tr.garrobex.configuration.DecryptMaskingApplicationInitializer.ENDPOINTS_CONFIGPROPS_KEYS_TO_SANITIZE;
import static com.tr.garrobex.configuration.DecryptMaskingApplicationInitializer.ENDPOINTS_ENV_KEYS_TO_SANITIZE;
import static com.tr.garrobex.configuration.DecryptMaskingApplicationInitializer.INJECTED_BOOTSTRAP_PROPERTY_SOURCE_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

public class DecryptMaskingApplicationInitializerTest {

    /**
     * The list that findsNestedKeysAndListsEachKeyOnce expects at the head of both settings; the
     * found keys follow it after a comma.
     */
    private static final String DEFAULT_KEYS = "password,secret,key,token,.*credentials.*,vcap_services";

    /**
     * JUnit 4 builds a new instance for each test method, so sources added by one test never reach
     * another.
     */
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final ConfigurableEnvironment environment = context.getEnvironment();
    private final MutablePropertySources sources = environment.getPropertySources();

    @Test
    public void injectsNothingWithoutCipherValues() {
        sources.addFirst(source("plain", "db.pass", "clear"));
        new DecryptMaskingApplicationInitializer().initialize(context);
        // The only added value lacks the {cipher} prefix, so the initializer must add no source
        // under the injected name.
        assertFalse(sources.contains(INJECTED_BOOTSTRAP_PROPERTY_SOURCE_NAME));
    }

    @Test
    public void findsNestedKeysAndListsEachKeyOnce() {
        CompositePropertySource composite = new CompositePropertySource("composite");
        // Putting the key one level down checks that the sources inside a composite are searched
        // too.
        composite.addPropertySource(source("nested", "db.pass", "{cipher}AAAA"));
        sources.addLast(composite);
        sources.addLast(source("first", "api.key", "{cipher}BBBB"));
        // api.key appears twice with different values but must be listed once, and the found keys
        // keep the order of the sources they first appear in: db.pass, then api.key.
        sources.addLast(source("second", "api.key", "{cipher}CCCC"));
        new DecryptMaskingApplicationInitializer().initialize(context);
        // Neither setting is given, so the actuator's default keys stay ahead of the found ones.
        assertEquals(DEFAULT_KEYS + ",db.pass,api.key", environment.getProperty(ENDPOINTS_ENV_KEYS_TO_SANITIZE));
        assertEquals(DEFAULT_KEYS + ",db.pass,api.key", environment.getProperty(ENDPOINTS_CONFIGPROPS_KEYS_TO_SANITIZE));
    }

    @Test
    public void extendsTheSettingOfTheSourceThatWins() {
        sources.addLast(source("application", ENDPOINTS_ENV_KEYS_TO_SANITIZE, "password,token"));
        // addLast puts application ahead of defaults in precedence, so its list is the one
        // extended, and neither "other" nor the default keys appear.
        sources.addLast(source("defaults", ENDPOINTS_ENV_KEYS_TO_SANITIZE, "other"));
        sources.addLast(source("secrets", "db.pass", "{cipher}AAAA"));
        new DecryptMaskingApplicationInitializer().initialize(context);
        assertEquals("password,token,db.pass", environment.getProperty(ENDPOINTS_ENV_KEYS_TO_SANITIZE));
    }

    private static MapPropertySource source(String name, String key, Object value) {
        return new MapPropertySource(name, Collections.singletonMap(key, value));
    }
}
