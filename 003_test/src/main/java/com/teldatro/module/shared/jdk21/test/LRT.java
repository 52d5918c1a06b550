/*
 * Reads one log file as a text stream and merges physical lines into log entries using a timestamp
 * pattern. Entries made of several parts are printed in full between markers, and single-part
 * entries are printed through limit_1KB. Reading stops at end of file, and read progress is
 * recorded through a FileSyncConfFsyncImpl under a separate directory. The total number of parts
 * seen is printed at the end.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.stream.TextStream;
import com.teldatro.kernel.shared.stream.log.LogWorker;
import com.teldatro.kernel.shared.stream.log.Slf4JLogManager;

import java.io.File;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LRT {

	private static final Logger log = LoggerFactory.getLogger(LRT.class);


	public static void main(String[] args) throws Exception {


		String path = "D:\\log-reader-test\\logs\\error\\2026-05-24.log";
		String 				   fileReadInfoPath = "D:\\log-reader-test\\file-read-info";

		// The reader is chosen by the ".gz" suffix. This path ends in ".log", so TextStream.from
		// is used.
		boolean gzip = path.endsWith(".gz");
		TextStream.ContinueGet continueGet = new TextStream.ContinueGet() {
			@Override
			public boolean continueGet(int lastGetCount, File file, TextStream.Event event) {
				// Returning false on the EOF event ends reading at the end of the file instead of
				// waiting for more lines.
				if (event == TextStream.Event.EOF) {
					return false;
				}
				return true;
			}
		};

		// Progress is stored under fileReadInfoPath with the name "test". maxTime returns null for
		// every file.
		LogWorker.FileSyncConfFsyncImpl fileSyncConfFsync = new LogWorker.FileSyncConfFsyncImpl("test", fileReadInfoPath, new LogWorker.FileSyncConfFsyncImpl.Processed() {
			@Override
			public LocalDateTime maxTime(String filePath) {
				return null;
			}
		});

		TextStream<Object> textStream = gzip ? TextStream.fromGZIP(path, fileSyncConfFsync) : TextStream.from(path, continueGet, fileSyncConfFsync);

		// AtomicInteger lets the anonymous consumer update a count that main reads afterwards.
		AtomicInteger lineCountInFile = new AtomicInteger();

		//假设日志服务默认是解析yyyy-MM-dd HH:mm:ss.SSS格式的时间，将日志行合并到一起
		textStream.mergeLine(Slf4JLogManager.YYYY_MM_DD_HH_MM_SS_SSS_1, 1000).subscribe(new Consumer<TextStream.Line>() {
			@Override
			public void accept(TextStream.Line line) {

				// Counts parts, not entries. An entry merged from three lines adds 3.
				lineCountInFile.addAndGet(line.size());
				// More than one part means continuation lines were merged into this entry.
				if (line.size() > 1) {
					System.out.println("========================== multi line start =================================");
					for (TextStream.Part part : line) {
						System.out.println(part.getText());
					}
					System.out.println("========================== multi line end =================================");
				} else {
					//单行日志可能也是超大日志
					System.out.print(line.limit_1KB("\r\n"));
				}
			}
		});

		System.out.println("lineCountInFile: " + lineCountInFile.get());
	}

}
