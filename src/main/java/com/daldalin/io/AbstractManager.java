package com.daldalin.io;

import com.daldalin.beans.packet.PacketLightweight;
import com.daldalin.beans.packet.PacketRequest;
import com.daldalin.beans.packet.PacketResponse;
import com.daldalin.beans.packet.ProtocolPacket;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.protocol.Protocol;
import com.daldalin.io.connection.ConnectionManager;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.connection.ConnectionStream;
import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.handler.HandlerError;
import com.daldalin.io.internal.Context;

import java.io.IOException;

/**
 * A null signInToken means signed out. Sign-in and sign-out change only local state plus one
 * sign-in request, and sign-out sends nothing.
 */
public abstract class AbstractManager extends ConnectionManager implements APIInterface, HandlerError {

    /**
     * Only signIn sets this and only signOut clears it. Anonymous calls also send it whenever it
     * is non-null.
     */
    protected Long signInToken;
    
    AbstractManager(HandlerConfig config) {
        super(config);
    }
    
    @Override
    public ConnectionStatistics getStatistics() {
        return super.getClone(isOnline());
    }
    
    @Override
    public void signIn(String usermail, Long password, String locale) throws IOException, APIException {
        // A second signIn without signOut is rejected locally with NOT_SIGNED_OUT, and no request
        // is sent.
        if (signInToken == null) {
            User packet = new User();
            packet.setUsermail(usermail);
            packet.setPassword(password);
            packet.setLocale(locale);
            User user = doAnonymous(packet, USER_SIGNIN);
            // Stored before the events are dispatched, so listeners and reportInfo already run as
            // signed in.
            this.signInToken = user.getToken();
            dispatchSignInEvents();
        } else {
            PacketResponse response = new PacketResponse();
            response.setResult(Protocol.NOT_SIGNED_OUT);
            ProtocolPacket packet = new ProtocolPacket();
            packet.setResponse(response);
            throw new APIException(packet);
        }
    }
    
    @Override
    public void signOut() throws IOException, APIException {
        if (signInToken != null) {
            // Cleared before the events are dispatched, and nothing is sent to the server on
            // sign-out.
            this.signInToken = null;
            dispatchSignOutEvents();
        } else {
            PacketResponse response = new PacketResponse();
            response.setResult(Protocol.NOT_SIGNED_IN);
            ProtocolPacket packet = new ProtocolPacket();
            packet.setResponse(response);
            throw new APIException(packet);
        }
    }
    
    @Override
    public boolean isSignedIn() throws IOException, APIException {
        // Reads the local token only. It makes no request and never throws.
        return (signInToken != null);
    }
    
    /**
     * Dispatched when signIn is invoked and successfully completed.
     */
    protected abstract void dispatchSignInEvents();
    
    /**
     * Dispatched when signOut is invoked and successfully completed.
     */
    protected abstract void dispatchSignOutEvents();
    
    /* basic synchronized utility to concrete classes */
    
    /**
     * Description
     *      Executes the request on a new stream whether signed in or not. It sets the request
     *      header (address, hostname, username, version and token) from the current context.
     */
    public final <P extends ProtocolPacket> P doAnonymous(P request, String service)
            throws IOException, APIException {
        // Each call opens a new stream from newStream().
        return execute(newStream(), request, service, signInToken);
    }
    
    /**
     * Description
     *      Executes the request on the given stream whether signed in or not. It sets the request
     *      header (address, hostname, username, version and token) from the current context.
     */
    public final <P extends ProtocolPacket> P doAnonymous(ConnectionStream stream, P request,
            String service) throws IOException, APIException {
        return execute(stream, request, service, signInToken);
    }

    /**
     * Description
     *      If not signed in, throws {@link APIException APIException}. Otherwise, it sets the
     *      request header (address, hostname, username, version and token) from the current context.
     */
    public final <P extends ProtocolPacket> P doAuthenticated(P request, String service)
            throws IOException, APIException {
        // When signed out, notsignedin always throws, so no stream is opened and the method never
        // returns normally.
        return (signInToken != null) ? execute(newStream(), request, service, signInToken) : notsignedin(request);
    }
    
    /**
     * Description
     *      If not signed in, throws {@link APIException APIException}. Otherwise, it sets the
     *      request header (address, hostname, username, version and token) from the current context.
     */
    public final <P extends ProtocolPacket> P doAuthenticated(ConnectionStream stream, P request,
            String service) throws IOException, APIException {
        return (signInToken != null) ? execute(stream, request, service, signInToken) : notsignedin(request);
    }
    
    /**
     * Executes a protocol request and checks its result.
     */
    private final <P extends ProtocolPacket> P execute(
            ConnectionStream stream, P request, String service, Long token)
            throws IOException, APIException {
        // A new header replaces any header the request already had.
        try {
            // Fills the request header from the current
            // context; non-success results are errors.
            request.setRequest(new PacketRequest());
            request.getRequest().setAddress(Context.getLocalAddress());
            request.getRequest().setHostname(Context.getLocalName());
            request.getRequest().setUsername(Context.getUsername());
            request.getRequest().setVersion(Context.getVersion());
            request.getRequest().setToken(token);
            P response = stream.doService(request, service);
            Protocol code = response.getResponse().getResult();
        
            // Any result other than SUCCESS, including a null result, throws with the server's
            // response attached.
            if (!Protocol.SUCCESS.equals(code)) {
                throw new APIException(response);
            }

            return response;
        } catch (IOException e) {
            error(e);
            throw e;
        } catch (APIException e) {
            error(e);
            throw e;
        }
    }
    
    /**
     * Description
     *      Used to request lightweight protocols. These requests are not bound to any
     *      authentication procedure, so it always returns lightweight data, not full attached
     *      information.
     */
    public final <P extends PacketLightweight> P doLightweight(P request, String service)
            throws IOException {
        // Unlike the authenticated path, this sets no header and does not check the result code,
        // so callers must inspect the response themselves.
        return execute(newStream(), request, service);
    }
    
    /**
     * Description
     *      Generic request service enabling any protocol communication.
     *      <p> For advanced use only.
     */
    public final <P extends PacketLightweight> P doBare(ConnectionStream stream,
            P request, String service) throws IOException, APIException {
        return execute(stream, request, service);
    }
    
    /**
     * Builds a bare package query.
     */
    private final <P extends PacketLightweight> P execute(
            ConnectionStream stream, P request, String service)
            throws IOException {
        return stream.doService(request, service);
    }

    /**
     * Produces exception to unsigned requests.
     */
    private <P extends ProtocolPacket> P notsignedin(P packet)
            throws APIException {
        // This overwrites the response of the caller's packet. The generic return type only lets
        // the method sit in the ternary operators above.
        PacketResponse response = new PacketResponse();
        response.setResult(Protocol.NOT_SIGNED_IN);
        packet.setResponse(response);
        throw new APIException(packet);
    }
}
