/*
 * Registers one KmsCryptor bean made with its no-argument constructor, so a default KMS client is
 * built when the context creates this bean, and logs that.
 */
package com.tr.garrobex.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomEncryptorBootstrapConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(CustomEncryptorBootstrapConfiguration.class);

    @Bean
    public KmsCryptor kmsCryptor() {
        logger.info("KmsCryptor initialized");
        return new KmsCryptor();
    }

}
