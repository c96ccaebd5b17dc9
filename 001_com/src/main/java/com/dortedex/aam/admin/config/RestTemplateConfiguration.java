/*
 * Registers two separate RestTemplate beans, each a plain instance with default settings.
 */
package com.dortedex.aam.admin.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfiguration {

    @Bean
    @Primary
    public RestTemplate getRestTemplate() {
        return new RestTemplate();
    }

    /**
     * RestTemplate for revoking tokens at the identity server.
     */
    @Bean
    public RestTemplate revokeRestTemplate() {
        return new RestTemplate();
    }

}
