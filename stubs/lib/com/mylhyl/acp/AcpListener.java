/*
 * Stand-in for the Acp runtime-permission library (com.mylhyl.acp); see Acp.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
