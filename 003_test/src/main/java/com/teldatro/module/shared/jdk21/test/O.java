/*
 * Prints Util.shard for a fixed string with 3. It then parses a sample message whose "msg" field
 * holds a second JSON document encoded as a string, so decoding takes two reads: one for the outer
 * object and one for the msg text. Both maps are printed to check the nested form.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;

import java.util.Map;

public class O {

	public static void main(String[] args) {

		// The printed value shows which shard the string maps to for the argument 3.
		System.out.println(Util.shard("d47c4490b39c",3));


		// In the Java source, \\\" becomes \" in the outer JSON text. The first read turns that
		// into " inside the msg string, which is what lets the second read parse it.
		String s = "{\n" +
				"  \"uuid\": \"523a32ef-a7c4-4ea9-996f-82ab804ccfbf\",\n" +
				"  \"msgType\": \"post_iot_info\",\n" +
				"  \"msg\": \"{\\\"audioOutputs\\\":[],\\\"deviceCapacity\\\":\\\"0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000\\\",\\\"deviceIp\\\":\\\"169.254.46.33\\\",\\\"deviceMac\\\":\\\"d47c449ffe43\\\",\\\"deviceName\\\":\\\"T1-d47c449ffe43\\\",\\\"deviceSerialNo\\\":\\\"d47c449ffe43\\\",\\\"deviceSoftVer\\\":\\\"V1.00.000R000 build 2025-01-07 06:15:36\\\",\\\"deviceTime\\\":1742197568,\\\"deviceType\\\":\\\"T1\\\",\\\"iotCapacity\\\":{\\\"algoSupportList\\\":[\\\"080000000100000000000\\\"],\\\"battery\\\":[{\\\"charging\\\":0,\\\"online\\\":0,\\\"percentage\\\":100}],\\\"camera\\\":[{\\\"accessType\\\":2,\\\"name\\\":\\\"top\\\",\\\"online\\\":1,\\\"supportPtz\\\":1,\\\"supportZoom\\\":0},{\\\"accessType\\\":2,\\\"name\\\":\\\"right_1\\\",\\\"online\\\":0,\\\"supportPtz\\\":0,\\\"supportZoom\\\":0},{\\\"accessType\\\":2,\\\"name\\\":\\\"right_2\\\",\\\"online\\\":0,\\\"supportPtz\\\":0,\\\"supportZoom\\\":0},{\\\"accessType\\\":2,\\\"name\\\":\\\"right_3\\\",\\\"online\\\":0,\\\"supportPtz\\\":0,\\\"supportZoom\\\":0}],\\\"network\\\":[{\\\"Connected4G\\\":1,\\\"ConnectedWifi\\\":0,\\\"ConnectedWired\\\":1,\\\"Strength4G\\\":160,\\\"StrengthWifi\\\":0,\\\"online\\\":1}],\\\"slam\\\":[{\\\"name\\\":\\\"bottom\\\",\\\"online\\\":0}],\\\"tempHumidity\\\":[{\\\"humidity\\\":0.0,\\\"online\\\":0,\\\"temperature\\\":0.0}],\\\"workingState\\\":{\\\"state\\\":0}},\\\"screenOutputs\\\":[]}\",\n" +
				"  \"createdTime\": 1742200578281\n" +
				"}\n\n";
				// Raw Map types are used, so the value read for "msg" must be cast. The cast fails
				// if the field is not a string.
				Map map = JSONAccessor.impl().read(s);
				Map msgMap = JSONAccessor.impl().read((String)map.get("msg"));
		// Printing both maps shows the outer map still holding msg as text alongside its parsed
		// form.
		System.out.println(map);
		System.out.println(msgMap);


	}



}
