/*
 * Claims only the health endpoint under the management context path at order 1, with no
 * authorization rules or user. Requests to it are therefore matched here before the order-10
 * actuator chain, which would otherwise ask for ADMIN credentials.
 */
package com.dortevan.contentextract.staging.config.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Security configuration for the health actuators end point
 */
@Configuration
@EnableWebSecurity
@Order(1)
public class SecurityConfigurationActuatorsHealth extends WebSecurityConfigurerAdapter {

  @Value("${management.context-path: /actuators}")
  private String managementContextPath;

  @Override
  protected void configure(HttpSecurity http) {
    // A pattern without a wildcard matches this exact path only.
    http.antMatcher(managementContextPath + "/health");
  }
}
