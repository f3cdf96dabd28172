/*
 * Adds the synchronize query, which goes over the lightweight path: no sign-in check and no result
 * check.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.Synchronize;
import com.daldalin.io.handler.HandlerConfig;

import java.io.IOException;

public abstract class AbstractLightweight extends AbstractManager {

    AbstractLightweight(HandlerConfig config) {
        super(config);
    }
    
    @Override
    public Synchronize getSynchronize() throws IOException, APIException {
        Synchronize request = new Synchronize();
        // Null when signed out, and the request is still sent.
        request.setToken(signInToken);
        return doLightweight(request, SYNCHRONIZE_GET);
    }
}
