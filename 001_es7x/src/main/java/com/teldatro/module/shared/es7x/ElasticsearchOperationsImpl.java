/*
 * Stores, updates, deletes, fetches and searches Document models in Elasticsearch through a
 * RestHighLevelClient. Each model is turned into a JSON map by the injected JSONAccessor.
 * Single-document writes (save, update and upsert through update0) copy the server's index name,
 * version, sequence number and primary term back onto the model; save also copies the id. Models
 * read by list and page get these fields from the hits, so a later update0 can be made conditional
 * on them. The query-based update and delete methods run with conflicts set to "proceed", throw on
 * timeout, log only the first search failure, and either throw on bulk failures or report them by
 * id. Most methods log and rethrow through Util.convert2RuntimeException, but list, page, count
 * and search rethrow without logging.
 */
package com.teldatro.module.shared.es7x;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.PageModel;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.index.engine.VersionConflictEngineException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.ScrollableHitSource;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each method that contacts the server makes one blocking call with RequestOptions.DEFAULT. Apart
 * from the two injected fields the class holds no state, so calls do not depend on each other's
 * order.
 */
public class ElasticsearchOperationsImpl implements ElasticsearchOperations {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchOperationsImpl.class);

    /**
     * Every request in this class goes through this client. It is injected by type, so the context
     * has to resolve a single RestHighLevelClient bean.
     */
    @Autowired
    private RestHighLevelClient elasticsearchClient;

    /**
     * The bean named "ES_JSONAccessor" is used in both directions: format turns a model into JSON
     * text, and read parses text back either into a Map for request sources or into a model class
     * for responses. The format-then-read pair therefore decides which model fields reach the
     * stored document.
     */
    @Resource(name = "ES_JSONAccessor")
    private JSONAccessor jsonAccessor;

    /**
     * Indexes the whole model as a full document, replacing any stored document with the same id,
     * then writes the server's bookkeeping back onto the model. The model's seqNo and primaryTerm
     * are not sent, so the write is unconditional. A null model.id() lets Elasticsearch generate
     * an id.
     */
    @Override
    public <T extends Serializable> void save(String index, Document<T> model) {
        /*
         * id, docIndexName, ver, seqNo, primaryTerm
         */
        try {
            // The source is the Map produced by formatting the model and parsing it back, the same
            // route update0 and convert use, so all three see the same field set for a given
            // model.
            final IndexResponse indexResponse = elasticsearchClient.index(new IndexRequest(index)
                            .source(jsonAccessor.read(jsonAccessor.format(model)))
                            .id(model.id()),
                    RequestOptions.DEFAULT);
            final DocWriteResponse.Result result = indexResponse.getResult();
            if (result == DocWriteResponse.Result.CREATED) {
                // CREATED is the case in which model.id() may have been null and the server
                // generated the id, so the id is copied back. After UPDATED the id that was sent
                // is already on the model.
                model.id(indexResponse.getId());
                model.docIndexName(indexResponse.getIndex());
                model.ver(indexResponse.getVersion());
                model.seqNo(indexResponse.getSeqNo());
                model.primaryTerm(indexResponse.getPrimaryTerm());
            } else if (result == DocWriteResponse.Result.UPDATED || result == DocWriteResponse.Result.NOOP) {
                model.docIndexName(indexResponse.getIndex());
                model.ver(indexResponse.getVersion());
                model.seqNo(indexResponse.getSeqNo());
                model.primaryTerm(indexResponse.getPrimaryTerm());
            } else {
                // Any other result becomes an exception that the catch block below logs and passes
                // to Util.convert2RuntimeException, the same route as client errors.
                throw new IllegalStateException("create error: " + JSONAccessor.impl().format(model));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Sends every model as an index request in one bulk call. Bulk items come back in request
     * order, so item i belongs to modelList.get(i). A failed item is recorded only by its position
     * and its model is left unchanged. A successful one gets its id and index name, but unlike
     * save no version, seqNo or primaryTerm is copied back.
     */
    @Override
    public <T extends Serializable> BulkSaveResponse bulkSave(String index, List<? extends Document<T>> modelList) {

        final BulkRequest bulkRequest = new BulkRequest();
        for (Document<T> document : modelList) {
            IndexRequest indexRequest = new IndexRequest(index)
                    .source(jsonAccessor.read(jsonAccessor.format(document)))
                    .id(document.id());
            bulkRequest.add(indexRequest);
        }

        final BulkSaveResponse bulkSaveResponse = new BulkSaveResponse();
        try {
            final BulkResponse bulkResponse = elasticsearchClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            final BulkItemResponse[] items = bulkResponse.getItems();
            for (int i = 0; i < items.length; i++) {
                final BulkItemResponse item = items[i];
                // A failure on one item does not fail the call; callers find failed positions only
                // in the returned BulkSaveResponse.
                if (item.getFailure() != null) {
                    bulkSaveResponse.fail(i);
                } else {
                    bulkSaveResponse.success(i, item.getId(), item.getIndex());
                    modelList.get(i).id(item.getId());
                    modelList.get(i).docIndexName(item.getIndex());
                }
            }

            return bulkSaveResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Fails fast on a null id. When the model carries a seqNo from an earlier read or write, the
     * update becomes conditional.
     */
    @Override
    public <T extends Serializable> void update(String index, Document<T> model) {
        this.update0(index, model, false);
    }

    /**
     * Shared by update and upsert. The model is sent as a partial document that Elasticsearch
     * merges into the stored source, so fields missing from the serialized map keep their stored
     * values. The caller must supply a non-null id unless upserting.
     */
    private <T extends Serializable> void update0(String index, Document<T> model, boolean upsert) {
        if (!upsert && model.id() == null) {
            throw new RuntimeException("id is missing: null , index: " + index);
        }

        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.id(model.id());
        updateRequest.index(index);

        // Both branches send the same doc. docAsUpsert makes Elasticsearch insert that doc as a
        // new document when the id does not exist, instead of answering not found.
        if (upsert) {
            updateRequest.doc(jsonAccessor.read(jsonAccessor.format(model)));
            updateRequest.docAsUpsert(true);
        } else {
            updateRequest.doc(jsonAccessor.read(jsonAccessor.format(model)));
        }

        // Without a seqNo condition, the server re-reads and re-applies the doc up to 3 times when
        // a concurrent write changes the document between its read and its write.
        updateRequest.retryOnConflict(3);
        // Zero or negative means the model carries no value from an earlier write or hit, so the
        // condition is left off and the write is unconditional. A document whose real sequence
        // number is 0 is therefore also written without the seqNo condition. Elasticsearch takes
        // the primary term only together with the seqNo, a conditional write is not retried, and
        // an upsert takes no condition at all.
        if (!upsert && model.primaryTerm() > 0L && model.seqNo() > 0L) {
            updateRequest.setIfPrimaryTerm(model.primaryTerm());
        }

        // Example: a model listed with seqNo 5 and primaryTerm 2 sends if_seq_no=5 and
        // if_primary_term=2 with no retries. If another write has already moved the document to
        // seqNo 6, the server rejects the update as a version conflict.
        if (!upsert && model.seqNo() > 0L) {
            updateRequest.setIfSeqNo(model.seqNo());
            updateRequest.retryOnConflict(0);
        }

        try {
            final UpdateResponse response = elasticsearchClient.update(updateRequest, RequestOptions.DEFAULT);
            final DocWriteResponse.Result result = response.getResult();
            if (result == DocWriteResponse.Result.NOT_FOUND) {
                throw new RuntimeException("id is missing: " + model.id() + " , index: " + index);
            } else if (result == DocWriteResponse.Result.CREATED || result == DocWriteResponse.Result.UPDATED) {
                // After CREATED or UPDATED the new seqNo, primaryTerm and version are stored, so a
                // second update with the same model is conditioned on this write rather than the
                // earlier one. A NOOP result, where the doc equals the stored source, leaves the
                // model's values untouched.
                model.docIndexName(response.getIndex());
                model.primaryTerm(response.getPrimaryTerm());
                model.seqNo(response.getSeqNo());
                model.ver(response.getVersion());
            } else {
                // ignore
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        } catch (VersionConflictEngineException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (ElasticsearchException e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * No id check and no seqNo condition: the call creates the document or merges into it
     * unconditionally, retrying up to 3 times on conflict.
     */
    @Override
    public <T extends Serializable> void upsert(String index, Document<T> model) {
        this.update0(index, model, true);
    }

    /**
     * Merges the given fields into the stored document with this id. There is no seqNo condition,
     * so concurrent writers are settled by the 3 retries and the last write wins. No model is
     * involved, so nothing is copied back.
     */
    @Override
    public void updatePartOfDoc(String index, String id, Map<String, Object> data) {
        if (Util.isEmpty(id)) {
            throw new RuntimeException("id is missing: null , index: " + index);
        }

        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.id(id);
        updateRequest.index(index);
        // data becomes the partial doc as given, without passing through jsonAccessor, so its
        // values must already be types the client can write as JSON.
        updateRequest.doc(data);
        updateRequest.retryOnConflict(3);

        try {
            final UpdateResponse response = elasticsearchClient.update(updateRequest, RequestOptions.DEFAULT);
            final DocWriteResponse.Result result = response.getResult();
            if (result == DocWriteResponse.Result.NOT_FOUND) {
                throw new RuntimeException("id is missing: " + id + " , index: " + index);
            } else if (result == DocWriteResponse.Result.CREATED) {
                // no opt
            } else {
                // ignore
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        } catch (VersionConflictEngineException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (ElasticsearchException e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Runs a server-side script against the single document with this id. The supplier is called
     * once, here; on a conflict retry Elasticsearch re-runs the same script against the newer
     * source. Unlike the Map overload, there is no empty-id check.
     */
    @Override
    public void updatePartOfDoc(String index, String id, Supplier<Script> scriptSupplier) {
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.id(id);
        updateRequest.index(index);
        updateRequest.script(scriptSupplier.get());
        updateRequest.retryOnConflict(3);

        try {
            final UpdateResponse response = elasticsearchClient.update(updateRequest, RequestOptions.DEFAULT);
            final DocWriteResponse.Result result = response.getResult();
            if (result == DocWriteResponse.Result.NOT_FOUND) {
                throw new RuntimeException("id is missing: " + id + " , index: " + index);
            } else {
                // ignore
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        } catch (ElasticsearchException e) {
            // With the REST client a missing document arrives as an exception with status 404.
            // Here it is mapped to the same "id is missing" message as a NOT_FOUND result, and any
            // other failure is rethrown.
            if (e.status() == RestStatus.NOT_FOUND) {
                throw new RuntimeException("id is missing: " + id + " , index: " + index);
            }
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Updates one document by id when the caller knows the alias or index names but not which
     * backing index holds it. Update-by-query with a term on _id runs the script on every match in
     * the named indices. An id that matches nothing is not an error, and the call returns
     * normally.
     */
    @Override
    public void updatePartOfDocInMultiIndex(String id, Supplier<Script> scriptSupplier, String... alias) {
        if (Util.isEmpty(id)) {
            throw new IllegalArgumentException("id is empty: " + id);
        }

        UpdateByQueryRequest updateByQueryRequest = new UpdateByQueryRequest(alias);
        updateByQueryRequest.setQuery(new TermQueryBuilder("_id", id));
        updateByQueryRequest.setScript(scriptSupplier.get());
        // "proceed" makes a document that changed during the run count as a version conflict
        // instead of aborting the whole request.
        updateByQueryRequest.setConflicts("proceed");

        try {
            final BulkByScrollResponse response = elasticsearchClient.updateByQuery(updateByQueryRequest, RequestOptions.DEFAULT);
            // A timed-out run may already have updated some documents; the method throws anyway.
            if (response.isTimedOut()) {
                throw new RuntimeException("timeout: " + id);
            }

            List<ScrollableHitSource.SearchFailure> searchFailures = response.getSearchFailures();
            List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();

            // Search failures are only logged, and only the first is shown, so shards that could
            // not be searched can leave matches untouched without raising an exception.
            if (Util.isNotEmpty(searchFailures)) {
                final ScrollableHitSource.SearchFailure searchFailure = searchFailures.getFirst();
                log.error(searchFailure.getStatus() + " , searchFailures: " + searchFailure.getNodeId() + ":"
                        + searchFailure.getShardId() + ":" + searchFailure.getIndex(), searchFailure);
            }
            // The throw sits inside the try, so the catch block below logs this failure a second
            // time before converting it.
            if (Util.isNotEmpty(bulkFailures)) {
                throw new RuntimeException("update error: " + id);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Works like the single-id variant for many ids, but item failures are returned as failed ids
     * in BulkUpdateResponse rather than thrown. Ids that match no document are neither updated nor
     * listed as failures. An empty list is rejected before any request is built.
     */
    @Override
    public BulkUpdateResponse updatePartOfDocInMultiIndex(List<String> idList,
                                                          Supplier<Script> scriptSupplier, String... alias) {

        if (Util.isEmpty(idList)) {
            throw new IllegalArgumentException("id is empty");
        }

        UpdateByQueryRequest updateByQueryRequest = new UpdateByQueryRequest(alias);
        updateByQueryRequest.setQuery(QueryBuilders.termsQuery("_id", idList));
        updateByQueryRequest.setScript(scriptSupplier.get());
        updateByQueryRequest.setConflicts("proceed");

        try {
            final BulkByScrollResponse response = elasticsearchClient.updateByQuery(updateByQueryRequest, RequestOptions.DEFAULT);
            if (response.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final BulkUpdateResponse bulkUpdateResponse = new BulkUpdateResponse();
            List<ScrollableHitSource.SearchFailure> searchFailures = response.getSearchFailures();
            List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
            if (Util.isNotEmpty(searchFailures)) {
                final ScrollableHitSource.SearchFailure searchFailure = searchFailures.getFirst();
                log.error(searchFailure.getStatus() + " , searchFailures: " + searchFailure.getNodeId() + ":"
                        + searchFailure.getShardId() + ":" + searchFailure.getIndex(), searchFailure);
            }
            for (BulkItemResponse.Failure bulkFailure : bulkFailures) {
                bulkUpdateResponse.fail(bulkFailure.getId());
            }

            return bulkUpdateResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * The caller supplies the query. Unlike the id overloads there is no empty check, so the query
     * alone bounds which documents the script touches across the named indices.
     */
    @Override
    public BulkUpdateResponse updatePartOfDocInMultiIndex(Supplier<BoolQueryBuilder> querySupplier,
                                                          Supplier<Script> scriptSupplier, String... alias) {
        UpdateByQueryRequest updateByQueryRequest = new UpdateByQueryRequest(alias);
        updateByQueryRequest.setQuery(querySupplier.get());
        updateByQueryRequest.setScript(scriptSupplier.get());
        updateByQueryRequest.setConflicts("proceed");

        try {
            final BulkByScrollResponse response = elasticsearchClient.updateByQuery(updateByQueryRequest, RequestOptions.DEFAULT);
            if (response.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final BulkUpdateResponse bulkUpdateResponse = new BulkUpdateResponse();
            List<ScrollableHitSource.SearchFailure> searchFailures = response.getSearchFailures();
            List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
            if (Util.isNotEmpty(searchFailures)) {
                final ScrollableHitSource.SearchFailure searchFailure = searchFailures.getFirst();
                log.error(searchFailure.getStatus() + " , searchFailures: " + searchFailure.getNodeId() + ":"
                        + searchFailure.getShardId() + ":" + searchFailure.getIndex(), searchFailure);
            }
            for (BulkItemResponse.Failure bulkFailure : bulkFailures) {
                bulkUpdateResponse.fail(bulkFailure.getId());
            }

            return bulkUpdateResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Deletes every document matching the caller's query in the named indices. It handles
     * timeouts, search failures and per-id failures the same way as the update-by-query methods.
     */
    @Override
    public BulkDeleteResponse deleteDocInMultiIndex(Supplier<BoolQueryBuilder> querySupplier, String... alias) {

        DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(alias);
        deleteByQueryRequest.setQuery(querySupplier.get());
        deleteByQueryRequest.setConflicts("proceed");

        try {
            final BulkByScrollResponse response = elasticsearchClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            if (response.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final BulkDeleteResponse bulkDeleteResponse = new BulkDeleteResponse();
            List<ScrollableHitSource.SearchFailure> searchFailures = response.getSearchFailures();
            List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
            if (Util.isNotEmpty(searchFailures)) {
                final ScrollableHitSource.SearchFailure searchFailure = searchFailures.getFirst();
                log.error(searchFailure.getStatus() + " , searchFailures: " + searchFailure.getNodeId() + ":"
                        + searchFailure.getShardId() + ":" + searchFailure.getIndex(), searchFailure);
            }
            for (BulkItemResponse.Failure bulkFailure : bulkFailures) {
                bulkDeleteResponse.fail(bulkFailure.getId());
            }

            return bulkDeleteResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Runs a request built entirely by the caller, but setConflicts("proceed") overwrites whatever
     * conflict mode the caller chose. This is the only variant that copies the counters. Example:
     * total 10, updated 8 and versionConflicts 2 means two matched documents were skipped because
     * they changed during the run.
     */
    @Override
    public BulkUpdateResponse updatePartOfDocInMultiIndex(UpdateByQueryRequest updateByQueryRequest) {
        try {
            updateByQueryRequest.setConflicts("proceed");
            final BulkByScrollResponse response = elasticsearchClient.updateByQuery(updateByQueryRequest, RequestOptions.DEFAULT);
            if (response.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final BulkUpdateResponse bulkUpdateResponse = new BulkUpdateResponse();
            bulkUpdateResponse.setTotal(response.getTotal());
            bulkUpdateResponse.setUpdated(response.getUpdated());
            bulkUpdateResponse.setVersionConflicts(response.getVersionConflicts());
            List<ScrollableHitSource.SearchFailure> searchFailures = response.getSearchFailures();
            List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
            if (Util.isNotEmpty(searchFailures)) {
                final ScrollableHitSource.SearchFailure searchFailure = searchFailures.getFirst();
                log.error(searchFailure.getStatus() + " , searchFailures: " + searchFailure.getNodeId() + ":"
                        + searchFailure.getShardId() + ":" + searchFailure.getIndex(), searchFailure);
            }
            for (BulkItemResponse.Failure bulkFailure : bulkFailures) {
                bulkUpdateResponse.fail(bulkFailure.getId());
            }

            return bulkUpdateResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Deletes by id across indices through delete-by-query, with no empty check on ids. Ids that
     * match nothing are not reported. Only IOException is caught, so a server error raised as the
     * unchecked ElasticsearchException propagates unwrapped and unlogged.
     */
    @Override
    public BulkDeleteResponse bulkDeleteInMultiIndex(List<String> ids, String... alias) {

        DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(alias);
        deleteByQueryRequest.setQuery(QueryBuilders.termsQuery("_id", ids));
        deleteByQueryRequest.setConflicts("proceed");

        try {
            final BulkByScrollResponse response = elasticsearchClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            if (response.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final BulkDeleteResponse bulkDeleteResponse = new BulkDeleteResponse();
            List<ScrollableHitSource.SearchFailure> searchFailures = response.getSearchFailures();
            List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
            if (Util.isNotEmpty(searchFailures)) {
                final ScrollableHitSource.SearchFailure searchFailure = searchFailures.getFirst();
                log.error(searchFailure.getStatus() + " , searchFailures: " + searchFailure.getNodeId() + ":"
                        + searchFailure.getShardId() + ":" + searchFailure.getIndex(), searchFailure);
            }
            if (Util.isNotEmpty(bulkFailures)) {
                for (BulkItemResponse.Failure bulkFailure : bulkFailures) {
                    bulkDeleteResponse.fail(bulkFailure.getId());
                }
            }

            return bulkDeleteResponse;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Direct get from one concrete index, returning null for a missing document. Only the id is
     * set from the response. docIndexName, version, seqNo and primaryTerm are not taken from the
     * GetResponse.
     */
    @Override
    public <M extends Document<?>> M get(String index, String id, Class<M> clazz) {
        final GetRequest getRequest = new GetRequest(index, id);
        try {
            final GetResponse response = elasticsearchClient.get(getRequest, RequestOptions.DEFAULT);
            if (!response.isExists()) {
                return null;
            } else {
                String source = response.getSourceAsString();
                M read = jsonAccessor.read(source, clazz);
                read.id(response.getId());
                return read;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Fetches all ids from one index or alias in a single mget round trip. Each id becomes one
     * item, so a repeated id yields two items and a found document can appear twice in list. Found
     * documents get their id and docIndexName but no version fields.
     */
    @Override
    public <M extends Document<?>> BulkGetResponse<M> mget(String indexOrAlias, Class<M> clazz, String... ids) {
        final MultiGetRequest multiGetRequest = new MultiGetRequest();
        try {
            for (String id : ids) {
                multiGetRequest.add(indexOrAlias, id);
            }

            final MultiGetResponse multiGetResponse = elasticsearchClient.mget(multiGetRequest, RequestOptions.DEFAULT);
            final BulkGetResponse<M> bulkGetResponse = new BulkGetResponse<>();
            // fail collects ids that were not found or whose item failed (a missing index, say).
            // list holds the found documents in response order, without gaps for the missing ones.
            bulkGetResponse.setFail(new ArrayList<>(0));
            // Presized to the request count, which is the most documents the list can hold.
            bulkGetResponse.setList(new ArrayList<>(ids.length));

            for (MultiGetItemResponse multiGetItemResponse : multiGetResponse) {
                final GetResponse getResponse = multiGetItemResponse.getResponse();
                // A failed item carries no GetResponse, so isFailed must be tested before
                // getResponse is used, and the id is taken from the item itself.
                if (multiGetItemResponse.isFailed()) {
                    bulkGetResponse.fail.add(multiGetItemResponse.getId());
                } else if (getResponse.isExists()) {
                    String source = getResponse.getSourceAsString();
                    M read = jsonAccessor.read(source, clazz);
                    read.id(getResponse.getId());
                    read.docIndexName(getResponse.getIndex());
                    bulkGetResponse.getList().add(read);
                } else {
                    bulkGetResponse.fail.add(getResponse.getId());
                }
            }

            return bulkGetResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Finds one document by id when it may live in any of several indices. The _id term is a
     * filter, so no scoring is done. If more than one index holds the id, the first hit returned
     * wins and the rest are dropped. The request asks for no version or seqNo, so the model
     * carries no concurrency values (see list).
     */
    @Override
    public <M extends Document<?>> M getInMultiIndex(String id, Class<M> clazz, String... alias) {

        final SearchRequest searchRequest = new SearchRequest(alias);
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.filter(QueryBuilders.termQuery("_id", id));
        searchSourceBuilder.query(boolQueryBuilder);
        searchRequest.source(searchSourceBuilder);
        List<M> list = this.list(searchRequest, clazz);

        return Util.isEmpty(list) ? null : list.getFirst();
    }

    @Override
    public <M extends Document<?>> List<M> list(SearchRequest searchRequest, Class<M> clazz) {
        try {
            final SearchResponse searchResponse = elasticsearchClient.search(searchRequest, RequestOptions.DEFAULT);
            // A timed-out search still returns partial hits; here that is treated as an error
            // rather than returned as a short list.
            if (searchResponse.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final RestStatus status = searchResponse.status();
            if (status != RestStatus.OK) {
                throw new RuntimeException("error: " + status);
            }

            SearchHits hits = searchResponse.getHits();
            List<M> list = new ArrayList<>();
            for (SearchHit hit : hits) {
                String source = hit.getSourceAsString();
                M read = jsonAccessor.read(source, clazz);
                read.id(hit.getId());
                read.docIndexName(hit.getIndex());
                read.ver(hit.getVersion());
                read.seqNo(hit.getSeqNo());
                read.primaryTerm(hit.getPrimaryTerm());
                list.add(read);
            }

            return list;
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    @Override
    public <M extends Document<?>> PageModel<M> page(SearchRequest searchRequest, Class<M> clazz) {
        try {
            final SearchResponse searchResponse = elasticsearchClient.search(searchRequest, RequestOptions.DEFAULT);
            if (searchResponse.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final RestStatus status = searchResponse.status();
            if (status != RestStatus.OK) {
                throw new RuntimeException("error: " + status);
            }

            SearchHits hits = searchResponse.getHits();

            List<M> list = new ArrayList<>();
            for (SearchHit hit : hits) {
                String source = hit.getSourceAsString();
                M read = jsonAccessor.read(source, clazz);
                read.id(hit.getId());
                read.docIndexName(hit.getIndex());
                read.ver(hit.getVersion());
                read.seqNo(hit.getSeqNo());
                read.primaryTerm(hit.getPrimaryTerm());
                list.add(read);
            }

            final PageModel<M> pageModel = new PageModel<>();
            // In Elasticsearch 7 the total is exact only up to 10,000 hits by default and is a
            // lower bound beyond that, unless the request sets trackTotalHits(true). With
            // trackTotalHits(false), getTotalHits() returns null and this line throws inside the
            // try.
            pageModel.setTotal(hits.getTotalHits().value);
            pageModel.setData(list);

            return pageModel;
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Unlike the search methods there is no timeout check; only a non-OK status is rejected.
     */
    @Override
    public long count(CountRequest countRequest) {
        try {
            final CountResponse countResponse = elasticsearchClient.count(countRequest, RequestOptions.DEFAULT);

            final RestStatus status = countResponse.status();
            if (status != RestStatus.OK) {
                throw new RuntimeException("error: " + status);
            }

            return countResponse.getCount();
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Returns the raw response for callers that need more than mapped hits, such as aggregations
     * or a scroll id, after the same timeout and status checks as list.
     */
    @Override
    public SearchResponse search(SearchRequest searchRequest) {
        try {
            final SearchResponse searchResponse = elasticsearchClient.search(searchRequest, RequestOptions.DEFAULT);
            if (searchResponse.isTimedOut()) {
                throw new RuntimeException("timeout");
            }

            final RestStatus status = searchResponse.status();
            if (status != RestStatus.OK) {
                throw new RuntimeException("error: " + status);
            }

            return searchResponse;
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Deleting an id that does not exist produces a normal bulk item with result NOT_FOUND and no
     * failure, so such ids are not reported. Only items that failed are reported, each by the id
     * it carries.
     */
    @Override
    public BulkDeleteResponse bulkDelete(String index, List<String> ids) {
        final BulkRequest bulkRequest = new BulkRequest();
        for (String id : ids) {
            bulkRequest.add(new DeleteRequest(index, id));
        }

        try {
            final BulkDeleteResponse bulkDeleteResponse = new BulkDeleteResponse();
            final BulkResponse bulkResponse = elasticsearchClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            BulkItemResponse[] items = bulkResponse.getItems();
            for (BulkItemResponse item : items) {
                if (item.getFailure() != null) {
                    bulkDeleteResponse.fail(item.getId());
                }
            }

            return bulkDeleteResponse;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Lists the concrete indices behind an alias and marks the one that takes writes. The response
     * map is keyed by concrete index, and each key becomes one AliasIndex. Example: an alias over
     * idx-a with is_write_index true and idx-b with it unset yields idx-a as write and idx-b as
     * not.
     */
    @Override
    public List<AliasIndex> backingIndex(String alias) {
        final List<AliasIndex> aliasIndexList = new ArrayList<>();
        try {
            final GetAliasesRequest getAliasesRequest = new GetAliasesRequest();
            getAliasesRequest.aliases(alias);
            final GetAliasesResponse aliasesResponse = elasticsearchClient.indices().getAlias(getAliasesRequest, RequestOptions.DEFAULT);
            Map<String, Set<AliasMetadata>> aliases = aliasesResponse.getAliases();
            for (Map.Entry<String, Set<AliasMetadata>> entry : aliases.entrySet()) {
                final String index = entry.getKey();
                final AliasIndex aliasIndex = new AliasIndex();
                aliasIndex.setIndex(index);
                for (AliasMetadata aliasMetadata : entry.getValue()) {
                    // writeIndex is a nullable Boolean, null when the flag was never set on the
                    // alias. Elasticsearch then writes to the alias's index if it has only one, so
                    // that index is reported as write; with several, write is left false.
                    if (aliasMetadata.writeIndex() != null ? aliasMetadata.writeIndex() : aliases.size() == 1) {
                        aliasIndex.setWrite(true);
                    }
                }
                aliasIndexList.add(aliasIndex);
            }

            return aliasIndexList;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Fetches the next page of a scroll started through search. The caller carries the scroll id
     * from each response to the next request. Unlike search, no timeout or status check is made.
     */
    @Override
    public SearchResponse scroll(SearchScrollRequest searchScrollRequest) {
        try {
            return elasticsearchClient.scroll(searchScrollRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Frees the server-side scroll context, which otherwise lives until its keep-alive expires.
     */
    @Override
    public ClearScrollResponse clearScroll(ClearScrollRequest clearScrollRequest) {
        try {
            return elasticsearchClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Delegates to the same accessor that builds request sources, so the output matches what is
     * stored.
     */
    @Override
    public String format(Object object) {
        return this.jsonAccessor.format(object);
    }

    @Override
    public Map<String, Object> read(String json) {
        return this.jsonAccessor.read(json);
    }

    @Override
    public Map<String, Object> convert(Object object) {
        // Round trip through JSON text, giving the same Map that save and update0 send as the
        // document source for a model.
        return this.read(this.format(object));
    }
}
