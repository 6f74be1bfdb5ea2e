/*
 * Base of every network ad: holds its slot index, price, network name, logger and load listener,
 * and wraps the network's request and dispose calls with status changes. A load that succeeds,
 * fails while in progress or times out rebinds the agent to its logger at once. It then tells the
 * load listener on a later main-looper turn. The index and price stay -1 until set.
 */
package com.cleversolutions.ads.mediation;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.content.ReadyAdContent;
import com.cleversolutions.internal.mediation.AdsGlobal;
import com.cleversolutions.internal.mediation.AgentLoadListener;
import com.cleversolutions.internal.mediation.MediationLogger;
import com.cleversolutions.internal.mediation.NetworkInfo;

/**
 * One network's ad. The network part requests and disposes the ad, and reports the outcome with
 * {@link #onRequestSuccess()} or {@link #onRequestFailed(long, int)}.
 */
public abstract class MediationAgent extends AdsGlobal {
    private int index = -1;
    private AgentLoadListener loadListener;
    private MediationLogger manager;
    private String error = "";
    private double cpm = -1.0;
    private String network = "";
    private ReadyAdContent contentListener;
    private int loadCode;

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public AgentLoadListener getLoadListener() { return loadListener; }

    public void setLoadListener(AgentLoadListener loadListener) { this.loadListener = loadListener; }

    public MediationLogger getManager() { return manager; }

    public void setManager(MediationLogger manager) { this.manager = manager; }

    public String getError() { return error; }

    public void setError(String error) { this.error = error; }

    public double getCpm() { return cpm; }

    public String getNetwork() { return network; }

    /** The content that shows this ad, while it is shown. */
    public ReadyAdContent getContentListener() { return contentListener; }

    public void setContentListener(ReadyAdContent contentListener) { this.contentListener = contentListener; }

    public int getLoadCode() { return loadCode; }

    public void setLoadCode(int loadCode) { this.loadCode = loadCode; }

    /**
     * The price is copied here, so later bid changes do not reach the agent.
     */
    public void initManager(AdType type, MediationLogger manager, double cpm, NetworkInfo netInfo) {
        this.manager = manager;
        this.cpm = cpm;
        this.network = netInfo.getNet();
    }

    public boolean isAdCached() {
        // Only status 0 counts; a closed agent at 8 is not cached.
        return getCurrStatus() == 0;
    }

    /** False unless the network can show its ad offline. */
    public boolean isShowWithoutNetwork() {
        return false;
    }

    /** Starts the network's load. */
    @Override
    public void beginRequest() {
        // Status 2 is set before requestAd, so a network that succeeds inside the call ends at 0.
        super.beginRequest();
        try {
            requestAd();
        } catch (Throwable e) {
            // The caller handles a request call that throws: it is no load in progress.
            setCurrStatus(3);
            // Rethrown with the status left at 3.
            throw e;
        }
    }

    @Override
    public void onRequestSuccess() {
        super.onRequestSuccess();
        onStatusChanged(true);
    }

    /** Only the failure of a load in progress is told to the load listener. */
    @Override
    public void onRequestFailed(long delayMillis, int status) {
        // Read before super overwrites it. Example: failing from 2 tells the listener; failing
        // after a load at 0 only rebinds the logger with the new status.
        boolean loading = getCurrStatus() == 2;
        super.onRequestFailed(delayMillis, status);
        if (loading) {
            onStatusChanged(false);
        } else if (manager != null) {
            manager.bindAgent(this);
        }
    }

    @Override
    public void onRequestTimeout() {
        super.onRequestTimeout();
        // The message the controller's status log prints for status 4.
        error = "Timeout";
        onStatusChanged(false);
    }

    /**
     * The listener hears on a later turn of the main looper, so a failure inside a request call
     * does not re-enter the caller's pass.
     */
    private void onStatusChanged(final boolean loaded) {
        // Bound synchronously, so the logger sees the new status before the listener runs.
        if (manager != null) manager.bindAgent(this);
        CASHandler.INSTANCE.post(() -> {
            // Read when the post runs, so a listener cleared before then hears nothing.
            AgentLoadListener listener = loadListener;
            if (listener == null) return;
            if (loaded) listener.onLoaded(this);
            else listener.onFailedToLoad(this);
        });
    }

    public void safeDisposeAd() {
        // A throwing dispose is logged as a warning, never passed on.
        try {
            disposeAd();
        } catch (Throwable e) {
            warning("Dispose failed: " + e);
        }
    }

    public void log(String message) {
        log(message, false);
    }

    public void log(String message, boolean verbose) {
        // Dropped when no logger is set; every line carries the network name.
        if (manager != null) manager.log("[" + network + "] " + message, verbose);
    }

    public void warning(String message) {
        if (manager != null) manager.log("[" + network + "] " + message);
    }

    protected abstract void requestAd();

    protected abstract void disposeAd();
}
