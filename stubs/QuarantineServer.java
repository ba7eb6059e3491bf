// Stand-in for the hosting panel's QuarantineService, which is not part of this program:
// serves a QuarantineConfiguration built from its command line until it is ended.
import com.velsafen.hosting.rmi.quarantine.QuarantineConfiguration;
import com.velsafen.hosting.rmi.quarantine.QuarantineService;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class QuarantineServer {

    private static QuarantineService service;

    public static void main(String[] args) throws Exception {
        QuarantineConfiguration config = new QuarantineConfiguration(
                new File(args[0]), new File(args[1]), args[2], Integer.parseInt(args[3]));
        service = () -> config;
        LocateRegistry.createRegistry(9002).rebind("QuarantineService", UnicastRemoteObject.exportObject(service, 0));
    }
}
