/*
 * Marker type; adds nothing to ElasticsearchManager's own methods.
 */
package com.teldatro.module.shared.es7x;

public interface ILMElasticsearchManager extends ElasticsearchManager {
}
