/*
 * Starts one Elasticsearch node on a free port and builds a Spring context holding a
 * RestHighLevelClient aimed at it, a JSON accessor named ES_JSONAccessor and
 * ElasticsearchOperationsImpl. Each test then drives the operations bean against that node. The
 * node, context, client and ops are static and shared by every test, so the tests keep apart by
 * writing to their own index names. Searches and counts see writes only after an explicit index
 * refresh, which is why refresh calls sit between writing and querying. The last test builds an
 * alias by hand and checks what the managers keep between reads and when they read it again.
 */
package com.teldatro.module.shared.es7x;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.PageModel;
import com.teldatro.stubs.es.ElasticsearchNode;

import java.net.ServerSocket;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.http.HttpHost;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * ElasticsearchOperationsImpl and the alias managers, wired as the library expects, against a
 * real Elasticsearch 7.10.2 node started in this JVM.
 */
class ElasticsearchOperationsImplTest {

    /**
     * The test document: title and pages form the JSON body, and the id set through id() travels
     * beside it; with callSuper false, Lombok equality compares only title and pages.
     */
    @Data
    @NoArgsConstructor
    @EqualsAndHashCode(callSuper = false)
    public static class Book extends Document<String> {
        private String title;
        private int pages;

        /**
         * A null id leaves the id unset, so save or bulkSave must assign one, and the first test
         * checks that they do.
         */
        Book(String id, String title, int pages) {
            id(id);
            this.title = title;
            this.pages = pages;
        }
    }

    static ElasticsearchClusterRunner node;
    static AnnotationConfigApplicationContext context;
    static RestHighLevelClient client;
    static ElasticsearchOperations ops;

