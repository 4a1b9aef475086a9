/*
 * Stand-in for the Acp runtime-permission library (com.mylhyl.acp); see Acp.
 */
package com.mylhyl.acp;

public class AcpOptions {
    private final String[] permissions;

    private AcpOptions(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * j and l take the texts of the library's own denial and rationale dialogs; the host's
     * permission dialog shows its own, so they are not kept.
     */
    public static class Builder {
        private String[] permissions = new String[0];

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder j(String deniedMessage) {
            return this;
        }

        public Builder l(String rationaleMessage) {
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(permissions);
        }
    }
}
