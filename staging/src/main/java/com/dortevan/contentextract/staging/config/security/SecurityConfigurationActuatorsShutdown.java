/*
 * Guards the shutdown path under the management context path with its own filter chain at order 3,
 * so it is matched before the general actuator chain at order 10. When actuatorAuth.enable is
 * true, one in-memory ADMIN user is registered, and shutdown requests need that role over HTTP
 * Basic. CSRF is disabled in both branches.
 */
package com.dortevan.contentextract.staging.config.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Security configuration for the shutdown actuators end point
 */
@Configuration
@EnableWebSecurity
@Order(3)
public class SecurityConfigurationActuatorsShutdown extends WebSecurityConfigurerAdapter {

  @Value("${management.context-path: /actuators}")
  private String managementContextPath;
  @Value("${actuatorAuth.enable: true}")
  private Boolean actuatorAuthEnable;
  @Value("${actuatorAuth.username}")
  private String actuatorAuthUserName;
  @Value("${actuatorAuth.password}")
  private String actuatorAuthPassword;

  private static final String USER_ROLE = "ADMIN";

  /**
   * A user is registered only when actuatorAuth.enable is true. A null flag counts as false.
   */
  @Override
  protected void configure(AuthenticationManagerBuilder auth) throws Exception {
    if (Boolean.TRUE.equals(actuatorAuthEnable)) {
      auth.inMemoryAuthentication().withUser(actuatorAuthUserName)
          .password(actuatorAuthPassword)
          .roles(USER_ROLE);
    }
  }

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    if (Boolean.TRUE.equals(actuatorAuthEnable)) {
      http
          .antMatcher(managementContextPath + "/shutdown").csrf().disable()
          .authorizeRequests()
          .antMatchers(managementContextPath + "/**").hasRole(USER_ROLE)
          .and()
          .httpBasic();
    } else {
      // With auth disabled, shutdown has no login and no CSRF check.
      http.antMatcher(managementContextPath + "/shutdown").csrf().disable();
    }
  }
}
