package com.dortevan.contentextract.staging;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.convert.threeten.Jsr310JpaConverters;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * This class contains all the necessary spring configuration annotations and the main method for staging application.
 * entityScan - Entity scan is enabled for the package of this class and for the Jsr310JpaConverters class
 *              to support LocalDateTime fields.
 * springBootApplication - Enables component scanner to search for all the spring managed beans under this package.
 * enableJpaRepositories - Enables JPA repository support for the entity repositories under this package.
 * enableTransactionManagement - Enables transaction management.
 * enableScheduling - Marks the spring configurator to look for methods annotated with "@Scheduled".
 * enableAsync - Enables running methods marked as "@Async" on a separate thread.
 * enableCaching - Enables Caching.
 * componentScan - Specifies the base package to look for spring managed configurations for this
 * application.
 */
@EntityScan(basePackageClasses = {StagingApplication.class, Jsr310JpaConverters.class})
@SpringBootApplication
@EnableJpaRepositories
@EnableTransactionManagement
@EnableScheduling
@EnableAsync(order = 10, proxyTargetClass = true)
@EnableCaching
@ComponentScan(basePackages = "com.dortevan")
public class StagingApplication {

    /*
     * This is the main method that bootstraps the spring application.
     */
    public static void main(String...args) {
        // Passing this class makes its annotations define the context, including the component
        // scan over all of com.dortevan. The args go to Spring Boot, so command-line options
        // such as --key=value can override properties.
        SpringApplication.run(StagingApplication.class, args);
    }

}
