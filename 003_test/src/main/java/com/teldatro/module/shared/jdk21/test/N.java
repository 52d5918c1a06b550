/*
 * Opens an append log at a fixed local path with the name "segment". It scans every row, decodes
 * each as UTF-8 and prints it, then prints "end".
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.vfile.AppendLog;

import java.nio.charset.StandardCharsets;

public class N {

	public static void main(String[] args) throws Exception {

		// The third argument is 1_024 * 1_024 * 1_024 = 1,073,741,824.
		AppendLog.AppendLogFileImpl sequenceFile = new AppendLog.AppendLogFileImpl("segment","D:\\iohub\\client\\client-e7555d25\\fca0ba5c\\AAE68B4E72E262B762949071708176BC-ERROR" , 1_024 * 1_024 *1_024);
		sequenceFile.scan(new AppendLog.RowListener() {
			@Override
			public void onRow(byte[] bytes, int offset, int length) {

				// Only the length bytes from offset are decoded; the rest of bytes is ignored.
				String c = new String(bytes, offset, length, StandardCharsets.UTF_8);

				System.out.println(c);

			}
		});

		// Printed once scan returns.
		System.out.println("end");

	}




}
