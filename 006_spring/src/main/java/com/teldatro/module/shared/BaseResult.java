package com.teldatro.module.shared;

import lombok.Data;

/**
 * The JSON result of the shared endpoints and filters.
 */
@Data
public class BaseResult<T> {

    private Boolean isError;
    private String code;
    private String message;
    private T data;

    public static <T> BaseResult<T> success(T data) {
        BaseResult<T> result = new BaseResult<>();
        result.setIsError(false);
        result.setCode("0");
        result.setData(data);
        return result;
    }

    public static <T> BaseResult<T> error(T data, String message) {
        BaseResult<T> result = new BaseResult<>();
        result.setIsError(true);
        result.setCode("-1");
        result.setMessage(message);
        result.setData(data);
        return result;
    }

    /**
     * The answer to a request without a valid token: code 9990001.
     */
    public static <T> BaseResult<T> invalidToken() {
        BaseResult<T> result = error(null, "TOKEN_NOT_EXIT");
        result.setCode("9990001");
        return result;
    }
}
