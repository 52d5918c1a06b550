/*
 * Round-trips Locale("in", "ID") through JSONAccessor: format to JSON, read back as a Locale, and
 * format again so the two outputs can be compared. It then subscribes to a one-element stream of
 * "ABC" and prints it.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.stream.Stream;

import java.util.Locale;
import java.util.function.Consumer;

public class M {

	public static void main(String[] args) {

		Locale locale = new Locale("in", "ID");

		String string = JSONAccessor.impl().format(locale);
		System.out.println(string);

		// Reading back into Locale.class shows whether the JSON form holds enough to rebuild the
		// locale.
		Locale l = JSONAccessor.impl().read(string, Locale.class);
		System.out.println(JSONAccessor.impl().format(l));

		// Any exception from the stream is rethrown wrapped in a RuntimeException.
		try {
			Stream.from("ABC").subscribe(new Consumer<String>() {
				@Override
				public void accept(String s) {
					System.out.println(s);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}




}
