/*
 * Routes polling listeners to the event poolings and fires those poolings around sign-in, sign-out
 * and failed requests. The constructor builds five poolings and takes the three file poolings from
 * synchronizePooling; these eight fields are the state every other method shares. addListener and
 * removeListener file each listener under every listener interface it implements. The sign-in and
 * sign-out hooks, which AbstractManager calls after the token changes, dispatch or reset the
 * poolings and then send an environment report. Failed requests reach the error pooling through
 * error, and synchronized file operations are handed to synchronizePooling.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudUpdate;
import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.listener.ExceptionListener;
import com.daldalin.io.listener.FileCreateListener;
import com.daldalin.io.listener.FileDeleteListener;
import com.daldalin.io.listener.FileUpdateListener;
import com.daldalin.io.listener.PollingListener;
import com.daldalin.io.listener.ReportListener;
import com.daldalin.io.listener.StatisticsListener;
import com.daldalin.io.listener.SynchronizeListener;
import com.daldalin.io.listener.VersionListener;
import com.daldalin.io.pooling.ExceptionPooling;
import com.daldalin.io.pooling.FileCreatePooling;
import com.daldalin.io.pooling.FileDeletePooling;
import com.daldalin.io.pooling.FileUpdatePooling;
import com.daldalin.io.pooling.ReportPooling;
import com.daldalin.io.pooling.StatisticsPooling;
import com.daldalin.io.pooling.SynchronizePooling;
import com.daldalin.io.pooling.VersionPooling;

import java.io.IOException;

/**
 * Polling listeners implementation available in the API.
 */
public abstract class AbstractListener extends AbstractLightweight {
    
    private ExceptionPooling errorPooling;
    private VersionPooling versionPooling;
    private ReportPooling userInfoPooling;
    private SynchronizePooling synchronizePooling;
    private FileCreatePooling createFilePooling;
    private FileDeletePooling deleteFilePooling;
    private FileUpdatePooling updateFilePooling;
    private StatisticsPooling statisticsPooling;
    
    AbstractListener(HandlerConfig config) {
        super(config);
        
        // Each pooling receives this object while it is still being constructed, so subclass
        // constructors have not run yet.
        this.errorPooling = new ExceptionPooling(this);
        this.versionPooling = new VersionPooling(this);
        this.userInfoPooling = new ReportPooling(this);
        this.synchronizePooling = new SynchronizePooling(this);
        this.statisticsPooling = new StatisticsPooling(this);
        // Must come after synchronizePooling is assigned, because these three poolings are fetched
        // from it; in any other order this throws a NullPointerException.
        this.createFilePooling = synchronizePooling.getCreateFilePooling();
        this.deleteFilePooling = synchronizePooling.getDeleteFilePooling();
        this.updateFilePooling = synchronizePooling.getUpdateFilePooling();
    }
    
    /**
     * The checks are separate ifs, not else-ifs, so a listener that implements none of the eight
     * interfaces is ignored without error, and so is null, because instanceof is false for it.
     */
    @Override
    public void addListener(PollingListener<?> listener) {
        // Verifies and adds the listener to each
        // common type of event provided by the API.
        // A single listener instance could be
        // configured to handle each one.
        if (listener instanceof StatisticsListener) {
            statisticsPooling.addListener(((StatisticsListener) listener));
        }
        
        if (listener instanceof SynchronizeListener) {
            synchronizePooling.addListener(((SynchronizeListener) listener));
        }
        
        if (listener instanceof FileCreateListener) {
            createFilePooling.addListener(((FileCreateListener) listener));
        }
        
        if (listener instanceof FileDeleteListener) {
            deleteFilePooling.addListener(((FileDeleteListener) listener));
        }
        
        if (listener instanceof FileUpdateListener) {
            updateFilePooling.addListener(((FileUpdateListener) listener));
        }
        
        if (listener instanceof VersionListener) {
            versionPooling.addListener(((VersionListener) listener));
        }
        
        if (listener instanceof ExceptionListener) {
            errorPooling.addListener(((ExceptionListener) listener));
        }
        
        if (listener instanceof ReportListener) {
            userInfoPooling.addListener(((ReportListener) listener));
        }
    }

