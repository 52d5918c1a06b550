/*
 * Fixes the comparator to reversed natural string order, so backing index lists start with the
 * name that sorts highest, for example a-000002 before a-000001.
 */
package com.teldatro.module.shared.es7x;

import java.util.Comparator;
import java.util.List;

public class SimpleILMElasticsearchManager extends SimpleElasticsearchManager implements ILMElasticsearchManager {

    public SimpleILMElasticsearchManager(
            ElasticsearchOperations elasticsearchOperations,
            List<AliasIndexRefreshListener> aliasIndexRefreshListenerList
    ) {
        super(elasticsearchOperations, Comparator.<String>naturalOrder().reversed(), aliasIndexRefreshListenerList);
    }

}
