/*
 * Data holder for a patch check result: it extends Result with whether to update or roll back, and
 * with the patch file's size, URL, checksum and zip path. @Keep tells code shrinking not to remove
 * or rename the class or its members.
 */
package com.alletia.flutter.engine;

import androidx.annotation.Keep;

import com.alletia.meemo.utils.net.Result;

@Keep
public final class PatchInfo extends Result {
    private boolean shouldUpdateFlag;
    private boolean shouldRollbackFlag;
    private long fileSize;
    /**
     * String fields start empty rather than null, so the getters return an empty string until a
     * setter assigns another value.
     */
    private String fileUrl = "";
    private String md5 = "";
    private String zipPath = "";

    public final long getFileSize() {
        return fileSize;
    }

    public final String getFileUrl() {
        return fileUrl;
    }

    public final String getMd5() {
        return md5;
    }

    public final boolean getShouldRollbackFlag() {
        return shouldRollbackFlag;
    }

    public final boolean getShouldUpdateFlag() {
        return shouldUpdateFlag;
    }

    public final String getZipPath() {
        return zipPath;
    }

    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public final void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public final void setMd5(String md5) {
        this.md5 = md5;
    }

    public final void setShouldRollbackFlag(boolean shouldRollbackFlag) {
        this.shouldRollbackFlag = shouldRollbackFlag;
    }

    public final void setShouldUpdateFlag(boolean shouldUpdateFlag) {
        this.shouldUpdateFlag = shouldUpdateFlag;
    }

    public final void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    @Override
    public String toString() {
        // Prints every field and quotes the strings, so an unset URL shows as fileUrl=''.
        return "PatchInfo(shouldUpdateFlag=" + this.shouldUpdateFlag + ", shouldRollbackFlag=" + this.shouldRollbackFlag + ", fileSize=" + this.fileSize + ", fileUrl='" + this.fileUrl + "', md5='" + this.md5 + "', zipPath='" + this.zipPath + "')";
    }
}
