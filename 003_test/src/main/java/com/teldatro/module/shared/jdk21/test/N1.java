/*
 * Appends 1000 rows, each the bytes of "acb", to an append log at a fixed local path, then prints
 * "end".
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.vfile.AppendLog;

public class N1 {

	public static void main(String[] args) throws Exception {

		AppendLog.AppendLogFileImpl sequenceFile = new AppendLog.AppendLogFileImpl("segment","D:\\data\\ovopark-iohub\\client-f2f7fb79\\57d357e8\\AAE68B4E72E262B762949071708176BC" , 1_024 * 1_024 *1_024);

		for(int i = 0 ; i < 1000; i ++){
			// getBytes() uses the platform default charset; for these ASCII characters that is
			// three bytes per row.
			sequenceFile.append("acb".getBytes());
		}

		System.out.println("end");

	}




}
