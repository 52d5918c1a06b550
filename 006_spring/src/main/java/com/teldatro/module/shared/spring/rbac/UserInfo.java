/*
 * Lombok @Data bean of a session user's fields; the primitive isAccountUser defaults to 0, never
 * null.
 */
package com.teldatro.module.shared.spring.rbac;

import lombok.Data;

/**
 * The user of a session.
 */
@Data
public class UserInfo {

    private Integer userId;
    private String userName;
    private Integer groupId;
    private Integer isAgency;
    private int isAccountUser;
}
