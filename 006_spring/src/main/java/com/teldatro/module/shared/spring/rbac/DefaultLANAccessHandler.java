/*
 * Writes, as a UTF-8 JSON body, a BaseResult error whose message is "LAN only: " plus the servlet
 * path; "/lan/me" gives "LAN only: /lan/me". It then returns STOP, so the shared ResourceFilter
 * returns without calling the chain.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

import java.io.IOException;

/**
 * Refuses a WAN request to a LAN URL with a JSON error body, and stops it.
 */
public class DefaultLANAccessHandler implements LANAccessHandler {

    private final JSONAccessor jsonAccessor;

    public DefaultLANAccessHandler(JSONAccessor jsonAccessor) {
        this.jsonAccessor = jsonAccessor;
    }

    @Override
    public Result handle(SharedRequest<?> request, SharedResponse<?> response) {
        response.setContentType("application/json;charset=utf-8");
        try {
            response.getOutputStream().write(Util.utf8(jsonAccessor.format(
                    BaseResult.error(null, "LAN only: " + request.getServletPath()))));
        } catch (IOException e) {
            // Rethrown unchecked because handle declares no checked exception.
            throw Util.convert2RuntimeException(e);
        }
        return Result.STOP;
    }
}
