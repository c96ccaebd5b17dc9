/*
 * Boots the Spring Boot admin application, scanning components only in the listed packages. It
 * switches on asynchronous methods, scheduled tasks and Spring Retry. It also registers one retry
 * listener bean, which only logs and never changes how or whether an attempt is retried.
 */
package com.dortedex.aam.admin;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the admin web server.
 */
@Slf4j
@SpringBootApplication(scanBasePackages = { "com.dortedex.aam.admin", "cz.nn.admin.certificates", "cz.nn.nnmapper", "cz.nn.common", "stubs" })
@EnableAsync
@EnableScheduling
@EnableRetry
public class AamAdminApplication {

    public static void main(String[] args) {
        SpringApplication.run(AamAdminApplication.class, args);
    }

    /**
     * Logs each failed attempt of the {@code @Retryable(listeners = "retryLogger")} methods.
     */
    @Bean
    public RetryListener retryLogger() {
        // RetryListenerSupport already gives empty open and close callbacks, so only onError needs
        // overriding.
        return new RetryListenerSupport() {
            @Override
            public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback, Throwable throwable) {
                // Spring Retry counts the failure before calling listeners, so the first failed
                // attempt logs 1. toString gives the exception class and message without a stack
                // trace.
                log.warn("Retry {} failed: {}", context.getRetryCount(), throwable.toString());
            }
        };
    }
}