    @BeforeAll
    static void start() throws Exception {
        // Opens and closes a socket on port 0 only to learn a port the operating system reports as
        // free; the node then listens on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        node = ElasticsearchNode.start(port);
        context = new AnnotationConfigApplicationContext();
        // Registered as a supplier, so the client is built when the context refreshes, pointing at
        // localhost on the chosen port over plain HTTP.
        context.registerBean(RestHighLevelClient.class, () -> new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", port))));
        context.registerBean("ES_JSONAccessor", JSONAccessor.class, JSONAccessor::impl);
        context.registerBean(ElasticsearchOperationsImpl.class);
        // The context must be refreshed before any bean is fetched from it below.
        context.refresh();
        client = context.getBean(RestHighLevelClient.class);
        // Looked up by the ElasticsearchOperations interface, so ElasticsearchOperationsImpl must
        // implement it for this lookup to resolve.
        ops = context.getBean(ElasticsearchOperations.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The client and the context are closed first and the node last, after everything that
        // talks to it.
        client.close();
        context.close();
        node.close();
    }

    /**
     * Makes recent writes to the listed indices visible to search and count; the tests call this
     * between writing and querying.
     */
    private static void refresh(String... indices) throws Exception {
        client.indices().refresh(new RefreshRequest(indices), RequestOptions.DEFAULT);
    }

    private static Script script(String source) {
        return new Script(source);
    }

    /**
     * Seeds books with ids 1, 2 and 3 and pages 10, 20 and 30, then refreshes. The multi-index and
     * search tests count and sort over these values.
     */
    private static void books(String index) throws Exception {
        ops.bulkSave(index, List.of(new Book("1", "one", 10), new Book("2", "two", 20), new Book("3", "three", 30)));
        refresh(index);
    }

    @Test
    void saveBulkSaveAndGet() throws Exception {
        Book withId = new Book("a", "alpha", 1);
        // save writes the index name and version back into the passed object, and a new id starts
        // at version 1.
        ops.save("books-save", withId);
        assertThat(withId.docIndexName()).isEqualTo("books-save");
        assertThat(withId.ver()).isEqualTo(1L);
        Book noId = new Book(null, "beta", 2);
        // With a null id, Elasticsearch generates one and save writes it back into the object.
        ops.save("books-save", noId);
        assertThat(noId.id()).isNotEmpty();

        List<Book> list = List.of(new Book(null, "c", 3), new Book("d", "d", 4));
        ElasticsearchOperations.BulkSaveResponse saved = ops.bulkSave("books-save", list);
        assertThat(saved.getFail()).isEmpty();
        // The success map is keyed by position in the list: item 0 got a generated id, item 1 kept
        // its id d, and no position failed.
        assertThat(saved.getSuccess()).containsEntry(1, "d").containsKey(0);
        // The generated id is also written back into the list's own object.
        assertThat(list.get(0).id()).isEqualTo(saved.getSuccess().get(0));
        refresh("books-save");

        Book got = ops.get("books-save", "a", Book.class);
        assertThat(got.getTitle()).isEqualTo("alpha");
        assertThat(got.id()).isEqualTo("a");
        // A missing id gives null rather than an exception.
        assertThat(ops.get("books-save", "missing", Book.class)).isNull();
        // mget returns the found documents in request order and lists unfound ids apart, so zz
        // lands in fail.
        ElasticsearchOperations.BulkGetResponse<Book> many = ops.mget("books-save", Book.class, "a", "d", "zz");
        assertThat(many.getList()).extracting(Book::getTitle).containsExactly("alpha", "d");
        assertThat(many.getFail()).containsExactly("zz");
        // An index that does not exist fails each requested id instead of throwing.
        assertThat(ops.mget("books-no-such-index", Book.class, "a").getFail()).containsExactly("a");
        ops.save("books-save-2", new Book("x", "other", 9));
        refresh("books-save-2");
        // The id is looked up across the named indices, and docIndexName tells which index held
        // it.
        assertThat(ops.getInMultiIndex("x", Book.class, "books-save", "books-save-2").docIndexName()).isEqualTo("books-save-2");
        assertThat(ops.getInMultiIndex("none", Book.class, "books-save")).isNull();
    }

    @Test
    void updatesUpsertsAndPartialUpdates() throws Exception {
        // update refuses a document without an id, and the message names the missing id.
        assertThatThrownBy(() -> ops.update("books-update", new Book(null, "x", 1))).hasMessageContaining("id is missing");
        Book saved = new Book("u", "before", 1);
        ops.save("books-update", saved);
        // The first write of a new index has sequence number 0, so saving the same object a second
        // time makes its sequence number positive.
        ops.save("books-update", saved);
        assertThat(saved.seqNo()).isPositive();
        saved.setTitle("after");
        // update writes the whole body of the object back under its id.
        ops.update("books-update", saved);
        assertThat(ops.get("books-update", "u", Book.class).getTitle()).isEqualTo("after");
        saved.setPages(2);
        ops.upsert("books-update", saved);
        assertThat(ops.get("books-update", "u", Book.class).getPages()).isEqualTo(2);
        // Updating an id that does not exist throws.
        assertThatThrownBy(() -> ops.update("books-update", new Book("nope", "x", 1))).isInstanceOf(RuntimeException.class);

        Book upserted = new Book("v", "new", 5);
        // upsert creates the document when it is absent and sets the index name on the object.
        ops.upsert("books-update", upserted);
        assertThat(upserted.docIndexName()).isEqualTo("books-update");
        assertThat(ops.get("books-update", "v", Book.class).getPages()).isEqualTo(5);

        // A map partial update changes only the listed field, so title keeps its value.
        ops.updatePartOfDoc("books-update", "u", Map.of("pages", 42));
        assertThat(ops.get("books-update", "u", Book.class)).extracting(Book::getTitle, Book::getPages).containsExactly("after", 42);
        // The script runs against the stored source: 42 plus 1 gives 43.
        ops.updatePartOfDoc("books-update", "u", () -> script("ctx._source.pages += 1"));
        assertThat(ops.get("books-update", "u", Book.class).getPages()).isEqualTo(43);
        // For a missing id the script form reports id is missing, while the map form below
        // surfaces Elasticsearch's document_missing_exception, so the two forms word the same case
        // differently.
        assertThatThrownBy(() -> ops.updatePartOfDoc("books-update", "nope", () -> script("ctx._source.pages = 1")))
                .hasMessageContaining("id is missing");
        // A script that fails at run time reaches the caller as an exception carrying the script
        // error.
        assertThatThrownBy(() -> ops.updatePartOfDoc("books-update", "u", () -> script("ctx._source.nothing.length()")))
                .hasMessageContaining("failed to execute script");
        assertThatThrownBy(() -> ops.updatePartOfDoc("books-update", "nope", Map.of("pages", 1)))
                .hasMessageContaining("document_missing_exception");
    }

    @Test
    void multiIndexUpdatesAndDeletes() throws Exception {
        books("books-m1");
        books("books-m2");
        // Sets pages to 11 for id 1 in both indices.
        ops.updatePartOfDocInMultiIndex("1", () -> script("ctx._source.pages = 11"), "books-m1", "books-m2");
        // The list form updates ids 2 and 3 in books-m1 only and reports no failures.
        assertThat(ops.updatePartOfDocInMultiIndex(List.of("2", "3"), () -> script("ctx._source.pages = 22"), "books-m1").getFail()).isEmpty();
        // Matches on the keyword subfield of title, which Elasticsearch's default dynamic mapping
        // adds for string fields.
        ops.updatePartOfDocInMultiIndex(() -> QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("title.keyword", "three")),
                () -> script("ctx._source.title = 'THREE'"), "books-m2");
        // Update-by-query reads what search can see, so the updates above are refreshed first;
        // otherwise it could act on older versions.
        refresh("books-m1");
        UpdateByQueryRequest request = new UpdateByQueryRequest("books-m1");
        request.setScript(script("ctx._source.pages += 100"));
        request.setRefresh(true);
        // Adds 100 pages to all three documents of books-m1, giving 3 updated out of 3 in total;
        // setRefresh makes the result visible at once.
        ElasticsearchOperations.BulkUpdateResponse counted = ops.updatePartOfDocInMultiIndex(request);
        assertThat(counted.getUpdated()).isEqualTo(3L);
        assertThat(counted.getTotal()).isEqualTo(3L);
        // An empty id is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> ops.updatePartOfDocInMultiIndex("", () -> script("ctx._source.pages = 1"), "books-m1"))
                .isInstanceOf(IllegalArgumentException.class);
        // Worked totals: id 1 went to 11 and then to 111, and id 3 went to 22 and then to 122,
        // while books-m2 received only the first update.
        assertThat(ops.get("books-m1", "1", Book.class).getPages()).isEqualTo(111);
        assertThat(ops.get("books-m1", "3", Book.class).getPages()).isEqualTo(122);
        assertThat(ops.get("books-m2", "1", Book.class).getPages()).isEqualTo(11);
        assertThat(ops.get("books-m2", "3", Book.class).getTitle()).isEqualTo("THREE");

        refresh("books-m1", "books-m2");
        // Deletes id 1 by query from both indices, then id 2 by id from both, then id 3 from
        // books-m1 only. That leaves books-m1 empty and only id 3 in books-m2, as the counts
        // check.
        ops.deleteDocInMultiIndex(() -> QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("_id", "1")), "books-m1", "books-m2");
        ops.bulkDeleteInMultiIndex(List.of("2"), "books-m1", "books-m2");
        assertThat(ops.bulkDelete("books-m1", List.of("3")).getFail()).isEmpty();
        refresh("books-m1", "books-m2");
        assertThat(ops.count(new CountRequest("books-m1"))).isZero();
        assertThat(ops.count(new CountRequest("books-m2"))).isEqualTo(1L);
    }

