/*
 * Runs the login pane as a JavaFX application in an undecorated, draggable primary stage prefilled
 * with sample credentials. When authentication succeeds, the pane's login handler opens a second,
 * maximized stage holding a SwingNode and fills it with a Swing panel on the Swing event thread.
 * Both confirmation dialogs end the whole JVM when accepted.
 */
package com.misara.fx.login;

import com.misara.oauth.Credentials;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.swing.SwingUtilities;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/*
 Sample login application. The main method launches it and triggers start, which shows the login pane.
*/
public class SampleFXLogin extends Application {

    /**
     * Offset from the mouse's screen position to the stage's top-left corner, captured on press
     * and reused on every drag.
     */
    double xOffset, yOffset;

    private static Optional<ButtonType> showConfirmation(Window owner) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle("Closing application ... ");
        alert.initOwner(owner);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.OPENID).size(16).color(Color.CORAL));
        alert.setContentText("Are you sure ?");
        return alert.showAndWait();
    }

    /**
     * Creates a Stage, so it has to run on the FX thread. Returns the SwingNode of the newly shown
     * window, or null after logging if any step throws.
     */
    public static SwingNode panelLaunch(Class klass) {
        try {
            // Create a BorderPane
            BorderPane dashboard = new BorderPane();

            // Create a Scene with dashboard
            Scene scene = new Scene(dashboard);

            // Create a SwingNode
            SwingNode swingNode = new SwingNode();

            // Add the SwingNode to the border Pane
            dashboard.setCenter(swingNode);

            Stage stage = new Stage(StageStyle.DECORATED);
            stage.setScene(scene);

            // OK exits the application; any other choice consumes the event so the window stays
            // open.
            stage.setOnCloseRequest((WindowEvent event) -> {
                Optional<ButtonType> result = showConfirmation(stage);
                if (result.get() == ButtonType.OK) {
                    System.out.println("Closing State");
                    stage.close();
                    System.out.println("Exiting Application");
                    Platform.exit();
                    System.exit(0);
                } else {
                    event.consume();
                }
            });

            stage.setMaximized(true);
            stage.show();

            return swingNode;

        } catch (Exception ex) {
            Logger.getLogger(SampleFXLogin.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public void initLogin(Stage primaryStage) {

        LoginPane loginPane = new LoginPane();

        loginPane.setCredentials(new Credentials("sample.user@example.com", "Sample.Password.1"));
        loginPane.setLoginTask(e -> {
            Runnable task = () -> {
                SwingNode swingNode = panelLaunch(SwingFrame1.class);

                SwingUtilities.invokeLater(() -> {
                    swingNode.setContent(new SwingPanel1());
                });

            };
            // run() executes the task directly on the calling thread, which is the FX thread
            // running the login handler, as panelLaunch needs for Stage creation. The Swing
            // content is then built on the Swing event thread.
            Thread t = new Thread(task);
            t.setDaemon(true);
            t.run();
        });

        Scene scene = new Scene(loginPane, Color.CORNFLOWERBLUE);

        // Make the entire app draggable (scene) as it is undecorated
        scene.setOnMousePressed(e -> {
            // Example: with the stage at x 100 and a press at screen x 150, xOffset is -50;
            // dragging to 230 moves the stage to 180, so the grab point stays under the cursor.
            xOffset = primaryStage.getX() - e.getScreenX();
            yOffset = primaryStage.getY() - e.getScreenY();
        });
        scene.setOnMouseDragged(e -> {
            primaryStage.setX(e.getScreenX() + xOffset);
            primaryStage.setY(e.getScreenY() + yOffset);
        });

        primaryStage.setMinWidth(400);
        primaryStage.setOnCloseRequest(e -> Platform.exit());
        primaryStage.setScene(scene);
        // initStyle only works before the stage is first shown, so it comes before show.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        // The title is the launch time to the minute.
        primaryStage.setTitle(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.now()));
        primaryStage.show();

    }

    @Override
    public void start(Stage primaryStage) {
        initLogin(primaryStage);
    }

    public static void main(String[] args) {
        launch(args);
    }

}
