/*
 * Tests VMQEndpoint against a file-based queue built once under a temporary folder: queue orders,
 * topic created, partition logs 0 and 1, and one consumer offset file. Each log line is one
 * record, and its offset is its line index. The vmq.dir system property points the endpoint at
 * that folder. Results come back as BaseResult, and an unknown queue is reported as an error
 * result.
 */
package com.teldatro.module.shared.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;
import com.teldatro.kernel.shared.vmq.VMQ;
import com.teldatro.module.shared.BaseResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VMQEndpointTest {

    @TempDir
    static Path root;

    final VMQEndpoint endpoint = new VMQEndpoint();

    @BeforeAll
    static void queue() throws Exception {
        Path topic = Files.createDirectories(root.resolve("orders").resolve("created"));
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            records.append("r").append(i).append('\n');
        }
        Files.write(topic.resolve("0.log"), records.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(topic.resolve("1.log"), "a\nb\n".getBytes(StandardCharsets.UTF_8));
        // Consumer billing has committed offset 7 on partition 0 and nothing on partition 1, which
        // the endpoint reports as 0, so its lag is (10 − 7) + (2 − 0) = 5.
        Files.write(topic.resolve("billing@0.offset"), "7".getBytes(StandardCharsets.UTF_8));
        System.setProperty("vmq.dir", root.toString());
    }

    private static List<Long> offsets(BaseResult<List<? extends VFileBasedPubSub.Record>> result) {
        return result.getData().stream().map(VFileBasedPubSub.Record::offset).collect(Collectors.toList());
    }

    @Test
    void listsQueuesAndStats() {
        assertThat(endpoint.listVMQ().getData()).containsExactly("orders");
        List<VMQ.TopicStat> topics = endpoint.topicStat("orders").getData();
        // Max offsets equal the record counts: 10 lines in 0.log and 2 in 1.log.
        assertThat(topics).extracting(VMQ.TopicStat::getMaxOffset).containsExactly(10L, 2L);
        List<VMQ.ConsumerStat> consumers = endpoint.consumerStat("orders", "created").getData();
        assertThat(consumers).extracting(VMQ.ConsumerStat::getConsumer).containsExactly("billing");
        VMQ.ConsumerStat billing = endpoint.consumerStat("orders", "created", "billing").getData();
        assertThat(billing.getCommitted()).containsEntry(0, 7L).containsEntry(1, 0L);
        assertThat(billing.getLag()).isEqualTo(5L);
    }

    @Test
    void seeksForwardAndReversed() {
        // Arguments are queue, topic, partition, offset, count and reversed. A null offset starts
        // at the first record, or at the last when reversed. Forward from 4 includes 4, but
        // reversed from 5 starts at 4, below the given offset. A count larger than the partition
        // returns only the records that exist.
        assertThat(offsets(endpoint.seekData("orders", "created", 0, null, 3, false))).containsExactly(0L, 1L, 2L);
        assertThat(offsets(endpoint.seekData("orders", "created", 0, 4L, 3, false))).containsExactly(4L, 5L, 6L);
        assertThat(offsets(endpoint.seekData("orders", "created", 0, null, 3, true))).containsExactly(9L, 8L, 7L);
        assertThat(offsets(endpoint.seekData("orders", "created", 0, 5L, 3, true))).containsExactly(4L, 3L, 2L);
        assertThat(offsets(endpoint.seekData("orders", "created", 1, null, 5, true))).containsExactly(1L, 0L);
        // Record data is the line text, so offset 8 holds r8.
        assertThat(endpoint.seekData("orders", "created", 0, 8L, 5, false).getData().get(0).data).isEqualTo("r8");
    }

    @Test
    void unknownQueueIsAnErrorResult() {
        // These calls do not throw for an unknown queue; each returns an error result, with a
        // message containing cannot find vmq.
        assertThat(endpoint.topicStat("nope").getIsError()).isTrue();
        assertThat(endpoint.consumerStat("nope", "t").getMessage()).contains("cannot find vmq");
        assertThat(endpoint.consumerStat("nope", "t", "c").getIsError()).isTrue();
        assertThat(endpoint.seekData("nope", "t", 0, null, 1, false).getIsError()).isTrue();
    }
}