    @Test
    void searchesPagesAndScrolls() throws Exception {
        books("books-search");
        // Sorted by pages descending and capped at two hits.
        SearchRequest sorted = new SearchRequest("books-search").source(new SearchSourceBuilder().sort("pages", SortOrder.DESC).size(2));
        assertThat(ops.list(sorted, Book.class)).extracting(Book::getTitle).containsExactly("three", "two");
        PageModel<Book> page = ops.page(sorted, Book.class);
        // page reports the full match count of 3, while its data holds only the two returned hits.
        assertThat(page.getTotal()).isEqualTo(3L);
        assertThat(page.getData()).hasSize(2);
        // The range pages >= 20 matches the books with 20 and 30 pages.
        assertThat(ops.count(new CountRequest("books-search").query(QueryBuilders.rangeQuery("pages").gte(20)))).isEqualTo(2L);
        assertThat(ops.search(sorted).getHits().getHits()).hasSize(2);

        // A scroll with page size 2 over three documents: the first page holds two, and the next
        // scroll page holds the remaining one.
        SearchResponse first = ops.search(new SearchRequest("books-search").scroll(TimeValue.timeValueMinutes(1))
                .source(new SearchSourceBuilder().size(2)));
        SearchResponse next = ops.scroll(new SearchScrollRequest(first.getScrollId()).scroll(TimeValue.timeValueMinutes(1)));
        assertThat(next.getHits().getHits()).hasSize(1);
        ClearScrollRequest clear = new ClearScrollRequest();
        clear.addScrollId(next.getScrollId());
        // Clearing the scroll frees its context on the node.
        assertThat(ops.clearScroll(clear).isSucceeded()).isTrue();

        // convert leaves out the id and the other Document fields, so only title and pages remain.
        Book book = new Book("id-not-in-body", "json", 7);
        assertThat(ops.convert(book)).isEqualTo(Map.of("title", "json", "pages", 7));
        // format and read take the body through JSON and back.
        assertThat(ops.read(ops.format(book))).containsEntry("title", "json");
    }

