package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.Synchronize;

/**
 * Listener to notify when there is any change in account
 */
public interface SynchronizeListener extends PollingListener<Synchronize> {

}
