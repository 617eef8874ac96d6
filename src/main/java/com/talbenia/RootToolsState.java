package com.talbenia;

import java.util.Set;

/*
 * This class allows for storing of state information about roottools
 */
class RootToolsState {

    /**
     * The version of RootTools.
     */
    protected static String version = "RootTools v1.6.1";

    /**
     * A boolean to track if root access was given to the application.
     */
    protected static boolean rootAccessGranted = false;

    /**
     * A boolean to track if Busybox is installed.
     */
    protected static boolean busyBoxInstalled = false;

    /**
     * A String array of possible locations for the binary.
     */
    protected static String[] binaryPaths;

    /**
     * The location of the binary.
     */
    protected static String binaryPath;

    /**
     * A string containing the shell command to use to execute a command.
     */
    protected static String shellCommand;

    /**
     * Contains a set of strings which are commands that have been passed to
     * the shell.
     */
    protected static Set<String> executedCommands;

    /**
     * Default timeout value for commands passed to the shell; stored in
     * milliseconds
     */
    protected static int timeoutMs = 10000;
}
