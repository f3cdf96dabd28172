package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.Report;

/**
 * Listener to receive general information about the API
 */
public interface ReportListener extends PollingListener<Report> {

}
