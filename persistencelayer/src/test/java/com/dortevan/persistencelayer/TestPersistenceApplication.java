package com.dortevan.persistencelayer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.convert.threeten.Jsr310JpaConverters;

/**
 * Test context of this module: the persistence-layer configuration found by the component scan,
 * plus Jsr310JpaConverters for LocalDateTime columns, as the staging application scans it.
 */
@SpringBootApplication
@EntityScan(basePackageClasses = Jsr310JpaConverters.class)
public class TestPersistenceApplication {
}
