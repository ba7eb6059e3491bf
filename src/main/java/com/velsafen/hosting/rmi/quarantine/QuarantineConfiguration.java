package com.velsafen.hosting.rmi.quarantine;

import java.io.File;
import java.io.Serializable;

public class QuarantineConfiguration implements Serializable {

    private final File monitorDirectory;
    private final File quarantineDirectory;
    private final String clamdHost;
    private final int clamdPort;

    public QuarantineConfiguration(File monitorDirectory, File quarantineDirectory, String clamdHost, int clamdPort) {
        this.monitorDirectory = monitorDirectory;
        this.quarantineDirectory = quarantineDirectory;
        this.clamdHost = clamdHost;
        this.clamdPort = clamdPort;
    }

    /**
     * @return the directory whose children are the document roots to scan
     */
    public File getMonitorDirectory() {
        return this.monitorDirectory;
    }

    /**
     * @return the directory that receives the quarantined copies
     */
    public File getQuarantineDirectory() {
        return this.quarantineDirectory;
    }

    /**
     * @return the host clamd listens on
     */
    public String getClamdHost() {
        return this.clamdHost;
    }

    /**
     * @return the TCP port clamd listens on
     */
    public int getClamdPort() {
        return this.clamdPort;
    }
}
