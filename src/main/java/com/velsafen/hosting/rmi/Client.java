/*
 * Fetches a QuarantineConfiguration over RMI, then walks every entry under the configured monitor
 * directory, sending each regular file to ClamScan and copying flagged files into a quarantine
 * folder for this run. The constructor must succeed before scan() can run, because it supplies
 * both the config and the scanner that the recursive doScan relies on. All progress and errors go
 * through out(), which prefixes messages with a hexadecimal code.
 */
package com.velsafen.hosting.rmi;

import com.velsafen.hosting.rmi.clam.ClamScan;
import com.velsafen.hosting.rmi.clam.ScanResult;
import com.velsafen.hosting.rmi.quarantine.QuarantineConfiguration;
import com.velsafen.hosting.rmi.quarantine.QuarantineService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.time.LocalDateTime;

public class Client implements LogConstants {

    private final ClamScan clamScan;
    private final QuarantineConfiguration config;
    /**
     * Captured once per Client, so every file quarantined in one run shares one folder.
     */
    private final LocalDateTime runTime = LocalDateTime.now();

    public Client() throws RemoteException, NotBoundException {
        // Looks up a registry on the local host at port 9002; lookup throws NotBoundException if
        // no "QuarantineService" is bound.
        Registry registry = LocateRegistry.getRegistry("localhost", 9002);
        QuarantineService server = (QuarantineService) registry.lookup("QuarantineService");
        this.config = server.getConfiguration();
        this.clamScan = new ClamScan(this.config);
    }

    /**
     * Perform the quarantine scan.
     * This is a single threaded operation.
     */
    public void scan() {
        // listFiles returns null when the path is not a directory or cannot be read, and both that
        // and an empty result end the scan.
        File[] documentRoots = this.config.getMonitorDirectory().listFiles();
        if (documentRoots == null || documentRoots.length == 0) {
            out(NO_DOCUMENT_ROOTS, "exiting");
            return;
        }
        out("initialize scan for %d domains", documentRoots.length);

        for (File documentRoot : documentRoots) {
            doScan(documentRoot);
        }
    }

    /**
     * Do a scan on a target file/directory.
     *
     * @param file target file / directory
     */
    private void doScan(File file) {

        // With NOFOLLOW_LINKS, a symlink to a directory counts as a non-directory, so it reaches
        // the link check below instead of being recursed into.
        if (!Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {

            try {

                Path path = file.toPath();

                try {
                    if (Files.isSymbolicLink(path)) {
                        out(UNSAFE_LINK, "skipping %s", file.getAbsolutePath());
                        return;
                    }
                } catch (Exception ex) {
                    out(UNSAFE_LINK, "unknown error occurred when processing %s\n", file);
                    return;
                }

                // Passes the absolute path string; an IOException here is logged by the outer
                // catch and the walk continues.
                ScanResult scanResult = this.clamScan.scanPath(path.toAbsolutePath().toString());
                switch (scanResult.getStatus()) {
                    case ERROR:
                        out(CLAM_ERROR, "there was an error when checking %s", file.getAbsolutePath());
                        break;
                    // Only FAILED leads to a copy into quarantine; the other statuses are only
                    // logged.
                    case FAILED:
                        out(FAIL_INSECURE, "%s was identified as a potential risk. applying quarantine ...", file.getAbsolutePath());
                        quarantine(file);
                        break;
                    case PASSED:
                        out(OK, "%s status ok", file.getAbsolutePath());
                        break;
                }

            } catch (IOException ex) {
                out(IO_ERROR, "io error processing %s", file.getAbsolutePath());
            }

            return;
        }

        // An unreadable directory yields null and is skipped silently.
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        // Depth-first recursion, so very deep trees deepen the call stack.
        for (File f : files) {
            doScan(f);
        }
    }

    /**
     * Apply quarantine to a source file.
     * <p>
     * This will copy the file to the quarantine folder.
     *
     * @param srcFile the source file.
     */
    private void quarantine(File srcFile) {

        // The folder name ends with runTime in LocalDateTime's ISO-8601 text form.
        File destFolder = new File(
                config.getQuarantineDirectory(),
                "quarantine-run-" + this.runTime);

        // The result is ignored; if creation fails, the copy below throws and is logged as an IO
        // error.
        destFolder.mkdirs();

        try {
            File dstFile = new File(destFolder, getQuarantineFileName(srcFile));
            // NOFOLLOW_LINKS copies a link itself rather than its target, and REPLACE_EXISTING
            // overwrites an earlier copy of the same name.
            Files.copy(srcFile.toPath(), dstFile.toPath(), LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING);
            out("%s was successfully scanned", srcFile.getAbsolutePath());
        } catch (IOException ex) {
            out(IO_ERROR, "io error processing %s", srcFile.getAbsolutePath());
        }
    }

    private String getQuarantineFileName(File srcFile) {
        // Flattens the path into one file name, e.g. /srv/a/x.php becomes _srv_a_x.php.
        return srcFile.getAbsolutePath().replace("/", "_");
    }

    public static void out(String msg, Object... args) {
        // OK is zero, so these lines still get the prefix 0x00000000.
        Client.out(OK, msg, args);
    }

    public static void out(int code, String msg, Object... args) {
        String prefix = "";
        // A negative code prints no prefix; e.g. IO_ERROR gives "0x00000200  ---  " before the
        // message.
        if (code >= 0) {
            prefix = String.format("0x%08X  ---  ", code);
        }

        String log = prefix + String.format(msg, args) + "\n";
        System.out.print(log);
    }
}
