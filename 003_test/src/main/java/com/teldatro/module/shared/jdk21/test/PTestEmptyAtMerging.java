/*
 * Writes the key "abc" three times into a layered file store, each time with a map holding the
 * current formatted time under "k1" and an empty byte array, and calls fsyncWritableSegment after
 * every put. It then runs mergeOnly4Test on "SegmentIndex:0:1", prints the disk file statistics
 * and lists every row the search returns as key plus meta JSON. The output therefore shows what
 * remains of the three writes after the merge.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.FileIO;
import com.teldatro.kernel.shared.vfile.LayeredFileIO;

import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PTestEmptyAtMerging {

    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\psc-test-empty-at-merging";
        LayeredFileIO.Conf mergedConf = LayeredFileIO.Conf.defaultConf();
        mergedConf.setWalDiskSizeMb(10);
        mergedConf.setCompressed(true);
        mergedConf.setRowRegion(100);
        mergedConf.setMerged(false);
        mergedConf.setAutoIncrement(false);
        mergedConf.setMemoryBufferSizeMb(2000);
        mergedConf.setKeepMaxFileCountAtMerging(1);
        mergedConf.setForceMergeIfMaxSkipCountAtMerging(1);
        LayeredFileIO layeredFileIO = new LayeredFileIO(filePath, mergedConf);



        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k1", Util.formatTime(LocalDateTime.now()));
        layeredFileIO.put("abc", dataMap, new byte[]{});
        layeredFileIO.fsyncWritableSegment();

        // The one-second pauses keep the three time values captured for "k1" apart from each
        // other.
        TimeUnit.SECONDS.sleep(1);

        dataMap = new HashMap<>();
        dataMap.put("k1", Util.formatTime(LocalDateTime.now()));
        layeredFileIO.put("abc", dataMap, new byte[]{});
        layeredFileIO.fsyncWritableSegment();

        TimeUnit.SECONDS.sleep(1);

        dataMap = new HashMap<>();
        dataMap.put("k1", Util.formatTime(LocalDateTime.now()));
        layeredFileIO.put("abc", dataMap, new byte[]{});
        layeredFileIO.fsyncWritableSegment();

        TimeUnit.SECONDS.sleep(1);



        // Runs only after all three writes have been followed by fsyncWritableSegment.
        layeredFileIO.mergeOnly4Test("SegmentIndex:0:1");

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        layeredFileIO.diskFileStat().pretty(outputStreamWriter);
        outputStreamWriter.flush();
        System.out.println("\r\n\n");

        layeredFileIO.search(new FileIO.SearchListener() {
            @Override
            public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                // Prints one line per row passed to onRow: the key, then its meta map formatted as
                // JSON.
                System.out.println(fileGetResult.key()+": "+JSONAccessor.impl().format(fileGetResult.meta()));
            }
        });





        layeredFileIO.close();
        System.out.println("end");
    }
}