    @Test
    void backingIndicesAndManagers() throws Exception {
        // Builds the alias logs by hand over two indices, with logs-000002 as its write index.
        client.indices().create(new CreateIndexRequest("logs-000001"), RequestOptions.DEFAULT);
        client.indices().create(new CreateIndexRequest("logs-000002"), RequestOptions.DEFAULT);
        IndicesAliasesRequest aliases = new IndicesAliasesRequest();
        aliases.addAliasAction(IndicesAliasesRequest.AliasActions.add().index("logs-000001").alias("logs").writeIndex(false));
        aliases.addAliasAction(IndicesAliasesRequest.AliasActions.add().index("logs-000002").alias("logs").writeIndex(true));
        client.indices().updateAliases(aliases, RequestOptions.DEFAULT);

        // Every index behind the alias comes back with its write flag, in no fixed order.
        assertThat(ops.backingIndex("logs")).extracting(ElasticsearchOperations.AliasIndex::getIndex, ElasticsearchOperations.AliasIndex::isWrite)
                .containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("logs-000001", false), org.assertj.core.groups.Tuple.tuple("logs-000002", true));

        // The listener's entry key counts the backing indices seen on a read, so the key shows
        // which read produced it.
        AliasIndexRefreshListener listener = (alias, list) -> () -> "count:" + list.size();
        // The managers under test, built around ops and this single listener.
        ILMElasticsearchManager manager = new SpringILMElasticsearchManager(new SimpleILMElasticsearchManager(ops, List.of(listener)));
        assertThat(manager.writeIndex("logs")).isEqualTo("logs-000002");
        // Without a comparator, a limit of 1 yields logs-000002, the write index.
        assertThat(manager.backingIndex("logs", 1)).containsExactly("logs-000002");
        // With natural order and a limit of 2, both names come back ascending.
        assertThat(manager.backingIndex("logs", Comparator.naturalOrder(), 2)).containsExactly("logs-000001", "logs-000002");
        // The filter keeps only names ending in 1.
        assertThat(manager.backingIndex("logs", name -> name.endsWith("1"))).containsExactly("logs-000001");
        // The first read stored an entry under count:2, and no count:3 entry exists yet.
        assertThat(manager.get("logs", "count:2")).isNotNull();
        assertThat(manager.get("logs", "count:3")).isNull();

        // Rolls the alias over by hand, so logs-000003 becomes the write index and logs-000002 a
        // plain member.
        client.indices().create(new CreateIndexRequest("logs-000003"), RequestOptions.DEFAULT);
        IndicesAliasesRequest rollover = new IndicesAliasesRequest();
        rollover.addAliasAction(IndicesAliasesRequest.AliasActions.add().index("logs-000002").alias("logs").writeIndex(false));
        rollover.addAliasAction(IndicesAliasesRequest.AliasActions.add().index("logs-000003").alias("logs").writeIndex(true));
        client.indices().updateAliases(rollover, RequestOptions.DEFAULT);
        // Without refresh the manager still answers from its last read.
        assertThat(manager.writeIndex("logs")).isEqualTo("logs-000002");
        // Passing refresh true reads the alias again and picks up logs-000003.
        assertThat(manager.writeIndex("logs", true)).isEqualTo("logs-000003");
        // After that read the kept list, used with refresh false, gives logs-000003 and then
        // logs-000002 for a limit of 2.
        assertThat(manager.backingIndex("logs", 2, false)).containsExactly("logs-000003", "logs-000002");
        // The new read ran the listener again over three indices, so an entry keyed count:3 now
        // exists.
        assertThat(manager.get("logs", "count:3")).isNotNull();

        // An alias set without a write flag still yields its only index as the write index.
        client.indices().create(new CreateIndexRequest("plain-000001").alias(new org.elasticsearch.action.admin.indices.alias.Alias("plain")), RequestOptions.DEFAULT);
        assertThat(manager.writeIndex("plain")).isEqualTo("plain-000001");
        // An unknown alias fails with a message containing no write index.
        assertThatThrownBy(() -> manager.writeIndex("no-such-alias")).hasMessageContaining("no write index");
    }
}
