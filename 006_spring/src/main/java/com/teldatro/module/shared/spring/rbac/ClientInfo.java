package com.teldatro.module.shared.spring.rbac;

import java.util.Locale;
import java.util.TimeZone;

import lombok.Data;

/**
 * What the request tells of its client: address, platform and the extra parts of the token
 * header.
 */
@Data
public class ClientInfo implements com.teldatro.module.shared.ClientInfo {

    private String remoteIp;
    private String platform;
    private String channel;
    private String client;
    private String version;
    private String lang;
    private Locale locale;
    private String localeString;
    private TimeZone timeZone;
    private String deviceName;
    private String deviceSerialNo;
}
