/*
 * Creates six named JCache caches whenever Spring Boot customizes the JCache CacheManager, all
 * with identical settings: each entry expires thirty minutes after it was last created, read or
 * updated, entries are held by reference instead of copied, and statistics are collected.
 */
package com.dortevan.contentextract.staging.config;

import java.util.concurrent.TimeUnit;

import javax.cache.CacheManager;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.Duration;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.springframework.boot.autoconfigure.cache.JCacheManagerCustomizer;
import org.springframework.stereotype.Component;

@Component
public final class CachingSetup implements JCacheManagerCustomizer {

	@Override
	public void customize(CacheManager cacheManager) {
		// Because store-by-value is off, a caller that mutates an object it got from one of these
		// caches also changes the cached entry. createCache rejects a name that already exists in
		// the manager, so each name may be created only once.
		cacheManager.createCache("rules", new MutableConfiguration<>().setExpiryPolicyFactory(
				TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 30L))).setStoreByValue(false)
				.setStatisticsEnabled(true));
		cacheManager.createCache("rates", new MutableConfiguration<>().setExpiryPolicyFactory(
				TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 30L))).setStoreByValue(false)
				.setStatisticsEnabled(true));
		cacheManager.createCache("ratetiers", new MutableConfiguration<>().setExpiryPolicyFactory(
				TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 30L))).setStoreByValue(false)
				.setStatisticsEnabled(true));
		cacheManager.createCache("productcategory", new MutableConfiguration<>().setExpiryPolicyFactory(
				TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 30L))).setStoreByValue(false)
				.setStatisticsEnabled(true));
		cacheManager.createCache("companies", new MutableConfiguration<>().setExpiryPolicyFactory(
				TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 30L))).setStoreByValue(false)
				.setStatisticsEnabled(true));
		cacheManager.createCache("authorities", new MutableConfiguration<>().setExpiryPolicyFactory(
				TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 30L))).setStoreByValue(false)
				.setStatisticsEnabled(true));
	}
}
