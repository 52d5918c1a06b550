package com.teldatro.kernel.shared.vmq;

import com.teldatro.kernel.shared.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the kernel library's file-based pub-sub. Queues are folders under the folder that
 * the system property {@code vmq.dir} names ({@code vmq} in the working folder by default). In a
 * queue each topic is a folder, each partition a file {@code <partition>.log} of records one a
 * line (offset = line number, from 0), and each committed consumer offset a file
 * {@code <consumer>@<partition>.offset} that holds the number.
 */
public class VFileBasedPubSub {

    private static final Mgr MGR = new Mgr();

    private final File dir;

    VFileBasedPubSub(File dir) {
        this.dir = dir;
    }

    public static Mgr mgr() {
        return MGR;
    }

    public List<VMQ.TopicStat> topicStat() throws IOException {
        List<VMQ.TopicStat> list = new ArrayList<>();
        for (String topic : names(dir, File::isDirectory)) {
            for (int partition : partitions(topic)) {
                VMQ.TopicStat stat = new VMQ.TopicStat();
                stat.setTopic(topic);
                stat.setPartition(partition);
                stat.setMaxOffset(maxOffset(topic, partition));
                list.add(stat);
            }
        }
        return list;
    }

    public List<VMQ.ConsumerStat> consumerStat(String topic) throws IOException {
        Set<String> consumers = new TreeSet<>();
        for (String name : names(new File(dir, topic), f -> f.getName().endsWith(".offset"))) {
            consumers.add(name.substring(0, name.lastIndexOf('@')));
        }
        List<VMQ.ConsumerStat> list = new ArrayList<>();
        for (String consumer : consumers) {
            list.add(consumerStat(topic, consumer));
        }
        return list;
    }

    public VMQ.ConsumerStat consumerStat(String topic, String consumer) throws IOException {
        VMQ.ConsumerStat stat = new VMQ.ConsumerStat();
        stat.setTopic(topic);
        stat.setConsumer(consumer);
        Map<Integer, Long> committed = new TreeMap<>();
        long lag = 0L;
        for (int partition : partitions(topic)) {
            File file = new File(new File(dir, topic), consumer + "@" + partition + ".offset");
            long offset = file.isFile() ? Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : 0L;
            committed.put(partition, offset);
            lag += Math.max(0L, maxOffset(topic, partition) - offset);
        }
        stat.setCommitted(committed);
        stat.setLag(lag);
        return stat;
    }

    /**
     * The offset that the next record of the partition gets: its count of lines.
     */
    public Long maxOffset(String topic, int partition) throws IOException {
        File file = partitionFile(topic, partition);
        if (!file.isFile()) {
            return null;
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return reader.lines().count();
        }
    }

    /**
     * Records with offsets from start (a negative start counts from 0) up to start + size; the
     * list is mutable.
     */
    public List<Record> poll(String topic, int partition, long start, int size) throws IOException {
        List<Record> list = new ArrayList<>();
        File file = partitionFile(topic, partition);
        if (!file.isFile()) {
            return list;
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            long offset = 0L;
            for (String line = reader.readLine(); line != null && offset < start + size; line = reader.readLine(), offset++) {
                if (offset >= start) {
                    list.add(new Record(offset, line));
                }
            }
        }
        return list;
    }

    private File partitionFile(String topic, int partition) {
        return new File(new File(dir, topic), partition + ".log");
    }

    private List<Integer> partitions(String topic) {
        List<Integer> list = new ArrayList<>();
        for (String name : names(new File(dir, topic), f -> f.getName().endsWith(".log"))) {
            list.add(Integer.parseInt(name.substring(0, name.length() - 4)));
        }
        list.sort(null);
        return list;
    }

    private static List<String> names(File dir, java.io.FileFilter filter) {
        File[] files = dir.listFiles(filter);
        List<String> list = new ArrayList<>();
        if (files != null) {
            Arrays.stream(files).map(File::getName).sorted().forEach(list::add);
        }
        return list;
    }

    public static class Record {
        public final long offset;
        public final String data;

        public Record(long offset, String data) {
            this.offset = offset;
            this.data = data;
        }

        public long offset() {
            return offset;
        }
    }

    public static class Mgr {

        private File root() {
            return new File(System.getProperty("vmq.dir", "vmq"));
        }

        public List<String> list() {
            return names(root(), File::isDirectory);
        }

        public VFileBasedPubSub get(String name) {
            File dir = new File(root(), name);
            if (Util.isEmpty(name) || !dir.isDirectory()) {
                return null;
            }
            return new VFileBasedPubSub(dir);
        }
    }
}
