package com.daldalin.io;

import com.daldalin.beans.packet.PacketResponse;
import com.daldalin.beans.packet.ProtocolPacket;
import com.daldalin.beans.protocol.Protocol;

/**
 * Describes remote errors.
 */
public class APIException extends Exception {

    private static final long serialVersionUID = 7240917979853069924L;
    
    /**
     * The packet whose response holds the result code and message. Locally built packets carry
     * only a result.
     */
    private ProtocolPacket source;
    
    /**
     * Package-private. Only this package wraps a cause.
     */
    APIException(ProtocolPacket packet, Throwable cause) {
        super(getResponseDetails(packet), cause);
        source = packet;
    }
    
    public APIException(ProtocolPacket packet) {
        super(getResponseDetails(packet));
        source = packet;
    }
    
    /**
     * Builds text like "RESULT [message]". A null packet or response gives "Error [unknown]", so
     * building the message never throws.
     */
    private static String getResponseDetails(ProtocolPacket packet) {
        try {
            PacketResponse response = packet.getResponse();
            Protocol protocol = response.getResult();
            String message = response.getMessage();
            return (protocol + " [" + message + "]");
        } catch (Throwable t) {
            return "Error [unknown]";
        }
    }
    
    /**
     * Protocol response.
     * 
     * @return
     *      Protocol status.
     *      <p>Can be null.
     */
    public Protocol getProtocol() {
        // Returns null instead of throwing when the packet or its response is null.
        try {
            return source.getResponse().getResult();
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Protocol response.
     * 
     * @return
     *      Message of the received packets.
     *      <p>Can be null.
     */
    public String getProtocolMessage() {
        try {
            return source.getResponse().getMessage();
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Source of the remote calls.
     * 
     * @return
     *      The source packet that caused the error in the
     *      protocol.
     *      <p>Can be null.
     */
    public ProtocolPacket getSource() {
        try {
            return source;
        } catch (Throwable t) {
            return null;
        }
    }
}
