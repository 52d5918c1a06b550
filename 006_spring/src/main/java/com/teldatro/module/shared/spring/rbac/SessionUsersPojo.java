/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for every field. The
 * record is therefore a plain mutable bean, filled one field at a time, with no checks on any
 * value.
 */
package com.teldatro.module.shared.spring.rbac;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * The user record that the session service hands to session resolution.
 */
@Data
public class SessionUsersPojo {
    /**
     * Boxed Integer fields, unlike int, stay null when never set, so a reader must allow for null.
     */
    private Integer id;
    private String userName;
    private String showName;
    private Integer groupId;
    private String deptIds;
    private String phone;
    private String mobilePhone;
    private String mail;
    private String localelan;
    private Integer unread;
    /**
     * LocalDateTime carries no zone or offset, so this and the other date-time fields hold the
     * wall-clock value just as it was set.
     */
    private LocalDateTime validateDate;
    private String activateCode;
    private Integer createrId;
    private String privileges;
    private Integer isRegisterUser;
    private String indicator;
    private LocalDateTime createTime;
    private LocalDateTime passwdUpdateTime;
    private Integer userOrganId;
    private Integer isSingleSign;
    private Integer isPhoneActivate;
    private Integer isMailActivate;
    private String employeeNumber;
    private Integer isDel;
    private String pyName;
    private Integer isAssign;
    private Integer isAgency;
    private Integer hasThumb;
    private LocalDateTime thumbUpdateTime;
    private Integer hasScoreConfig;
    private String exceptScoreRank;
    private String creater;
    private Integer isFrozen;
    private LocalDateTime loginTime;
    private String dingdingUserId;
    private String nationalCode;
    private String thumbUrl;
    private String staffImageUrl;
    private Integer isSysAdmin;
    private Integer needSms;
    private String roleNames;
    private String roleIds;
    private Integer roleId;
    private Integer deptNum;
    private Integer dutiesId;
    private String userDutiesName;
    private Integer franchiseeType;
    private String deviceSerialNo;
    private String deviceName;
    private Integer deviceType;
}
