/*
 * Hook that examines a request and response and returns STOP or CONTINUE to tell the caller
 * whether to go on processing.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

public interface LANAccessHandler {

    Result handle(SharedRequest<?> request, SharedResponse<?> response);


    enum Result {
        STOP,
        CONTINUE
    }

}
