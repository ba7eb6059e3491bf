package com.velsafen.hosting.rmi.clam;

import com.velsafen.hosting.rmi.quarantine.QuarantineConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClamScan {

    private final QuarantineConfiguration config;

    public ClamScan(QuarantineConfiguration config) {
        this.config = config;
    }

    /**
     * Have clamd scan a file on this server.
     *
     * @param path absolute path of the file
     * @return PASSED when clamd answers OK, FAILED when it answers FOUND, else ERROR
     * @throws IOException when clamd cannot be reached
     */
    public ScanResult scanPath(String path) throws IOException {
        try (Socket socket = new Socket(this.config.getClamdHost(), this.config.getClamdPort())) {
            socket.getOutputStream().write(("nSCAN " + path + "\n").getBytes(StandardCharsets.UTF_8));
            String reply = String.valueOf(new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            if (reply.endsWith(" OK")) {
                return new ScanResult(ScanResult.Status.PASSED);
            }
            return new ScanResult(reply.endsWith(" FOUND") ? ScanResult.Status.FAILED : ScanResult.Status.ERROR);
        }
    }
}
