package com.teldatro.module.shared.spring.rbac;

import com.teldatro.privilege.pojo.UsersPojo;
import com.teldatro.sso.model.TokenValue;

import org.mapstruct.Mapper;

/**
 * Implemented by SessionStructImpl. The argument's static type picks which overload of {@code of} runs.
 */
@Mapper
public interface SessionStruct {

    SessionToken of(TokenValue tokenValue);

    SessionUsersPojo of(UsersPojo usersPojo);
}
