/*
 * Value object describing one sync update: what kind of operation it is, whether it succeeded, and
 * optionally how far it has progressed against a maximum.
 */
package com.quatalor.sync.model;

public class SyncEvent {

    public enum Status {
        SUCCESS, FAIL
    }

    public enum Type {
        UPLOAD, //Upload progress
        DOWNLOAD,
        AUTH, //whether the user authorised access to dropbox or not
        PROGRESS //can be used as generic progress bar for downloading, uploading or Auth Progress
    }

    private Status mStatus;
    private long mProgress;
    private long mMaxProgress;
    private Type mType;


    /**
     * Progress and max progress stay 0 with this constructor.
     */
    public SyncEvent(Type type, Status status) {
        mType = type;
        mStatus = status;
    }

    public SyncEvent(Type type, Status status, long progress, long maxProgress) {
        mStatus = status;
        mProgress = progress;
        mMaxProgress = maxProgress;
        mType = type;
    }

    /**
     * Only PROGRESS events carry display text; every other type returns an empty string.
     */
    public String getProgressText() {
        return mType == Type.PROGRESS ? "Syncing your profile with Dropbox" : "";
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public long getProgress() {
        return mProgress;
    }

    /**
     * Takes an int but stores into the long field, so this setter cannot reach values beyond int
     * range, while the four-argument constructor can.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    public long getMaxProgress() {
        return mMaxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }
}
