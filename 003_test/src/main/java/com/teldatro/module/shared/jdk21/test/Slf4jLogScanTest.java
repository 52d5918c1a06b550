/*
 * Watches a directory of log files with Slf4JLogManager. The manager hands each parsed log line to
 * a handler that keeps a per-file running count in a ConcurrentHashMap and echoes the line to
 * standard output. A scheduled task reads the same map every 10 seconds, after a first delay of 5
 * seconds, and prints the per-file counts followed by the manager's own statistics as JSON. The
 * main thread then sleeps so watching continues.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.stream.TextStream;
import com.teldatro.kernel.shared.stream.log.LogFileManager;
import com.teldatro.kernel.shared.stream.log.LogWorker;
import com.teldatro.kernel.shared.stream.log.Slf4JLogManager;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class Slf4jLogScanTest {


    public static void main(String[] args) throws InterruptedException {

        String path = "D:\\log-reader-test\\logs\\error";
        String fileReadInfoPath = "D:\\log-reader-test\\file-read-info";
        LogWorker.FileSyncConfFsyncImpl.Processed processed = new LogWorker.FileSyncConfFsyncImpl.Processed() {
            @Override
            public LocalDateTime maxTime(String filePath) {

                // 默认为 null , 全部处理
                return null;
            }
        };

        LogFileManager.Config config = new LogFileManager.Config() {
            // Only watchTimeSec is overridden, returning 5; everything else keeps the behaviour of
            // LogFileManager.Config.
            public int watchTimeSec() {
                return 5;
            }
        };



        Map<String, AtomicInteger> fileLineCountMap = new ConcurrentHashMap<>();
        Slf4JLogManager.LineHandler lineHandler = new Slf4JLogManager.LineHandler() {
            @Override
            public void handle(LogWorker.LogLine logLine) {
                TextStream.Line line = logLine.getLine();
                // computeIfAbsent on a ConcurrentHashMap creates a file's counter at most once
                // even when lines are handled concurrently, so all increments for one path land on
                // one AtomicInteger.
                AtomicInteger lineCountInFile = fileLineCountMap.computeIfAbsent(logLine.getFilePath(), new Function<String, AtomicInteger>() {
                    @Override
                    public AtomicInteger apply(String s) {
                        return new AtomicInteger();
                    }
                });
                // Adds the number of parts in the line, not 1: a line made of 3 parts raises the
                // file's count by 3.
                lineCountInFile.addAndGet(line.size());

                // A line with more than one part is printed part by part between marker rows; a
                // single-part line is printed through limit_1KB with "\r\n" as its argument.
                if (line.size() > 1) {
                    System.out.println("========================== multi line start =================================");
                    for (TextStream.Part part : line) {
                        System.out.println(part.getText());
                    }
                    System.out.println("========================== multi line end =================================");
                } else {
                    System.out.print(line.limit_1KB("\r\n"));
                }
            }
        };

        // 接受所有文件
        Slf4JLogManager slf4JLogManager = new Slf4JLogManager("test", path, fileReadInfoPath, file -> true
                , Slf4JLogManager.YYYY_MM_DD_HH_MM_SS_SSS_1
                , lineHandler
                , null
                , null
                , null
                , processed
                , config
        );
        slf4JLogManager.watch();


        // scheduleWithFixedDelay measures the 10 seconds from the end of one report to the start
        // of the next, so a slow report pushes later ones back.
        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String stat = "";
                // Iterating the ConcurrentHashMap while the handler adds entries does not throw
                // ConcurrentModificationException, but entries added during the pass may or may
                // not appear in this report.
                Iterator<Map.Entry<String, AtomicInteger>> iterator = fileLineCountMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, AtomicInteger> entry = iterator.next();
                    String key = entry.getKey();
                    AtomicInteger value = entry.getValue();
                    stat += key + " , lineCountInFile: " + value.get() + "\r\n";
                }
                System.out.println("========================== stat start =================================");
                System.out.println(stat);
                System.out.println("========================== stat end =================================");

                System.out.println("========================== file manager stat start =================================");
                LogFileManager.FileManagerStat fileManagerStat = slf4JLogManager.managerStat();
                System.out.println(JSONAccessor.impl().format(fileManagerStat));
                System.out.println("========================== file manager stat end =================================");
            }
        }, 5, 10, TimeUnit.SECONDS);


        TimeUnit.SECONDS.sleep(300000000);


    }

}
