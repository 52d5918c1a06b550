/*
 * Prints the local address chosen by NetUtil.getLocalAddress().
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.NetUtil;

import java.net.InetAddress;

public class J {

	public static void main(String[] args) {

		InetAddress inetAddress = NetUtil.getLocalAddress();

		System.out.println(inetAddress);

	}




}
