/*
 * Parsed sign-in token fields, with Lombok-generated getters and setters.
 */
package com.teldatro.sso.model;

import lombok.Data;

/**
 * Stand-in for the sign-in service's parsed token.
 */
@Data
public class TokenValue {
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
    private int isAccountUser;
}
