/*
 * Claims the fixed path /actuators/runstaging at order 2, before the order-10 chain for other
 * actuator paths. CSRF protection is off in both branches, so requests without a CSRF token are
 * not rejected. When actuatorAuth.enable is true, any request must log in over HTTP Basic as the
 * in-memory user built from the actuatorAuth properties.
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
 * Security configuration for the runstaging actuators end point
 */
@Configuration
@EnableWebSecurity
@Order(2)
public class SecurityConfigurationRunStaging extends WebSecurityConfigurerAdapter {

  @Value("${actuatorAuth.enable: true}")
  private Boolean actuatorAuthEnable;
  @Value("${actuatorAuth.username}")
  private String actuatorAuthUserName;
  @Value("${actuatorAuth.password}")
  private String actuatorAuthPassword;

  private static final String USER_ROLE = "ADMIN";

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
    // anyRequest().authenticated() accepts any logged-in user and does not check the ADMIN role
    // given to that user.
    if (Boolean.TRUE.equals(actuatorAuthEnable)) {
      http
          .antMatcher("/actuators/runstaging").csrf().disable()
          .authorizeRequests()
          .anyRequest()
          .authenticated()
          .and()
          .httpBasic();
    } else {
      http.antMatcher("/actuators/runstaging").csrf().disable();
    }
  }
}
