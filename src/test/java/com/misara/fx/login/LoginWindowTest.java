/*
 * Drives the JavaFX login flow end to end. Each test opens a fresh SampleFXLogin stage through
 * onFx, acts on LoginPane's fields and buttons, and waits for the resulting labels, dialogs,
 * windows or service state. The sign-in tests depend on the StandIn server accepting the prefilled
 * sample credentials and recording the events the program logs.
 */
package com.misara.fx.login;

import com.misara.StandIn;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingNode;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import static com.misara.fx.login.FxTestSupport.cancelDialog;
import static com.misara.fx.login.FxTestSupport.onFx;
import static com.misara.fx.login.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginWindowTest {

    /**
     * start runs on the FX thread because stages may only be created there.
     */
    static Stage startLogin() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            new SampleFXLogin().start(stage);
            return stage;
        });
    }

    @Test
    void startShowsTheLoginWindowWithTheSampleUser() throws Exception {
        Stage stage = startLogin();
        LoginPane pane = (LoginPane) stage.getScene().getRoot();

        assertTrue(stage.isShowing());
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        assertEquals("sample.user@example.com", pane.getCredentials().getUsername());
        assertEquals("Sample.Password.1", pane.getCredentials().getPassword());
        assertFalse(pane.loginButton.isDisabled());
        // Reaches the logo through the first Label of the top HBox; assertSame requires the very
        // Image instance that LocalIcons.getImage returns.
        ImageView logo = (ImageView) ((Label) ((HBox) pane.getTop()).getChildren().get(0)).getGraphic();
        assertFalse(logo.getImage().isError());
        assertSame(LocalIcons.getImage(LocalIcons.ImageEnum.LOGO1), logo.getImage());
        // The label is polled, so the year may be filled in after start returns.
        waitFor(() -> !pane.yearLabel.getText().isEmpty());
    }

    @Test
    void usernameIsCheckedAsTyped() throws Exception {
        LoginPane pane = (LoginPane) startLogin().getScene().getRoot();

        onFx(() -> {
            pane.userTextField.setText("sample.user@example");
            return null;
        });
        // 'sample.user@example' is expected to be rejected with a message and the text-invalid
        // style.
        assertEquals("email appears invalid", pane.actionTarget.getText());
        assertTrue(pane.userTextField.getStyleClass().contains("text-invalid"));

        onFx(() -> {
            pane.userTextField.setText("sample.user");
            return null;
        });
        assertFalse(pane.userTextField.getStyleClass().contains("text-invalid"));

        // The text steps through partial addresses, and the full one must clear both the message
        // and the style and leave login enabled.
        onFx(() -> {
            pane.userTextField.setText("sample.user@example");
            pane.userTextField.setText("sample.user@example.c");
            pane.userTextField.setText("sample.user@example.com");
            return null;
        });
        assertEquals("", pane.actionTarget.getText());
        assertFalse(pane.userTextField.getStyleClass().contains("text-invalid"));
        assertFalse(pane.loginButton.isDisabled());

        onFx(() -> {
            pane.passwordField.setText("");
            return null;
        });
        assertTrue(pane.loginButton.isDisabled());
    }

    @Test
    void quitAsksAndCancelKeepsTheWindow() throws Exception {
        Stage stage = startLogin();
        LoginPane pane = (LoginPane) stage.getScene().getRoot();

        // runLater lets the confirmation dialog open without blocking this thread; cancelDialog
        // then answers it.
        Platform.runLater(pane.closeButton::fire);
        cancelDialog("Are you sure ?");

        assertTrue(stage.isShowing());
    }

    @Test
    void signInOpensTheSwingPanelAndLogsTheAccess() throws Exception {
        // Clears events left by earlier tests so that only this sign-in's upload can match.
        StandIn.server().events.clear();
        Stage stage = startLogin();
        LoginPane pane = (LoginPane) stage.getScene().getRoot();

        Platform.runLater(pane.loginButton::fire);

        // A sign-in is expected to close the login stage and show a BorderPane whose centre is a
        // SwingNode holding SwingPanel1.
        waitFor(() -> !stage.isShowing());
        SwingNode[] node = new SwingNode[1];
        waitFor(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof BorderPane)
                .map(w -> ((BorderPane) w.getScene().getRoot()).getCenter())
                .filter(n -> n instanceof SwingNode && ((SwingNode) n).getContent() instanceof SwingPanel1)
                .peek(n -> node[0] = (SwingNode) n)
                .findFirst().isPresent());
        // The StandIn server builds the name claim from the email by turning dots into spaces, so
        // sample.user becomes 'sample user'.
        assertEquals("sample user", ((JLabel) node[0].getContent().getComponent(0)).getText());
        // The events are polled because the log upload is separate from sign-in; the check matches
        // quoted values inside the stored attribute JSON.
        waitFor(() -> StandIn.server().events.stream()
                .anyMatch(e -> e.contains("\"sample.user@example.com\"") && e.contains("\"Auth0:Login\"")));
    }

    @Test
    void wrongPasswordShowsTheServersMessage() throws Exception {
        StandIn.server();
        Stage stage = startLogin();
        LoginPane pane = (LoginPane) stage.getScene().getRoot();

        onFx(() -> {
            pane.passwordField.setText("Wrong.Password");
            pane.loginButton.fire();
            return null;
        });

        // Once the service fails, the StandIn server's error_description must appear in the action
        // label while the window stays open.
        waitFor(() -> pane.authenticationService.getState() == Worker.State.FAILED);
        assertEquals("Wrong email or password.", pane.actionTarget.getText());
        assertTrue(stage.isShowing());
    }

    @Test
    void closingTheSwingWindowAsksAndCancelKeepsIt() throws Exception {
        Stage swingStage = onFx(() -> (Stage) SampleFXLogin.panelLaunch(SwingFrame1.class).getScene().getWindow());

        // A synthetic close request reaches the stage's handlers, so the confirmation must appear
        // and Cancel must keep the stage showing.
        Platform.runLater(() -> swingStage.fireEvent(new WindowEvent(swingStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        cancelDialog("Are you sure ?");

        assertTrue(swingStage.isShowing());
    }

}
