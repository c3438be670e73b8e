package com.bbk.cloud.backupsdk.commondatabean.config;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): a sub-module's answer on restore; support code 1 lets the restore go on. */
public class SubModuleRestoreConfig {
    private final int moduleId;
    private final int supportCode;

    private SubModuleRestoreConfig(int moduleId, int supportCode) {
        this.moduleId = moduleId;
        this.supportCode = supportCode;
    }


    public int getSupportCode() {
        return supportCode;
    }

    public static class Builder {
        private int moduleId;
        private int supportCode;

        public Builder setModuleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Builder setModuleName(String moduleName) {
            return this;
        }

        public Builder setSupportCode(int supportCode) {
            this.supportCode = supportCode;
            return this;
        }

        public SubModuleRestoreConfig build() {
            return new SubModuleRestoreConfig(moduleId, supportCode);
        }
    }
}
