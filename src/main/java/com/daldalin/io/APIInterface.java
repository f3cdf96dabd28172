package com.daldalin.io;

import com.daldalin.beans.enums.SyncType;
import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudUpdate;
import com.daldalin.beans.packet.json.Invite;
import com.daldalin.beans.packet.json.Report;
import com.daldalin.beans.packet.json.Repository;
import com.daldalin.beans.packet.json.Synchronize;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.packet.json.Version;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.listener.PollingListener;
import com.daldalin.io.transfer.control.ControllerTransfer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Composes all features available in the API.
 */
public interface APIInterface {
    
    /* service paths */
    
    static final String FILE_ADD            = "/file/add";
    /**
     * Each path is passed as the service argument to ConnectionStream.doService and selects the
     * remote operation.
     */
    static final String FILE_PUT            = "/file/put";
    static final String FILE_UPDATE         = "/file/update";
    static final String BULK_DELETE         = "/bulk/delete";
    static final String BULK_UPDATE         = "/bulk/update";
    static final String PIECE_ADD           = "/piece/add";
    static final String PIECE_PUT           = "/piece/put";
    static final String PIECE_GET           = "/piece/get";
    /**
     * Both report paths are sent without requiring sign-in. They carry the token in the header
     * when one is held.
     */
    static final String REPORT_ERROR_ADD    = "/report/error/add";
    static final String REPORT_INFO_ADD     = "/report/info/add";
    /**
     * USER_GET requires a sign-in token. The connection does not check it for sign-in, sign-up,
     * confirm, recover or re-email.
     */
    static final String USER_GET            = "/user/get";
    /**
     * The response to this path supplies the token kept for later calls.
     */
    static final String USER_SIGNIN         = "/user/signin";
    static final String USER_SIGNUP         = "/user/signup";
    static final String USER_CONFIRM        = "/user/confirm";
    static final String USER_RECOVER        = "/user/recover";
    static final String USER_REEMAIL        = "/user/reemail";
    /**
     * This path uses the lightweight route, which adds no request header and does not check the
     * result. The token travels in the packet body instead.
     */
    static final String SYNCHRONIZE_GET     = "/synchronize/get";
    /**
     * REPOSITORY_GET and INVITE_ADD both require a sign-in token. Without one, no request is made.
     */
    static final String REPOSITORY_GET      = "/repository/get";
    /**
     * This is sent whether signed in or not.
     */
    static final String VERSION_GET         = "/version/get";
    static final String INVITE_ADD          = "/invite/add";
    
    HandlerConfig getConfig();
    
    /**
     * The statistics are built with the current isOnline() value.
     */
    ConnectionStatistics getStatistics();

    /**
     * Description
     *      Adds a protocol listener.
     */
    void addListener(PollingListener<?> listener);
    /**
     * Description
     *      Removes a protocol listener.
     */
    void removeListener(PollingListener<?> listener);
    
    /**
     * Description
     *      Sends information about the client environment.
     */
    Report reportInfo() throws IOException, APIException;
    /**
     * Description
     *      Submits a Throwable's message and stack trace, along with the client environment,
     *      to remote persistence.
     */
    Report reportError(Throwable t) throws IOException, APIException;
    /**
     * Description
     *      Attempts to "sign in" under the API environment and keeps the returned session token.
     *      This service demands a user mail and password.
     */
    void signIn(String usermail, Long password, String locale)
            throws IOException, APIException;
    /**
     * Description
     *      Attempts to "sign out" of the API environment. Discards the current session token. This
     *      service has no arguments.
     */
    void signOut() throws IOException, APIException;
    /**
     * Description
     *      Attempts to create a new user environment. The account requires confirmation through
     *      {@link APIInterface#USER_CONFIRM user/confirm}.
     */
    void signUp(User user) throws IOException, APIException;
    /**
     * Description
     *      This service confirms the API usage for the specified user. A valid confirmation code is
     *      required, issued after registration through
     *      {@link APIInterface#USER_SIGNUP user/signup}.
     */
    void signUpConfirm(User user) throws IOException, APIException;
    /**
     * Description
     *      This service requests a confirmation code to be resent to an existent unconfirmed
     *      user account.
     */
    void signUpReemail(User user) throws IOException, APIException;
    /**
     * Description
     *      Requests the recovery of a user account ("forgot my password?").
     */
    void signUpRecover(User user) throws IOException, APIException;
    
    /**
     * <p>Returns whether the client currently holds a sign in token
     *      (no request params).
     * <p>Does not confirm any remote state and does not interact
     *      with it. 
     */
    boolean isSignedIn() throws IOException, APIException;
    /**
     * <p>Returns whether the client is online.
     */
    boolean isOnline() throws IOException, APIException;
    
    /**
     * Description
     *      Gathers the API version implementation information.
     */
    Version getVersion() throws IOException, APIException;
    /**
     * Description
     *      Similar to {@link #getUser()}. Gathers the current synchronization
     *      state through a lightweight request.
     */
    Synchronize getSynchronize() throws IOException, APIException;
    /**
     * Description
     *      Obtains user account details. It requires being signed in.
     */
    User getUser() throws IOException, APIException;
    /**
     * Description
     *      Creates an invite for further users to share user's repository.
     */
    void invite(Invite invite) throws IOException, APIException;
    /**
     * Description
     *      Obtains all elements from the user repository. It requires being signed in.
     */
    Repository getRepository() throws IOException, APIException;
    
    /* file level transfer operations */
    
    /**
     * Description
     *      Uploads a file based on the local file path.
     */
    CloudFile upload(ControllerTransfer ctrl, CloudFile file) throws IOException, APIException;
    /**
     * Description
     *      Updates a file based on the local file path.
     */
    CloudFile update(ControllerTransfer ctrl, CloudFile file) throws IOException, APIException;
    /**
     * Description
     *      Downloads a file based on the local file path.
     */
    CloudFile download(ControllerTransfer ctrl, CloudFile file) throws IOException, APIException;
    
    /* collection level synchronization */
    
    Map<CloudFile, SyncType> synchronize(Collection<CloudFile> local, boolean download, boolean upload)
            throws IOException, APIException;
    
    /* collection level operations */

    /**
     * Description
     *      Deletes the files of the given bulk request.
     */
    CloudDelete delete(CloudDelete delete) throws IOException, APIException;
    /**
     * Description
     *      Updates the files of the given bulk request.
     */
    CloudUpdate update(CloudUpdate update) throws IOException, APIException;
    
    /* utility operations */
    
    /**
     * Description
     *      Describes every file under the given root directory. This service performs multiple
     *      mount operations and consolidates results. Hidden files and directories are ignored.
     * <p>Source: <code>C:/Directory/relative/path/file.txt</code>
     * <p>Root: <code>C:/Directory/</code><br>
     *      Relative path computed: <code>/relative/path/</code>
     */
    List<CloudFile> mountAll(File common) throws IOException;
    /**
     * Description
     *      Describes a local file. Root path can be also provided in order to compute the
     *      relative path.
     * <p>Source: <code>C:/Directory/relative/path/file.txt</code>
     * <p>Root: <code>C:/Directory/</code><br>
     *      Relative path computed: <code>/relative/path/</code>
     */
    CloudFile mount(File common, File file) throws IOException;
}
