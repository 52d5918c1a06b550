/*
 * Hands the injected SimpleElasticsearchManager to ElasticsearchManagerProxy through the manager()
 * override, so the proxy's calls go to that instance. The PostConstruct hook is empty.
 */
package com.teldatro.module.shared.es7x;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SpringElasticsearchManager extends ElasticsearchManagerProxy {

    private final SimpleElasticsearchManager simpleElasticsearchManager;

    public SpringElasticsearchManager(
            SimpleElasticsearchManager simpleElasticsearchManager
    ) {
        this.simpleElasticsearchManager = simpleElasticsearchManager;
    }

    @PostConstruct
    private void post() {
    }

    @Override
    protected ElasticsearchManager manager() {
        return this.simpleElasticsearchManager;
    }

}
