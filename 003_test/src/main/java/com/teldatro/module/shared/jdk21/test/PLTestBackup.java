/*
 * Opens a DefaultLemonEngine on a fixed directory, registers it with LemonEngine.mgr() as "pl",
 * prints its state, then backs it up and closes it. It then opens the backup directory as a new
 * engine with the same conf, registers that under the same name, prints and closes it, and finally
 * passes args and the backup path to PL.start.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLTestBackup {
    private static final Logger log = LoggerFactory.getLogger(PLTestBackup.class);

    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\psc-lemon";
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(256);
        conf.setSparseIfMinCount(10000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3);

        conf.setDelayStartMergeTimeMs(60000);

        LemonEngine lemonEngine = new DefaultLemonEngine(filePath, conf);
        LemonEngine.mgr().add("pl", lemonEngine);

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        lemonEngine.pretty(outputStreamWriter);
        outputStreamWriter.flush();

        System.out.println("\r\n");

        LemonEngine.BackupConf backupConf = new LemonEngine.BackupConf();
        backupConf.setSnapshotCreatedWaitTimeSec(30);
        backupConf.setStrict(true);
        // Both directory arguments are the same backup path, which the second engine is later
        // opened on.
        lemonEngine.backup("D:\\iohub\\test\\backup", "D:\\iohub\\test\\backup", backupConf);

        lemonEngine.close();

        System.out.println("\r\n \r\n ====================== close before engine , load backup ==================== \n \n ");

        // Reuses the source engine's conf, including its buffer, WAL and merge-delay settings.
        lemonEngine = new DefaultLemonEngine("D:\\iohub\\test\\backup", conf);
        LemonEngine.mgr().add("pl", lemonEngine);

        System.out.println("\r\n  backup >>>>>>>>>>>>>>>>>> ");
        outputStreamWriter = new OutputStreamWriter(System.out);
        lemonEngine.pretty(outputStreamWriter);
        outputStreamWriter.flush();

        lemonEngine.close();

        PL.start(args, "D:\\iohub\\test\\backup");
        log.info("====================== end ==================== ");
    }
}
