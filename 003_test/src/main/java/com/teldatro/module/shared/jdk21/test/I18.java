/*
 * Reads base_zh_CN.properties from the classpath, keeps the lines starting with "excel" and
 * prefixes each with "tttttttttt.". The result is printed once as a list of lines and once as a
 * map split on "=". Each pass builds its own chain from the file.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;

import java.util.List;
import java.util.Map;

public class I18 {

	public static void main(String[] args) throws Exception {


		List<String > t = Util.lineOperationFromClassPath("base_zh_CN.properties")
				.includeOnPrefix("excel")
				.addPrefixOnLine("tttttttttt.")
				.toList();

		for(String s : t){
			System.out.println(s);
		}
		System.out.println("===============  map  =====================");

		// toMap("=") splits each filtered, prefixed line into key and value on "=".
		Map<String, String> map     = Util.lineOperationFromClassPath("base_zh_CN.properties")
				.includeOnPrefix("excel")
				.addPrefixOnLine("tttttttttt.")
				.toMap("=");

		map.forEach((k, v) -> {
			System.out.println(k + "=" + v);
		});


	}




}
