package com.teldatro.sso.model;

import lombok.Data;

/**
 * Stand-in for the sign-in service's result wrapper.
 */
@Data
public class BaseResult<T> {
    private Boolean isError;
    private String code;
    private String message;
    private T data;
}
