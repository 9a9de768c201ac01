package com.misara.fx.login;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static com.misara.fx.login.FxTestSupport.awaitDialog;
import static com.misara.fx.login.FxTestSupport.onFx;
import static com.misara.fx.login.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginWindowTest {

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
        ImageView logo = (ImageView) ((Label) ((HBox) pane.getTop()).getChildren().get(0)).getGraphic();
        assertFalse(logo.getImage().isError());
        waitFor(() -> !pane.yearLabel.getText().isEmpty());
    }

    @Test
    void usernameIsCheckedAsTyped() throws Exception {
        LoginPane pane = (LoginPane) startLogin().getScene().getRoot();

        onFx(() -> {
            pane.userTextField.setText("sample.user@example");
            return null;
        });
        assertEquals("email appears invalid", pane.actionTarget.getText());
        assertTrue(pane.userTextField.getStyleClass().contains("text-invalid"));

        onFx(() -> {
            pane.userTextField.setText("sample.user@example.com");
            return null;
        });
        assertEquals("", pane.actionTarget.getText());
        assertFalse(pane.userTextField.getStyleClass().contains("text-invalid"));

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

        Platform.runLater(pane.closeButton::fire);
        DialogPane dialog = awaitDialog("Are you sure ?");
        Window dialogWindow = dialog.getScene().getWindow();
        Platform.runLater(((Button) dialog.lookupButton(ButtonType.CANCEL))::fire);

        waitFor(() -> !dialogWindow.isShowing());
        assertTrue(stage.isShowing());
    }

}
