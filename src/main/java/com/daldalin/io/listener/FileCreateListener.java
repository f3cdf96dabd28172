package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.CloudFile;

import java.util.List;

/**
 * Listener to receive which files was created by other source
 */
public interface FileCreateListener extends PollingListener<List<CloudFile>> {

}
