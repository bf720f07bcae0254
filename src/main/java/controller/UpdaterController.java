/*
 * Shows the update dialog: when FXML loads it, initialize reads a remote version number and
 * compares it with Const.buildVersion. Depending on the result it offers the download, shows an
 * error, or closes itself. update runs a background Task that copies the remote jar into the
 * running code's directory, while a second Task polls the growing file to drive the progress bar;
 * every UI change goes through Platform.runLater. isDownloadFinished is shared by those threads
 * and close, which deletes the partial file while it is false.
 */
package controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import model.Const;

import org.apache.commons.io.IOUtils;

/**
 * Updater confirmation
 */
public class UpdaterController {

    // Elements
    @FXML private Button updateBT, cancelBT;
    @FXML private ProgressBar progressBar;
    @FXML private StackPane progressSP, versionInfoSP, buttonSP, restartSP;
    @FXML private Label currentVersionLB, newVersionLB, progressLB, optionLB, downloadLB;

    // Variables
    private int remoteVersion, length;
    /**
     * Starts true, so closing before any download deletes nothing; update sets it false, and only
     * the progress task sets it back once the file reaches length.
     */
    private boolean isDownloadFinished = true;

    /**
     * Initialize setting
     */
    @FXML
    private void initialize() {
        // Default settings
        progressSP.setVisible(false);
        versionInfoSP.setVisible(true);
        buttonSP.setVisible(true);
        restartSP.setVisible(false);
        optionLB.setVisible(false);

        // Show current version
        currentVersionLB.setText(String.valueOf(Const.buildVersion));

        // Get version number
        try {
            // Connect to the server to get the number
            try (InputStream versionStream = new URI(Const.updaterCurrentVersionUrl).toURL().openStream()) {
                // Any failure here, whether a bad URI, a network error or a body that is not a
                // bare integer, ends in the catch below.
                remoteVersion = Integer.parseInt(IOUtils.toString(versionStream, StandardCharsets.UTF_8));
            }
        } catch(Exception e) {
            // -1 is the sentinel tested right below.
            remoteVersion = -1;
        }

        // Print information
        if(remoteVersion == -1) {
            newVersionLB.setText("null");
            buttonSP.setVisible(false);
            optionLB.setVisible(true);
            optionLB.setText("Failed getting version number, Please check your Internet connection!");
        } else if(remoteVersion > Const.buildVersion) {
            newVersionLB.setText(String.valueOf(remoteVersion));
            try {
                // Get file size
                HttpURLConnection connection = (HttpURLConnection) new URI(Const.updateDir + remoteVersion +"/"+ Const.updateJarFileName).toURL().openConnection();
                connection.setRequestMethod("HEAD");
                connection.connect();
                // The HEAD response's Content-Length becomes the target that both the progress
                // loop and the transfer check compare against.
                length = connection.getContentLength();

                // A new version requires the entire program to be downloaded if access is impossible
                if(connection.getResponseCode() != 200) {
                    buttonSP.setVisible(false);
                    optionLB.setVisible(true);
                    optionLB.setText("The new version requires you to manually download the entire Egtapi from www.software.example/egtapi");
                }
            } catch(Exception e) {
                buttonSP.setVisible(false);
                optionLB.setVisible(true);
                optionLB.setText("Update error, Please check your Internet connection!");
            }
        } else {
            // There is no update, close the dialog once it is shown
            Platform.runLater(this::close);
        }
    }

    /**
     * Turn units of download size to B/kB/MB
     *
     * @param bytes Downloaded size
     * @param si Use SI units (1000) instead of binary units (1024)
     * @return A human-readable unit
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the whole power of unit; for 1,500,000 bytes with si, log gives 2.06, so exp is 2
        // and the result is "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here because smaller values returned above; with binary units, 2048
        // gives "Ki" and "2.0 KiB".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Download the new version of the jar
     */
    @FXML
    public void update() {
        // Change panel
        progressSP.setVisible(true);
        versionInfoSP.setVisible(false);

        // Download the new jar
        Task updateTask = new Task<Void>() {
            @Override
            protected Void call() {
                // Same URL that initialize probed with HEAD, built from the stored remoteVersion.
                try (ReadableByteChannel rbc = Channels.newChannel(new URI(Const.updateDir + remoteVersion +"/"+ Const.updateJarFileName).toURL().openStream())) {
                    // The target sits in the parent directory of the running code source, under
                    // the new-jar name, so the current jar is not overwritten.
                    FileOutputStream fos = new FileOutputStream(new File(UpdaterController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + "/" + Const.updateJarFileNameNew);

                    // Thread for reporting the download progress, until the file is complete or the transfer has ended
                    Task progressTask = new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            // Busy-polls the file size while the source channel is open, posting
                            // one UI update per pass.
                            while(fos.getChannel().size() < length && rbc.isOpen()) {
                                // Fraction from 0 to 1; 2,500,000 of 5,000,000 bytes gives 0.5.
                                double progress = (float) fos.getChannel().size()/length;
                                long size = fos.getChannel().size();

                                Platform.runLater(() -> {
                                    progressBar.setProgress(progress);
                                    progressLB.setText(humanReadableByteCount(size, true) + "/" + humanReadableByteCount(length, true));
                                });
                            }

                            // An incomplete file is not finished; the transfer reports its failure
                            if(fos.getChannel().size() < length) return null;

                            isDownloadFinished = true;
                            Platform.runLater(() -> {
                                downloadLB.setText("Finished!");
                                updateBT.setDisable(false);

                                buttonSP.setVisible(false);
                                restartSP.setVisible(true);
                            });
                            return null;
                        }
                    };

                    // Started before transferFrom so it can watch the file grow.
                    new Thread(progressTask).start();
                    // transferFrom writes from position 0 until the stream ends; a count below
                    // length is turned into an exception handled below.
                    if(fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE) < length) {
                        throw new IOException("Download incomplete, Please check your Internet connection!");
                    }
                } catch(Exception e) {
                    // Any failure, including an incomplete download, replaces the buttons with the
                    // exception's message.
                    Platform.runLater(() -> {
                        buttonSP.setVisible(false);
                        optionLB.setVisible(true);
                        optionLB.setText(e.getMessage());
                    });
                }
                return null;
            }
        };

        // Set before the thread starts, so a close during the download removes the partial file.
        isDownloadFinished = false;
        new Thread(updateTask).start();
    }

    /**
     * Close the dialog
     */
    @FXML
    public void close() {
        // Delete incomplete file
        if(!isDownloadFinished) {
            try {
                // Resolves the same path that update writes to.
                Files.deleteIfExists(Paths.get(new File(UpdaterController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), Const.updateJarFileNameNew));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        // Close
        Stage stage = (Stage) cancelBT.getScene().getWindow();
        // cancelBT serves only to reach the dialog's window.
        stage.close();
    }

    /**
     * Restart Egtapi
     */
    @FXML
    public void restart() {
        // Platform.exit ends the JavaFX toolkit; System.exit then ends the JVM, including any
        // download threads still running.
        Platform.exit();
        System.exit(0);
    }
}
