/*
 * Stand-in for the root shell tool (RootTools) the app was built with; no registry serves it.
 * Root is a device capability the machines this runs on lack, so it behaves as on an unrooted
 * phone: it finds no su, grants no access, finds no busybox, and sendShell fails.
 * Its state is kept in RootToolsState.
 */
package com.talbenia;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class RootTools {

    public static boolean isRootAvailable() {
        RootToolsState.binaryPath = null;
        RootToolsState.shellCommand = null;
        return false;
    }

    public static boolean isAccessGiven() throws TimeoutException {
        RootToolsState.rootAccessGranted = false;
        return RootToolsState.rootAccessGranted;
    }

    public static boolean isBusyboxAvailable() {
        RootToolsState.busyBoxInstalled = false;
        return RootToolsState.busyBoxInstalled;
    }

    /**
     * Fails as on a phone without root: there is no su to start a shell with.
     */
    public static List<String> sendShell(String command, int timeoutMs) throws IOException, TimeoutException {
        throw new IOException("su not found, cannot run: " + command);
    }
}
