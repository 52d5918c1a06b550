package com.teldatro.module.shared.es7x;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

/**
 * Does what SpringElasticsearchManager does, but wraps a SimpleILMElasticsearchManager and is
 * typed as ILMElasticsearchManager, so callers get reversed-order backing index lists. Its
 * PostConstruct hook is empty.
 */
@Slf4j
public class SpringILMElasticsearchManager extends ElasticsearchManagerProxy implements ILMElasticsearchManager {

    private final SimpleILMElasticsearchManager simpleIlmElasticsearchManager;

    public SpringILMElasticsearchManager(
            SimpleILMElasticsearchManager simpleIlmElasticsearchManager
    ) {
        this.simpleIlmElasticsearchManager = simpleIlmElasticsearchManager;
    }

    @PostConstruct
    private void post() {
    }

    @Override
    protected ElasticsearchManager manager() {
        return this.simpleIlmElasticsearchManager;
    }
}
