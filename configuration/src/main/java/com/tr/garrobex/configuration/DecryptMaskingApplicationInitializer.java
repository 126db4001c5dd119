/*
 * Scans every enumerable property source in the context's environment for values that begin with
 * {cipher} and collects their keys in first-seen order. If any are found, the env and configprops
 * sanitize settings are each rebuilt from their current value, or the actuator default, plus those
 * keys, and joined back into comma-separated strings. Both settings go into one map-backed source.
 * That source is added at the front of the property sources of this context and of each ancestor
 * context with a configurable environment, so there it outranks every other source. When no
 * encrypted value is found, nothing is changed.
 */
package com.tr.garrobex.configuration;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.SystemEnvironmentPropertySource;

/**
 * Adds the keys of encrypted ({cipher}) properties to the actuator keys-to-sanitize settings,
 * so their values are masked in actuator output.
 */
public class DecryptMaskingApplicationInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(DecryptMaskingApplicationInitializer.class);

    public static final String ENDPOINTS_ENV_KEYS_TO_SANITIZE = "endpoints.env.keys-to-sanitize";
    /**
     * addFirst removes any source already registered under this name before adding, so running
     * again replaces the injected source rather than stacking copies.
     */
    public static final String INJECTED_BOOTSTRAP_PROPERTY_SOURCE_NAME = "injectedBootstrap";
    public static final String ENDPOINTS_CONFIGPROPS_KEYS_TO_SANITIZE = "endpoints.configprops.keys-to-sanitize";

    /**
     * The actuator's own keys-to-sanitize, which apply while a setting is not given.
     */
    private static final String DEFAULT_KEYS_TO_SANITIZE = "password,secret,key,token,.*credentials.*,vcap_services";

    /**
     * Lower order values run first, so initializers ordered below this value run before this one.
     */
    private int order = Ordered.HIGHEST_PRECEDENCE + 16;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        logger.info("DecryptMaskingApplicationInitializer, initializing");

        ConfigurableEnvironment environment = applicationContext.getEnvironment();

        MutablePropertySources propertySources = environment.getPropertySources();

        Set<String> foundKeys = findKeys(propertySources);

        // Skipping the empty case also keeps fromSetToString from being given an empty set, where
        // removing the last character would have no character to remove.
        if (!foundKeys.isEmpty()) {

            // Each setting is resolved on its own, so a value given for one does not carry over to
            // the other.
            Set<String> envSet = resolveWholeSanitizeSet(ENDPOINTS_ENV_KEYS_TO_SANITIZE, propertySources, foundKeys);
            Set<String> configSet = resolveWholeSanitizeSet(ENDPOINTS_CONFIGPROPS_KEYS_TO_SANITIZE, propertySources, foundKeys);

            Map<String, Object> map = new LinkedHashMap<>();

            String overriddenEnvString = fromSetToString(envSet);
            map.put(ENDPOINTS_ENV_KEYS_TO_SANITIZE, overriddenEnvString);
            logger.info("DecryptMaskingApplicationInitializer overridden " + ENDPOINTS_ENV_KEYS_TO_SANITIZE + " = " + overriddenEnvString);

            String overriddenConfigString = fromSetToString(configSet);
            map.put(ENDPOINTS_CONFIGPROPS_KEYS_TO_SANITIZE, overriddenConfigString);
            logger.info("DecryptMaskingApplicationInitializer overridden " + ENDPOINTS_CONFIGPROPS_KEYS_TO_SANITIZE + " = " + overriddenConfigString);

            // SystemEnvironmentPropertySource is map-backed and also answers dotted names asked
            // for in underscore or upper-case form.
            insert(applicationContext, new SystemEnvironmentPropertySource(INJECTED_BOOTSTRAP_PROPERTY_SOURCE_NAME, map));

        }

    }

    private Set<String> findKeys(PropertySources propertySources) {

        Set<String> found = new LinkedHashSet<>();

        for (PropertySource<?> source : propertySources) {
            findKeys(found, source);
        }

        return found;
    }

    /**
     * Only sources that can list their property names are scanned here; other kinds of source are
     * passed over.
     */
    private void findKeys(Set<String> found, PropertySource<?> source) {

        if (source instanceof EnumerablePropertySource) {

            EnumerablePropertySource<?> enumerable = (EnumerablePropertySource<?>) source;

            for (String key : enumerable.getPropertyNames()) {
                // The value is read from this source, not through the environment, so a key is
                // still caught when a higher-ranked source shadows it with a plain value.
                Object property = source.getProperty(key);
                if (property != null) {
                    String value = property.toString();
                    // Any non-null value is tested by its string form, so a value such as
                    // "{cipher}abc" marks its key.
                    if (value.startsWith("{cipher}")) {
                        // The set keeps a single copy of a key that several sources list, at the
                        // position where it was first met.
                        found.add(key);
                        logger.debug("DecryptMaskingApplicationInitializer Encrypted Key --> " + key);
                    }
                }
            }

        } else if (source instanceof CompositePropertySource) {
            for (PropertySource<?> nested : ((CompositePropertySource) source).getPropertySources()) {
                findKeys(found, nested);
            }
        }
    }

    private String fromSetToString(Set<String> set) {
        StringBuilder builder = new StringBuilder();
        for (String key : set) {
            builder.append(key).append(',');
        }
        // Drops the trailing comma: {password, db.password} builds "password,db.password," and
        // becomes "password,db.password"; the set must not be empty.
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Keeps the existing comma-separated entries first, then appends the found keys, and
     * duplicates collapse. For example, "password,secret" plus {db.password, secret} gives
     * password, secret, db.password. With no existing value, the actuator's default keys are
     * kept first.
     */
    private Set<String> resolveWholeSanitizeSet(String name, PropertySources propertySources, Set<String> foundKeys) {
        String foundProp = getProperty(name, propertySources);
        if (foundProp == null) {
            foundProp = DEFAULT_KEYS_TO_SANITIZE;
        }

        Set<String> whole = new LinkedHashSet<>();
        // The split is on bare commas with no trimming, so "a, b" yields the entries "a" and " b".
        whole.addAll(Arrays.asList(foundProp.split(",")));
        whole.addAll(foundKeys);
        return whole;
    }

    /**
     * Looks only at enumerable sources and returns null when none of them lists the name. The
     * first source that lists it wins, as in the environment itself.
     */
    private String getProperty(String name, PropertySources propertySources) {
        for (PropertySource<?> source : propertySources) {
            if (source instanceof EnumerablePropertySource) {

                EnumerablePropertySource<?> enumerable = (EnumerablePropertySource<?>) source;

                for (String key : enumerable.getPropertyNames()) {
                    if (name.equals(key)) {
                        // The value is cast to String, so a non-string value under this name fails
                        // with ClassCastException.
                        return (String) source.getProperty(name);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks from this context up through each parent, so the parent contexts get the same masking
     * settings.
     */
    private void insert(ApplicationContext applicationContext, PropertySource<?> propertySource) {

        ApplicationContext parent = applicationContext;

        while (parent != null) {
            if (parent.getEnvironment() instanceof ConfigurableEnvironment) {

                ConfigurableEnvironment mutable = (ConfigurableEnvironment) parent.getEnvironment();
                insert(mutable.getPropertySources(), propertySource);
            }
            parent = parent.getParent();
        }

    }

    private void insert(MutablePropertySources propertySources, PropertySource<?> propertySource) {

        propertySources.addFirst(propertySource);
    }

    @Override
    public int getOrder() {
        return order;
    }

    /**
     * Moves this initializer among the others; a smaller value makes it run earlier.
     */
    public void setOrder(int order) {
        this.order = order;
    }

}
