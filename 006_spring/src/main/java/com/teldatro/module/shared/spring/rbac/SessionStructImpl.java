/*
 * Copies fields from the SSO token model and the privilege user model into this module's
 * SessionToken and SessionUsersPojo, one setter per property with matching names. Both overloads
 * return null for null input and otherwise build a new object. Properties the target has but this
 * code does not set keep their defaults.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.privilege.pojo.UsersPojo;
import com.teldatro.sso.model.TokenValue;

public class SessionStructImpl implements SessionStruct {

    @Override
    public SessionToken of(TokenValue tokenValue) {
        if (tokenValue == null) {
            // A null source yields null rather than an empty token, which callers must handle.
            return null;
        } else {
            SessionToken sessionToken = new SessionToken();
            sessionToken.setUserId(tokenValue.getUserId());
            sessionToken.setGroupId(tokenValue.getGroupId());
            sessionToken.setUserName(tokenValue.getUserName());
            sessionToken.setLoginType(tokenValue.getLoginType());
            // The three absolute timestamps are copied as received; no unit conversion happens
            // here.
            sessionToken.setTokenExpirationTimestamp(tokenValue.getTokenExpirationTimestamp());
            sessionToken.setRefreshExpirationTimestamp(tokenValue.getRefreshExpirationTimestamp());
            sessionToken.setCreateAtTimestamp(tokenValue.getCreateAtTimestamp());
            sessionToken.setToken(tokenValue.getToken());
            sessionToken.setIsAgency(tokenValue.getIsAgency());
            // The surplus values are likewise taken over unchanged, not recomputed from the
            // current time.
            sessionToken.setTokenExpirationSurplusTimestamp(tokenValue.getTokenExpirationSurplusTimestamp());
            sessionToken.setRefreshExpirationSurplusTimestamp(tokenValue.getRefreshExpirationSurplusTimestamp());
            // SessionToken stores this as a primitive int, unlike the boxed fields above.
            sessionToken.setIsAccountUser(tokenValue.getIsAccountUser());

            // Example: a TokenValue with userId 7 and userName "a" comes back as a SessionToken
            // with userId 7 and userName "a", with the other fields set the same way.
            return sessionToken;
        }
    }

    @Override
    public SessionUsersPojo of(UsersPojo usersPojo) {
        if (usersPojo == null) {
            // Returning null here is what makes getUsersById return null for a success reply that
            // carried no user.
            return null;
        } else {
            SessionUsersPojo sessionUsersPojo = new SessionUsersPojo();
            sessionUsersPojo.setId(usersPojo.getId());
            sessionUsersPojo.setUserName(usersPojo.getUserName());
            sessionUsersPojo.setShowName(usersPojo.getShowName());
            sessionUsersPojo.setGroupId(usersPojo.getGroupId());
            // Each line pairs a getter and a setter of the same property name; a property added to
            // both models needs a matching line here, or the target keeps its default.
            sessionUsersPojo.setDeptIds(usersPojo.getDeptIds());
            sessionUsersPojo.setPhone(usersPojo.getPhone());
            sessionUsersPojo.setMobilePhone(usersPojo.getMobilePhone());
            sessionUsersPojo.setMail(usersPojo.getMail());
            sessionUsersPojo.setLocalelan(usersPojo.getLocalelan());
            sessionUsersPojo.setUnread(usersPojo.getUnread());
            sessionUsersPojo.setValidateDate(usersPojo.getValidateDate());
            sessionUsersPojo.setActivateCode(usersPojo.getActivateCode());
            sessionUsersPojo.setCreaterId(usersPojo.getCreaterId());
            sessionUsersPojo.setPrivileges(usersPojo.getPrivileges());
            sessionUsersPojo.setIsRegisterUser(usersPojo.getIsRegisterUser());
            sessionUsersPojo.setIndicator(usersPojo.getIndicator());
            sessionUsersPojo.setCreateTime(usersPojo.getCreateTime());
            sessionUsersPojo.setPasswdUpdateTime(usersPojo.getPasswdUpdateTime());
            sessionUsersPojo.setUserOrganId(usersPojo.getUserOrganId());
            sessionUsersPojo.setIsSingleSign(usersPojo.getIsSingleSign());
            sessionUsersPojo.setIsPhoneActivate(usersPojo.getIsPhoneActivate());
            sessionUsersPojo.setIsMailActivate(usersPojo.getIsMailActivate());
            sessionUsersPojo.setEmployeeNumber(usersPojo.getEmployeeNumber());
            sessionUsersPojo.setIsDel(usersPojo.getIsDel());
            sessionUsersPojo.setPyName(usersPojo.getPyName());
            sessionUsersPojo.setIsAssign(usersPojo.getIsAssign());
            sessionUsersPojo.setIsAgency(usersPojo.getIsAgency());
            sessionUsersPojo.setHasThumb(usersPojo.getHasThumb());
            sessionUsersPojo.setThumbUpdateTime(usersPojo.getThumbUpdateTime());
            sessionUsersPojo.setHasScoreConfig(usersPojo.getHasScoreConfig());
            sessionUsersPojo.setExceptScoreRank(usersPojo.getExceptScoreRank());
            sessionUsersPojo.setCreater(usersPojo.getCreater());
            sessionUsersPojo.setIsFrozen(usersPojo.getIsFrozen());
            sessionUsersPojo.setLoginTime(usersPojo.getLoginTime());
            sessionUsersPojo.setDingdingUserId(usersPojo.getDingdingUserId());
            sessionUsersPojo.setNationalCode(usersPojo.getNationalCode());
            sessionUsersPojo.setThumbUrl(usersPojo.getThumbUrl());
            sessionUsersPojo.setStaffImageUrl(usersPojo.getStaffImageUrl());
            sessionUsersPojo.setIsSysAdmin(usersPojo.getIsSysAdmin());
            sessionUsersPojo.setNeedSms(usersPojo.getNeedSms());
            // Role names, role ids and the single role id are set independently; nothing here
            // checks that they agree.
            sessionUsersPojo.setRoleNames(usersPojo.getRoleNames());
            sessionUsersPojo.setRoleIds(usersPojo.getRoleIds());
            sessionUsersPojo.setRoleId(usersPojo.getRoleId());
            sessionUsersPojo.setDeptNum(usersPojo.getDeptNum());
            sessionUsersPojo.setDutiesId(usersPojo.getDutiesId());
            sessionUsersPojo.setUserDutiesName(usersPojo.getUserDutiesName());
            sessionUsersPojo.setFranchiseeType(usersPojo.getFranchiseeType());
            sessionUsersPojo.setDeviceSerialNo(usersPojo.getDeviceSerialNo());
            sessionUsersPojo.setDeviceName(usersPojo.getDeviceName());
            sessionUsersPojo.setDeviceType(usersPojo.getDeviceType());
            // Each call builds a separate SessionUsersPojo instance.
            return sessionUsersPojo;
        }
    }
}
