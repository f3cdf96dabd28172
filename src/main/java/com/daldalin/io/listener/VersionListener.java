package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.Version;

/**
 * Listener to receive and notify new API version
 */
public interface VersionListener extends PollingListener<Version> {

}
