/*
 * Creates each API instance as a new APIConnection built from the given configuration.
 */
package com.daldalin.io;

import com.daldalin.io.handler.HandlerConfig;

/**
 * Factory of API instances.
 */
public final class APIFactory {

    private APIFactory() {}
    
    public static APIInterface create(HandlerConfig config) {
        return new APIConnection(config);
    }
}
