package com.bbk.cloud.backupsdk.commondatabean.data;

/**
 * Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): the data format version a backup was written in, which a restoring app must be able
 * to read.
 */
public class DataCompatInfo {
    private final int resolveVersion;

    private DataCompatInfo(int resolveVersion) {
        this.resolveVersion = resolveVersion;
    }

    public int getMinRsvVerWhenRestore() {
        return resolveVersion;
    }

    public static class Builder {
        private int resolveVersion;

        public Builder setResolveVersion(int resolveVersion) {
            this.resolveVersion = resolveVersion;
            return this;
        }

        public DataCompatInfo build() {
            return new DataCompatInfo(resolveVersion);
        }
    }
}
