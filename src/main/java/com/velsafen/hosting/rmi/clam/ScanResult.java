package com.velsafen.hosting.rmi.clam;

public class ScanResult {

    public enum Status {
        PASSED, FAILED, ERROR
    }

    private final Status status;

    public ScanResult(Status status) {
        this.status = status;
    }

    /**
     * @return how clamd judged the scanned file
     */
    public Status getStatus() {
        return this.status;
    }
}
