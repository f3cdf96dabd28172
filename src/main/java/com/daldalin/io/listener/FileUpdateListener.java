package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.CloudFile;

import java.util.List;

/**
 * Listener to receive which files was updated by other source
 */
public interface FileUpdateListener extends PollingListener<List<CloudFile>> {

}
