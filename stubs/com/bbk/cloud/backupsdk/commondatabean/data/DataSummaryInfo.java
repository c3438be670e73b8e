/*
 * A value built by its Builder. Its getters expose only the data count and the format info, which
 * is a DataCompatInfo with version 0 when never set.
 */
package com.bbk.cloud.backupsdk.commondatabean.data;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): a sub-module's data summary (count, size, format version). */
public class DataSummaryInfo {
    private final int moduleId;
    private final int dataCount;
    private final long dataSize;
    private final DataCompatInfo dataCompatInfo;

    private DataSummaryInfo(Builder builder) {
        moduleId = builder.moduleId;
        dataCount = builder.dataCount;
        dataSize = builder.dataSize;
        dataCompatInfo = builder.dataCompatInfo;
    }


    public int getDataCount() {
        return dataCount;
    }


    public DataCompatInfo getDataCompatInfo() {
        return dataCompatInfo;
    }

    public static class Builder {
        private int moduleId;
        private int dataCount;
        private long dataSize;
        private DataCompatInfo dataCompatInfo = new DataCompatInfo.Builder().build();

        public Builder setModuleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Builder setHasAttachment(boolean hasAttachment) {
            return this;
        }

        public Builder setDataCount(int dataCount) {
            this.dataCount = dataCount;
            return this;
        }

        public Builder setDataSize(long dataSize) {
            this.dataSize = dataSize;
            return this;
        }

        public Builder setDataCompatInfo(DataCompatInfo dataCompatInfo) {
            this.dataCompatInfo = dataCompatInfo;
            return this;
        }

        public DataSummaryInfo build() {
            return new DataSummaryInfo(this);
        }
    }
}
