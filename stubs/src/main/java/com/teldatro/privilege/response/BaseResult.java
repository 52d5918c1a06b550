package com.teldatro.privilege.response;

import lombok.Data;

/**
 * Stand-in for the privilege service's result wrapper.
 */
@Data
public class BaseResult<T> {
    private Boolean isError;
    private String code;
    private String message;
    private T data;
}
