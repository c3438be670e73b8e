/*
 * A value built once by its Builder and read back through getters for module id, tag and support
 * code.
 */
package com.bbk.cloud.backupsdk.commondatabean.config;

/** Stand-in for the maker's cloud-backup SDK (its cloud service can't be had): one sub-module an app backs up (id, tag, name, package); support code 1 = on. */
public class SubModuleBackupConfig {
    private final int moduleId;
    private final String bizTag;
    private final int supportCode;

    private SubModuleBackupConfig(Builder builder) {
        moduleId = builder.moduleId;
        bizTag = builder.bizTag;
        supportCode = builder.supportCode;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getBizTag() {
        return bizTag;
    }

    public int getSupportCode() {
        return supportCode;
    }

    public static class Builder {
        private int moduleId;
        private String bizTag;
        private int supportCode;

        public Builder setModuleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Builder setBizTag(String bizTag) {
            this.bizTag = bizTag;
            return this;
        }

        public Builder setModuleName(String moduleName) {
            return this;
        }

        public Builder setSupportCode(int supportCode) {
            this.supportCode = supportCode;
            return this;
        }

        public Builder setPkgName(String pkgName) {
            return this;
        }

        public SubModuleBackupConfig build() {
            return new SubModuleBackupConfig(this);
        }
    }
}
