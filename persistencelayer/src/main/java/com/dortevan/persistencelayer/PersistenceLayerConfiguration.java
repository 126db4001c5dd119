package com.dortevan.persistencelayer;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Makes the DAOs and entities of this module known to the application that scans this package.
 */
@Configuration
@EnableJpaRepositories(basePackages = "com.dortevan.persistencelayer.daos")
@EntityScan("com.dortevan.persistencelayer.entities")
public class PersistenceLayerConfiguration {
}
