/*
 * Settings contract for LAN-only access: the URL list to filter and an off switch that defaults to
 * false.
 */
package com.teldatro.module.shared.spring.rbac;

import java.util.List;

public interface LANResource {

    /**
     *  默认为false 未关闭
     */

    default boolean off() {
        return false;
    }

    /**
     *  需要过滤内网访问的url
     */
    List<String> lanUrl();
}
