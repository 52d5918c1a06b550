package com.teldatro.kernel.shared.vmq;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the kernel library's message queue: the statistics that the built code reads.
 */
public interface VMQ {

    /**
     * One partition of a topic and its next offset.
     */
    @Data
    class TopicStat {
        private String topic;
        private int partition;
        private long maxOffset;
    }

    /**
     * A consumer's committed offset per partition and how far it lags behind in all.
     */
    @Data
    class ConsumerStat {
        private String topic;
        private String consumer;
        private Map<Integer, Long> committed;
        private long lag;
    }
}
