/*
 * Serves a version string and two update jars from an in-process HTTP server and points update.url
 * at it. Each test sets the served version and opens a fresh stage through Main.Updater. It then
 * reads labels and visibility by fx:id on the JavaFX thread through fx, polling while the download
 * runs in the background. AfterEach closes the stage.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update dialog, opened as Main opens it, against an update server in the test serving update/2/app.jar, and
 * update/4/app.jar whose download ends at half the size it announces
 */
class UpdaterTest {

  /**
   * Filled from Random(7), so the served jar is the same on every run and can be compared byte for
   * byte.
   */
  static final byte[] jar = new byte[3_000_000];
  static String version;
  Stage stage;

  @BeforeAll
  static void start() throws Exception {
    new Random(7).nextBytes(jar);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // A version with no matching jar, such as "3", gets a 404 for /update/3/app.jar.
      byte[] body = path.equals("/version") ? version.getBytes() : path.matches("/update/[24]/app.jar") ? jar : null;
      // Only GET is cut short: a HEAD on /update/4 still reports 3,000,000 bytes, while a GET
      // sends only 1,500,000.
      if(path.equals("/update/4/app.jar") && exchange.getRequestMethod().equals("GET")) body = Arrays.copyOf(jar, jar.length / 2);
      // Set by hand so that a HEAD answer, sent with -1 and no body, still reports the size.
      if(body != null) exchange.getResponseHeaders().set("Content-length", String.valueOf(body.length));
      exchange.sendResponseHeaders(body == null ? 404 : 200, exchange.getRequestMethod().equals("HEAD") ? -1 : body == null ? 0 : body.length);
      if(body != null && !exchange.getRequestMethod().equals("HEAD")) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Set after the server starts, because its port is known only then, and before any dialog
    // loads Const.
    System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    Platform.startup(() -> {});
    // Keeps the FX runtime alive after a test closes the last open stage.
    Platform.setImplicitExit(false);
  }

  static <T> T fx(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    Platform.runLater(task);
    // Waits at most 20 s; an exception in the call comes back wrapped in ExecutionException and
    // fails the test.
    return task.get(20, TimeUnit.SECONDS);
  }

  void open(String served) throws Exception {
    // The handler reads this static field on each /version request, so it must be set before the
    // dialog opens.
    version = served;
    stage = fx(() -> {
      Stage stage = new Stage();
      new Main.Updater().start(stage);
      return stage;
    });
  }

  String text(String id) throws Exception {
    return fx(() -> ((Labeled) stage.getScene().lookup("#" + id)).getText());
  }

  boolean visible(String id) throws Exception {
    return fx(() -> stage.getScene().lookup("#" + id).isVisible());
  }

  @AfterEach
  void close() throws Exception {
    fx(() -> { stage.close(); return null; });
  }

  @Test
  void newerVersionShowsBothNumbersAndTheButtons() throws Exception {
    open("2");
    assertEquals("1", text("currentVersionLB"));
    assertEquals("2", text("newVersionLB"));
    assertTrue(visible("buttonSP"));
    assertFalse(visible("optionLB"));
  }

  @Test
  void updateWritesTheServedJarBesideTheCodeAndOffersRestart() throws Exception {
    Path downloaded = Path.of("target", "app-new.jar");
    // Removed first so that a jar left by an earlier run cannot pass the byte comparison.
    Files.deleteIfExists(downloaded);
    open("2");
    fx(() -> { ((Button) stage.getScene().lookup("#updateBT")).fire(); return null; });
    // Polls every 50 ms, up to 200 times, so about 10 s, while the download runs in the
    // background.
    for(int i = 0; i < 200 && !text("downloadLB").equals("Finished!"); i++) Thread.sleep(50);
    assertEquals("Finished!", text("downloadLB"));
    assertTrue(visible("restartSP"));
    assertFalse(visible("buttonSP"));
    // The jar is 3,000,000 bytes, so this expects the total shown in units of 1,000,000 bytes.
    assertTrue(text("progressLB").endsWith("/3.0 MB"));
    assertArrayEquals(jar, Files.readAllBytes(downloaded));
  }

  @Test
  void downloadEndingShortShowsTheFailureAndNoRestart() throws Exception {
    open("4");
    fx(() -> { ((Button) stage.getScene().lookup("#updateBT")).fire(); return null; });
    for(int i = 0; i < 200 && !visible("optionLB"); i++) Thread.sleep(50);
    assertTrue(visible("optionLB"));
    assertFalse(visible("restartSP"));
    assertNotEquals("Finished!", text("downloadLB"));
  }

  @Test
  void cancelClosesTheDialog() throws Exception {
    open("2");
    fx(() -> { ((Button) stage.getScene().lookup("#cancelBT")).fire(); return null; });
    assertFalse(stage.isShowing());
  }

  @Test
  void sameVersionClosesTheDialogByItself() throws Exception {
    open("1");
    assertFalse(fx(stage::isShowing));
  }

  @Test
  void versionThatIsNotANumberShowsTheFailure() throws Exception {
    // The trailing newline makes the served text fail as a version number.
    open("2\n");
    assertEquals("null", text("newVersionLB"));
    assertFalse(visible("buttonSP"));
    assertTrue(text("optionLB").startsWith("Failed getting version number"));
  }

  @Test
  void newJarMissingOnTheServerAsksForAManualDownload() throws Exception {
    open("3");
    assertEquals("3", text("newVersionLB"));
    assertFalse(visible("buttonSP"));
    assertTrue(text("optionLB").contains("manually download"));
  }
}
