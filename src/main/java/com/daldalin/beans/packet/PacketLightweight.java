package com.daldalin.beans.packet;

/**
 * Base of the packets that travel with no header.
 */
public class PacketLightweight {

}
