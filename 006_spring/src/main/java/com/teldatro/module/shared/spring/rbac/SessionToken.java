/*
 * Holds the session data mapped from an SSO token reply: user identity, login type, expiry and
 * creation timestamps, and flags. Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.Model;

import lombok.Data;

@Data
public final class SessionToken implements Model {

    private Integer userId;

    private Integer groupId;

    private String userName;

    private Integer loginType;

    private Long tokenExpirationTimestamp;

    private Long refreshExpirationTimestamp;

    private Long createAtTimestamp;

    private String token;

    private Integer isAgency;

    private Long tokenExpirationSurplusTimestamp;

    private Long refreshExpirationSurplusTimestamp;

    /**
     * Primitive, so it reads 0 when unset, while the other fields read null.
     */
    private int isAccountUser;
}
