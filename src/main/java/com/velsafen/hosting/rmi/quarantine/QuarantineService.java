/*
 * Remote interface that Client looks up by name to fetch its scan configuration.
 */
package com.velsafen.hosting.rmi.quarantine;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface QuarantineService extends Remote {
    QuarantineConfiguration getConfiguration() throws RemoteException;
}
