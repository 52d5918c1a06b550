package com.teldatro.stubs.es;

import java.io.IOException;
import java.nio.file.Files;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * Stand-in launcher: starts one real Elasticsearch 7.10.2 node (with the reindex and painless
 * modules) inside this JVM, on the HTTP port that the system property {@code es.port} names
 * (default 9200), with its data in a new temporary folder. {@link #main} keeps it running until
 * the JVM is stopped (Ctrl-C), when the runner's own shutdown hook closes the node.
 */
public class ElasticsearchNode {

    public static void main(String[] args) throws IOException, InterruptedException {
        start(Integer.getInteger("es.port", 9200));
        System.out.println("Elasticsearch node listening on " + Integer.getInteger("es.port", 9200));
        Thread.currentThread().join();
    }

    public static ElasticsearchClusterRunner start(int httpPort) throws IOException {
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.setMaxHttpPort(-1);
        runner.onBuild((number, settings) -> settings.put("http.host", "localhost"));
        runner.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).baseHttpPort(httpPort - 1)
                .clusterName("es7x-" + httpPort).basePath(Files.createTempDirectory("es-node").toString()));
        runner.ensureYellow();
        return runner;
    }
}
