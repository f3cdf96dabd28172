package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

/**
 * Invite to share the user's repository.
 */
public class Invite extends ProtocolPacket {

}
