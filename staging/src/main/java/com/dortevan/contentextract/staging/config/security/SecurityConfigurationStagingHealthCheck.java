/*
 * Claims the fixed path /actuators/staginghealthcheck at order 4 with no authorization rules, so
 * it is matched here before the order-10 actuator chain and asks for no login.
 */
package com.dortevan.contentextract.staging.config.security;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Security configuration for the health check actuators end point
 */
@Configuration
@EnableWebSecurity
@Order(4)
public class SecurityConfigurationStagingHealthCheck extends WebSecurityConfigurerAdapter {

  @Override
  protected void configure(HttpSecurity http) {
    // Unlike the other actuator chains, this one ignores actuatorAuth.enable.
    http.antMatcher("/actuators/staginghealthcheck");
  }
}
