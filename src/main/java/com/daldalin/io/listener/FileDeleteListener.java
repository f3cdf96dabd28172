package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.CloudFile;

import java.util.List;

/**
 * Listener to receive which files was deleted by other source
 */
public interface FileDeleteListener extends PollingListener<List<CloudFile>> {

}