    /**
     * Uses the same eight checks as addListener, so a listener is removed from every pooling it
     * was added to. A new listener type must be handled in both methods.
     */
    @Override
    public void removeListener(PollingListener<?> listener) {
        // Verifies and removes the listener from each
        // common type of event provided by the API.
        // A single listener instance could be
        // configured to handle each one.
        if (listener instanceof StatisticsListener) {
            statisticsPooling.removeListener(((StatisticsListener) listener));
        }
        
        if (listener instanceof SynchronizeListener) {
            synchronizePooling.removeListener(((SynchronizeListener) listener));
        }
        
        if (listener instanceof FileCreateListener) {
            createFilePooling.removeListener(((FileCreateListener) listener));
        }
        
        if (listener instanceof FileDeleteListener) {
            deleteFilePooling.removeListener(((FileDeleteListener) listener));
        }
        
        if (listener instanceof FileUpdateListener) {
            updateFilePooling.removeListener(((FileUpdateListener) listener));
        }
        
        if (listener instanceof VersionListener) {
            versionPooling.removeListener(((VersionListener) listener));
        }
        
        if (listener instanceof ExceptionListener) {
            errorPooling.removeListener(((ExceptionListener) listener));
        }
        
        if (listener instanceof ReportListener) {
            userInfoPooling.removeListener(((ReportListener) listener));
        }
    }
    
    /**
     * signIn calls this after it stores the token. The finally block runs reportInfo even when the
     * synchronize dispatch throws, and that exception still reaches signIn after the report.
     */
    @Override
    protected void dispatchSignInEvents() {
        try {
            // Synchronize callbacks.
            synchronizePooling.dispatch(false);
        } finally {
            // Update API with user info.
            try {
                // Report failures are swallowed, so sign-in does not fail because of them. execute
                // has already passed IOException or APIException to error, so exception listeners
                // still see them.
                reportInfo();
            } catch (Throwable t) {
                // Ignored.
            }
        }
    }
    
    /**
     * signOut calls this after it clears the token. If one reset throws, the resets after it are
     * skipped, but the report in finally still runs.
     */
    @Override
    protected void dispatchSignOutEvents() {
        try {        
            // Error callbacks.
            errorPooling.reset(false);
            
            // Info callbacks.
            versionPooling.reset(false);
            userInfoPooling.reset(false);
            
            // Synchronize callbacks.
            synchronizePooling.reset(false);
            
            // File operations callbacks.
            deleteFilePooling.reset(false);
            createFilePooling.reset(false);
            updateFilePooling.reset(false);
            
            /* statistics callbacks */
            statisticsPooling.reset(false);
        } finally {
            try {
                // The token is already null here, so this report is sent without one.
                reportInfo();
            } catch (Throwable t) {
                // Ignored.
            }
        }
    }
    
    /**
     * Called by AbstractManager's token-carrying execute for each IOException or APIException
     * before that exception is rethrown. The lightweight and bare paths never come through here.
     */
    @Override
    public void error(Throwable t) {
        // Dispatch error listeners.
        this.errorPooling.register(t);
    }
    
    /* synchronization utility methods to classes of this package */
    
    public final CloudFile doSynchronizedFilePut(CloudFile request)
            throws IOException, APIException {
        // These four final helpers pass this object and the request to synchronizePooling, so file
        // puts, updates and bulk changes go through the same pooling that dispatches synchronize
        // events.
        return synchronizePooling.doSynchronizedFilePut(this, request);
    }
    
    public final CloudFile doSynchronizedFileUpdate(CloudFile request)
            throws IOException, APIException {
        return synchronizePooling.doSynchronizedFileUpdate(this, request);
    }
    
    public final CloudUpdate doSynchronizedBulkUpdate(CloudUpdate update)
            throws IOException, APIException {
        return synchronizePooling.doSynchronizedBulkUpdate(this, update);
    }
    
    public final CloudDelete doSynchronizedBulkDelete(CloudDelete delete)
            throws IOException, APIException {
        return synchronizePooling.doSynchronizedBulkDelete(this, delete);
    }
}
