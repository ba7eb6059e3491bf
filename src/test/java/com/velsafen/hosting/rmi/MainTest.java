package com.velsafen.hosting.rmi;

import com.velsafen.hosting.rmi.quarantine.QuarantineConfiguration;
import com.velsafen.hosting.rmi.quarantine.QuarantineService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest implements LogConstants {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Registry registry;
    private File monitor;
    private File quarantine;
    private File clean;
    private File infected;

    @Before
    public void setUp() throws Exception {
        this.registry = LocateRegistry.createRegistry(9002);
        this.monitor = this.tmp.newFolder("monitor");
        // Not created here; the quarantine test expects the run to create it.
        this.quarantine = new File(this.tmp.getRoot(), "quarantine");
        this.clean = new File(this.monitor, "a/x/index.html");
        this.clean.getParentFile().mkdirs();
        Files.writeString(this.clean.toPath(), "hello");
        this.infected = new File(this.tmp.newFolder("monitor", "b"), "infected.php");
        Files.writeString(this.infected.toPath(), "<? QUARANTINE-TEST-SIGNATURE ?>");
        // Points at the infected file, so a scan that followed links would report it a second
        // time.
        Files.createSymbolicLink(new File(this.monitor, "a/link").toPath(), this.infected.toPath());
        // Points back at the monitor directory, an ancestor of the link itself.
        Files.createSymbolicLink(new File(this.monitor, "a/up").toPath(), this.monitor.toPath());
        // A named pipe, which the clamd error test expects to be reported as an error.
        new ProcessBuilder("mkfifo", this.monitor + "/a/fifo").start().waitFor();
    }

    @After
    public void tearDown() throws Exception {
        UnicastRemoteObject.unexportObject(this.registry, true);
    }

    @Test
    public void scansEveryDocumentRoot() throws Exception {
        String out = scan(this.monitor, 3310);
        // The monitor directory holds a and b, hence two domains.
        assertTrue(out.contains(line(OK) + "initialize scan for 2 domains"));
        assertTrue(out.contains(line(OK) + this.clean + " status ok"));
    }

    @Test
    public void quarantinesInfectedFile() throws Exception {
        assertTrue(scan(this.monitor, 3310).contains(line(FAIL_INSECURE) + this.infected + " was identified"));
        File[] runs = this.quarantine.listFiles();
        assertTrue(runs[0].getName().startsWith("quarantine-run-"));
        // The copy is named by its full path with slashes turned to underscores, so
        // /tmp/j/monitor/b/infected.php becomes _tmp_j_monitor_b_infected.php.
        assertTrue(new File(runs[0], this.infected.getPath().replace("/", "_")).isFile());
    }

    @Test
    public void skipsSymbolicLink() throws Exception {
        String out = scan(this.monitor, 3310);
        assertTrue(out.contains(line(UNSAFE_LINK) + "skipping " + this.monitor + "/a/link"));
        // split gives one more piece than there are matches, so this asserts exactly one report
        // and shows the link target was not scanned again.
        assertEquals(1, out.split("was identified").length - 1);
    }

    @Test
    public void reportsEmptyMonitorDirectory() throws Exception {
        assertTrue(scan(this.tmp.newFolder(), 3310).contains(line(NO_DOCUMENT_ROOTS) + "exiting"));
    }

    @Test
    public void reportsClamdError() throws Exception {
        String out = scan(this.monitor, 3310);
        assertTrue(out.contains(line(CLAM_ERROR) + "there was an error when checking " + this.monitor + "/a/fifo"));
    }

    @Test
    public void reportsUnreachableClamd() throws Exception {
        int port;
        // Port 0 takes a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Three entries are not links: index.html, infected.php and the fifo.
        assertEquals(3, scan(this.monitor, port).split(line(IO_ERROR) + "io error processing").length - 1);
    }

    @Test
    public void reportsMissingService() {
        // Nothing was bound in this test's fresh registry, so the lookup finds no service.
        assertTrue(run().contains(line(UNKNOWN_START_ERROR) + "an unknown error occurred"));
    }

    private String scan(File monitorDirectory, int clamdPort) throws Exception {
        QuarantineConfiguration config = new QuarantineConfiguration(monitorDirectory, this.quarantine, "127.0.0.1", clamdPort);
        QuarantineService service = () -> config;
        this.registry.rebind("QuarantineService", UnicastRemoteObject.exportObject(service, 0));
        return run();
    }

    private String run() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Main.main writes its report to System.out, and the original stream is put back
        // afterwards.
        System.setOut(new PrintStream(out));
        Main.main(new String[0]);
        System.setOut(stdout);
        return out.toString();
    }

    private static String line(int code) {
        // Pads the code to eight uppercase hex digits, so 31 gives "0x0000001F  ---  ".
        return String.format("0x%08X  ---  ", code);
    }
}
