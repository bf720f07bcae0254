/*
 * Starts the JavaFX runtime with the nested Updater as the application, which shows the update
 * dialog built from /view/Updater.fxml on the classpath.
 */
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start: opens the update dialog (this class must not extend Application to start from a plain jar)
 */
public class Main {

  public static void main(String[] args) {
    Application.launch(Updater.class, args);
  }

  /**
   * Public and static so Application.launch can create it by reflection.
   */
  public static class Updater extends Application {
    @Override
    public void start(Stage stage) throws Exception {
      stage.setScene(new Scene(FXMLLoader.load(Main.class.getResource("/view/Updater.fxml"))));
      stage.show();
    }
  }
}
