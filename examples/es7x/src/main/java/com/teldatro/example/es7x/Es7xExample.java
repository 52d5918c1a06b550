/*
 * Runs against a live Elasticsearch node. It wires the library's ES beans in a plain Spring
 * context and creates two indices behind a new alias, with the second as write index. Through
 * ElasticsearchOperations it then saves, bulk-saves and updates notes in the index the ILM manager
 * reports for writing. After a refresh it reads one page through the alias and prints it together
 * with the manager's view of the write and backing indices. The indices it creates are not
 * deleted.
 */
package com.teldatro.example.es7x;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.PageModel;
import com.teldatro.module.shared.es7x.Document;
import com.teldatro.module.shared.es7x.ElasticsearchOperations;
import com.teldatro.module.shared.es7x.ElasticsearchOperationsImpl;
import com.teldatro.module.shared.es7x.ILMElasticsearchManager;
import com.teldatro.module.shared.es7x.SimpleILMElasticsearchManager;
import com.teldatro.module.shared.es7x.SpringILMElasticsearchManager;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.http.HttpHost;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example: on the node at localhost and the port that the system property es.port names (default
 * 9200), two rollover indices behind the alias "notes", a few documents, one update, one page of
 * a search, and the alias as the ILM manager sees it.
 */
public class Es7xExample {

    /**
     * callSuper = false makes equals and hashCode compare only text, ignoring any fields inherited
     * from Document.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Note extends Document<String> {
        private String text;
    }

    private static Note note(String text) {
        Note note = new Note();
        note.setText(text);
        return note;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("es.port", 9200);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(RestHighLevelClient.class, () -> new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", port))));
            context.registerBean("ES_JSONAccessor", JSONAccessor.class, JSONAccessor::impl);
            context.registerBean(ElasticsearchOperationsImpl.class);
            // The supplier runs during refresh and fetches ElasticsearchOperations from the same
            // context, so that bean must be resolvable by then.
            context.registerBean(SimpleILMElasticsearchManager.class, () ->
                    new SimpleILMElasticsearchManager(context.getBean(ElasticsearchOperations.class), List.of()));
            context.registerBean(SpringILMElasticsearchManager.class);
            // Instantiates the registered beans; getBean calls made before this would fail.
            context.refresh();
            RestHighLevelClient client = context.getBean(RestHighLevelClient.class);
            ElasticsearchOperations operations = context.getBean(ElasticsearchOperations.class);
            ILMElasticsearchManager manager = context.getBean(SpringILMElasticsearchManager.class);

            // A per-run suffix keeps the alias and index names new, so index creation does not
            // clash with earlier runs on the same node.
            String suffix = String.valueOf(System.currentTimeMillis());
            String alias = "notes-" + suffix;
            IndicesAliasesRequest aliases = new IndicesAliasesRequest();
            for (int i = 1; i <= 2; i++) {
                // Names end in -000001 and -000002; the fixed -00000 prefix gives six digits only
                // while i stays below 10.
                String index = alias + "-00000" + i;
                client.indices().create(new CreateIndexRequest(index), RequestOptions.DEFAULT);
                // Both alias actions go in one updateAliases request, and writeIndex(i == 2) makes
                // the second index the one that writes through the alias reach.
                aliases.addAliasAction(IndicesAliasesRequest.AliasActions.add().index(index).alias(alias).writeIndex(i == 2));
            }
            client.indices().updateAliases(aliases, RequestOptions.DEFAULT);

            // The write index is asked of the manager rather than built from the names in the
            // loop.
            String writeIndex = manager.writeIndex(alias);
            Note first = note("first");
            operations.save(writeIndex, first);
            operations.bulkSave(writeIndex, List.of(note("second"), note("third")));
            // update receives the same Note object that save was given, now with changed text.
            first.setText("first, updated");
            operations.update(writeIndex, first);
            // Newly indexed documents become searchable only after a refresh; without it the
            // search below may miss some or all of them.
            client.indices().refresh(new RefreshRequest(alias), RequestOptions.DEFAULT);

            // size(2) limits the page to two hits although three notes were written.
            PageModel<Note> page = operations.page(new SearchRequest(alias).source(new SearchSourceBuilder().size(2)), Note.class);
            System.out.println("page: total " + page.getTotal() + ", " + page.getData().stream().map(Note::getText).toList());
            System.out.println("write index: " + manager.writeIndex(alias));
            System.out.println("backing indices, newest first: " + manager.backingIndex(alias, 10));
        }
    }
}
