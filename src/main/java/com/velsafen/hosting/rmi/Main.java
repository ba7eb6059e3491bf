/*
 * Builds a Client, which fetches the remote configuration, then runs one scan; any failure is
 * logged with UNKNOWN_START_ERROR and a stack trace.
 */
package com.velsafen.hosting.rmi;

public class Main {
    public static void main(String[] args) {
        try {
            Client client = new Client();
            client.scan();
        } catch (Throwable e) {
            Client.out(Client.UNKNOWN_START_ERROR, "an unknown error occurred");
            e.printStackTrace();
        }
    }
}
