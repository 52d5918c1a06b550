package com.teldatro.module.shared.es7x;

import java.util.List;

/**
 * Called when a manager reads an alias anew; the entry it gives (or null for none) is kept under
 * its key with the alias.
 */
public interface AliasIndexRefreshListener {

    Entry on(String alias, List<ElasticsearchOperations.AliasIndex> aliasIndexList);
}
