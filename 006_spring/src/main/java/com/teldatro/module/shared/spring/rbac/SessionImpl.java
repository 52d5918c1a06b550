/*
 * Session implementation holding a backend token, user and client info, and an MCP flag. User
 * getters delegate to userInfo, so they throw NullPointerException until setUserInfo has been
 * called. Lombok derives equals, hashCode and toString from the fields.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.module.shared.Session;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SessionImpl implements Session {

    private String backendToken;

    UserInfo userInfo;
    ClientInfo clientInfo;

    /**
     * Lombok skips the accessors it would generate here, because isMcp and setMcp are written out
     * below.
     */
    @Getter
    @Setter
    private boolean mcp;

    @Override
    public Integer getIsAgency() {

        return userInfo.getIsAgency();
    }

    @Override
    public int isAccountUser() {

        return userInfo.getIsAccountUser();
    }

    @Override
    public Integer getUserId() {
        return userInfo.getUserId();
    }

    @Override
    public String getUserName() {
        return userInfo.getUserName();
    }

    @Override
    public Integer getGroupId() {
        return userInfo.getGroupId();
    }

    /**
     * Returns the local ClientInfo as com.teldatro.module.shared.ClientInfo, a type the field's
     * type must be assignable to.
     */
    @Override
    public com.teldatro.module.shared.ClientInfo clientInfo() {
        return clientInfo;
    }

    @Override
    public String backendToken() {
        return backendToken;
    }

    @Override
    public boolean isMcp() {
        return mcp;
    }

    public String getBackendToken() {
        return backendToken;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setBackendToken(String backendToken) {
        this.backendToken = backendToken;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setMcp(boolean mcp) {
        this.mcp = mcp;
    }
}
