/*
 * Declares the Elasticsearch operations the rest of the module uses: saving, updating, upserting
 * and partially updating documents in one or several indices, deleting by ids or by a bool query,
 * fetching by id, searching, counting, scrolling, and listing an alias's backing indices. The
 * nested classes carry per-document results back from the bulk calls. SimpleElasticsearchManager
 * relies on backingIndex(alias), copying each AliasIndex's name and write flag when it rebuilds
 * its cached view of an alias.
 */
package com.teldatro.module.shared.es7x;

import com.teldatro.kernel.shared.OnlyTest;
import com.teldatro.module.shared.PageModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Data;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;

public interface ElasticsearchOperations {

    <T extends Serializable> void save(String index, Document<T> model);

    <T extends Serializable> BulkSaveResponse bulkSave(String index, List<? extends Document<T>> modelList);

    <T extends Serializable> void update(String index, Document<T> model);

    <T extends Serializable> void upsert(String index, Document<T> model);

    /**
     * Merges the given field map into one existing document, while the next overload applies a
     * script to it instead.
     */
    void updatePartOfDoc(String index, String id, Map<String, Object> doc);

    void updatePartOfDoc(String index, String id, Supplier<Script> script);

    /**
     * The multi-index overloads take the target indices last as varargs, and select documents by
     * one id, by a list of ids, or by a bool query.
     */
    void updatePartOfDocInMultiIndex(String id, Supplier<Script> script, String... indices);

    BulkUpdateResponse updatePartOfDocInMultiIndex(List<String> ids, Supplier<Script> script, String... indices);

    BulkUpdateResponse updatePartOfDocInMultiIndex(Supplier<BoolQueryBuilder> boolQuery, Supplier<Script> script, String... indices);

    /**
     * @param request 允许手动指定refresh,slice等信息
     * @return BulkUpdateResponse
     */
    BulkUpdateResponse updatePartOfDocInMultiIndex(UpdateByQueryRequest request);

    BulkDeleteResponse bulkDeleteInMultiIndex(List<String> ids, String... indices);

    BulkDeleteResponse deleteDocInMultiIndex(Supplier<BoolQueryBuilder> boolQuery, String... indices);

    /**
     * @param index 索引名称
     * @param id    文档id
     * @param clazz 文档类型
     * @return M
     */
    <M extends Document<?>> M get(String index, String id, Class<M> clazz);

    /**
     * Marked OnlyTest, unlike the single-document get above.
     */
    @OnlyTest
    <M extends Document<?>> BulkGetResponse<M> mget(String index, Class<M> clazz, String... ids);

    /**
     * @param id      文档id
     * @param clazz   文档类型
     * @param indices 索引名称
     * @return M
     */
    <M extends Document<?>> M getInMultiIndex(String id, Class<M> clazz, String... indices);

    String format(Object model);

    Map<String, Object> read(String json);

    Map<String, Object> convert(Object model);

    <M extends Document<?>> List<M> list(SearchRequest request, Class<M> clazz);

    <M extends Document<?>> PageModel<M> page(SearchRequest request, Class<M> clazz);

    long count(CountRequest request);

    SearchResponse search(SearchRequest request);

    BulkDeleteResponse bulkDelete(String index, List<String> ids);

    List<AliasIndex> backingIndex(String alias);

    SearchResponse scroll(SearchScrollRequest request);

    ClearScrollResponse clearScroll(ClearScrollRequest request);

    /**
     * One backing index of an alias. The write flag marks the index that
     * SimpleElasticsearchManager reports as the alias's write index.
     */
    @Data
    class AliasIndex {
        private String index;
        private boolean write;
    }

    /**
     * total, updated and versionConflicts are plain counters. fail collects ids and keeps
     * duplicates, because it is a list.
     */
    @Data
    class BulkUpdateResponse {
        private long total;
        private long updated;
        private long versionConflicts;
        /**
         * Created non-null so fail(id) can append without a null check.
         */
        List<String> fail = new ArrayList<>();

        public void fail(String id) {
            this.fail.add(id);
        }
    }

    @Data
    class BulkDeleteResponse {
        List<String> fail = new ArrayList<>();

        public void fail(String id) {
            this.fail.add(id);
        }

    }

    /**
     * Results are keyed by the int the caller passes to success or fail. docIndexNameMap is only
     * filled by the three-argument success, so it can hold fewer keys than success.
     */
    @Data
    class BulkSaveResponse {
        List<Integer> fail;
        Map<Integer, String> success;
        Map<Integer, String> docIndexNameMap;

        public BulkSaveResponse() {
            this.fail = new ArrayList<>();
            this.success = new HashMap<>();
            this.docIndexNameMap = new HashMap<>();
        }

        public void success(int i, String id) {
            this.success.put(i, id);
        }

        public void success(int i, String id, String docIndexName) {
            success(i, id);
            this.docIndexNameMap.put(i, docIndexName);
        }

        public void fail(int i) {
            this.fail.add(i);
        }
    }

    /**
     * The constructor creates fail but not list, so list stays null until a setter assigns it.
     */
    @Data
    class BulkGetResponse<M> {
        List<String> fail;
        List<M> list;

        public BulkGetResponse() {
            this.fail = new ArrayList<>();
        }
    }
}
