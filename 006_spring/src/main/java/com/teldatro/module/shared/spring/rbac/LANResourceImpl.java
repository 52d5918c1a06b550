/*
 * Mutable LANResource bean with Lombok accessors; offStatus starts false, and urlList stays null
 * until something sets it.
 */
package com.teldatro.module.shared.spring.rbac;

import java.util.List;

import lombok.Data;

@Data
public class LANResourceImpl implements LANResource {
    private List<String > urlList;
    private boolean offStatus = false;

    @Override
    public List<String> lanUrl() {
        return urlList;
    }

    @Override
    public boolean off() {
        return offStatus;
    }
}
