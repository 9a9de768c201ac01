/*
 * Builds the sign-in form and drives it. Text listeners keep the sign-in button enabled only while
 * both fields hold non-blank text, and show an inline message for an invalid email. Enter or the
 * button starts an AuthenticationService; on success the handler given to setLoginTask runs and
 * the window is hidden, and on failure the error text appears in the message label. A daemon
 * thread refreshes a timestamp label every half second until showingProperty turns false, which
 * success and a confirmed quit both set.
 */
package com.misara.fx.login;

import com.misara.oauth.AuthenticationService;
import com.misara.oauth.Credentials;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.validator.routines.EmailValidator;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class LoginPane extends BorderPane {

    EmailValidator emailValidator = EmailValidator.getInstance();
    JWTAuthenticator jwtAuthenticator = new JWTAuthenticator();

    /**
     * Holds the handler that setLoginTask installs and that a successful authentication invokes.
     */
    LoginTask loginTask = new LoginTask();

    /**
     * These are bound to the controls' text properties inside init and are null until then, so
     * nothing may use them before init runs.
     */
    StringProperty usernameProperty, passwordProperty, actionTextProperty, timestampTextProperty;

    CustomTextField userTextField = new CustomTextField();
    CustomPasswordField passwordField = new CustomPasswordField();
    Button loginButton = new Button("Sign in");
    Button closeButton = new Button("Quit");
    ProgressIndicator progressIndicator = new ProgressIndicator();

    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    TimerTask task = null;

    VBox generalVBox = new VBox();

    HBox targetBox = new HBox();
    Label actionTarget = new Label();
    Label yearLabel = new Label();

    final static String class_INVALID_USERNAME = "text-invalid";
    final static String class_VALID_USERNAME = "text-valid";

    AuthenticationService authenticationService;

    /**
     * Starts true. The timestamp thread loops while it stays true, and success or a confirmed quit
     * sets it false to end that loop.
     */
    BooleanProperty showingProperty = new SimpleBooleanProperty(true);

    private void validateText(TextField field) {
        int index = field.getText().indexOf("@");
        if (index > 0) {
            // we would assume this is an email ?
            // TODO: Add state that says username is valid
            if (emailValidator.isValid(field.getText())) {
                field.getStyleClass().removeAll(class_INVALID_USERNAME);
                field.getStyleClass().add(class_VALID_USERNAME);
                updateTargetMessage("");
            } else {
                // TODO: add state that says username is invalid
                field.getStyleClass().remove(class_VALID_USERNAME);
                field.getStyleClass().add(class_INVALID_USERNAME);
                updateTargetMessage("email appears invalid");
            }
        } else {
            updateTargetMessage("");
            field.getStyleClass().add(class_VALID_USERNAME);
            field.getStyleClass().removeAll(class_INVALID_USERNAME);
        }
    }

    /**
     * A blank or whitespace-only message clears both icon and text, and any other message gets an
     * info icon and a tooltip. Setting the text fires the actionTextProperty listener, which
     * toggles the visible and hidden style classes.
     */
    public void updateTargetMessage(String msg) {
        if (msg.trim().isEmpty()) {
            actionTarget.setGraphic(null);
            actionTextProperty.set("");
        } else {
            actionTarget.setGraphic(LocalIcons.getCommonGlyphIcon(FontAwesomeIcon.INFO_CIRCLE));
            actionTarget.setTooltip(new Tooltip(msg));
            actionTextProperty.set(msg);
        }
    }

    /**
     * Both fields are trimmed, so whitespace-only input counts as missing.
     */
    private boolean isUserInputMissing() {
        return usernameProperty.get().trim().isEmpty() || passwordProperty.get().trim().isEmpty();
    }

    public LoginPane() {
        init();
    }

    /**
     * this() runs init first, which makes the property fields usable by setCredentials.
     */
    public LoginPane(Credentials credentials) {
        this();
        setCredentials(credentials);
    }

    /**
     * Writing the field text fires the change listeners, so the button state and email validation
     * update as if the user had typed.
     */
    public void setCredentials(Credentials credentials) {
        usernameProperty.set(credentials.getUsername());
        passwordProperty.set(credentials.getPassword());
    }

    /**
     * Builds a new Credentials from the current field text on every call.
     */
    public Credentials getCredentials() {
        return new Credentials(usernameProperty.get(), passwordProperty.get());
    }

    public void setLoginTask(EventHandler<ActionEvent> handler) {
        this.loginTask.setOnAction(handler);
    }

    private void init() {

        getStylesheets().add(getClass().getResource("/styles/login.css").toExternalForm());

        generalVBox.setId("general-pane");

        Label scenetitle = new Label();
        scenetitle.setGraphic(LocalIcons.getImageView(LocalIcons.ImageEnum.LOGO1));
        HBox titleBox = new HBox(scenetitle);
        titleBox.setId("title-box");
        setTop(titleBox);
        setCenter(generalVBox);

        userTextField.setRight(new Glyph("FontAwesome", FontAwesome.Glyph.USER).size(16).color(Color.LIGHTBLUE));

        userTextField.setPromptText("Username | Email");
        userTextField.setTooltip(new Tooltip("Username | Email"));
        generalVBox.getChildren().add(userTextField);

        passwordField.setRight(new Glyph("FontAwesome", FontAwesome.Glyph.LOCK).size(16).color(Color.LIGHTBLUE));
        passwordField.setPromptText("Password");
        passwordField.setTooltip(new Tooltip("Password"));
        generalVBox.getChildren().add(passwordField);

        loginButton.setGraphic(LocalIcons.getCommonGlyphIcon(FontAwesomeIcon.CHECK));
        // Disabled at start because both fields are empty; the text listeners re-evaluate it after
        // every edit.
        loginButton.setDisable(true);
        progressIndicator.setVisible(false);
        closeButton.setGraphic(LocalIcons.getCommonGlyphIcon(FontAwesomeIcon.CLOSE));

        targetBox.getChildren().add(actionTarget);
        targetBox.setId("login-target-box");
        HBox.setHgrow(targetBox, Priority.ALWAYS);

        generalVBox.getChildren().add(targetBox);

        HBox hbBtn = new HBox(10);
        hbBtn.setId("login-action-box");
        hbBtn.getChildren().addAll(loginButton, closeButton);

        generalVBox.getChildren().addAll(hbBtn, progressIndicator);

        HBox yearBox = new HBox(10);

        yearLabel.getStyleClass().addAll("year-label");

        yearBox.getChildren().addAll(yearLabel);
        yearBox.getStyleClass().add("year-box");

        generalVBox.getChildren().add(yearBox);

        // The properties are captured here, after the controls exist and before any listener or
        // setter uses them.
        timestampTextProperty = yearLabel.textProperty();
        actionTextProperty = actionTarget.textProperty();
        usernameProperty = userTextField.textProperty();
        passwordProperty = passwordField.textProperty();

        // Deferred so focus is requested once the pane sits in a shown scene, which starts focus
        // on Quit instead of a field.
        Platform.runLater(closeButton::requestFocus);

        usernameProperty.addListener((observable, oldValue, newValue) -> {
            loginButton.setDisable(isUserInputMissing());
            validateText(userTextField);
        });

        passwordProperty.addListener(
                (observable, oldValue, newValue) -> {
                    loginButton.setDisable(isUserInputMissing());
                    updateTargetMessage("");
                });

        actionTextProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue.trim().isEmpty()) {
                System.out.println("text is empty, should be invisible");
                targetBox.getStyleClass().remove("visible");
                targetBox.getStyleClass().add("hidden");
                actionTarget.getStyleClass().remove("visible");
                actionTarget.getStyleClass().add("hidden");
            } else {
                System.out.println("newValue.trim() " + newValue.trim());
                targetBox.getStyleClass().remove("hidden");
                targetBox.getStyleClass().add("visible");
                actionTarget.getStyleClass().remove("hidden");
                actionTarget.getStyleClass().add("visible");
            }
        });

        // Enter submits only while the button is enabled, so key presses cannot start a second
        // request while one is running.
        passwordField.setOnKeyReleased(e -> {
            if (loginButton.isDisabled()) {
                return;
            }
            if (e.getCode() == KeyCode.ENTER) {
                if (isUserInputMissing()) {
                    actionTextProperty.set("Missing username or password");
                    return;
                }
                requestAuthentication();
            }
        });

        userTextField.setOnKeyReleased(e -> {
            if (loginButton.isDisabled()) {
                return;
            }
            if (e.getCode() == KeyCode.ENTER) {
                if (isUserInputMissing()) {
                    actionTextProperty.set("Missing username or password");
                    return;
                }
                requestAuthentication();
            }
        });

        loginButton.setOnAction(e -> requestAuthentication());

        // Confirming stops the timestamp thread, closes the window and terminates the JVM.
        // Cancelling leaves everything open.
        closeButton.setOnAction(e -> {
            Optional<ButtonType> result = showConfirmation(closeButton.getScene().getWindow());
            if (result.get() == ButtonType.OK) {
                showingProperty.set(false);
                ((Stage) getScene().getWindow()).close();
                Platform.exit();
                System.exit(0);
            }
        });

        // The message row starts hidden because no message is set yet.
        targetBox.getStyleClass().add("hidden");

        initUIUpdater();

        setId("login-pane");
        userTextField.getStyleClass().addAll("login-input", "user-input");
        passwordField.getStyleClass().addAll("login-input", "pass-input");

        actionTarget.setId("action-target");

    }

    private Optional<ButtonType> showConfirmation(Window owner) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initStyle(StageStyle.UTILITY);
        alert.initOwner(owner);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.OPENID).size(16).color(Color.CORAL));
        alert.setContentText("Are you sure ?");
        return alert.showAndWait();
    }

    /**
     * Disabling the button first blocks repeated submissions. It is re-enabled on success, and
     * after a failure only when a field edit reruns the listeners. The anonymous subclass
     * registers its WorkerStateEvent handlers in an instance initializer, so they exist before
     * start is called.
     */
    private void requestAuthentication() {
        try {
            loginButton.setDisable(true);
            authenticationService = new AuthenticationService(new Credentials(userTextField.getText(), passwordField.getText(), null)) {

                {

                    // Shows the exception's message and resets the progress indicator.
                    setOnFailed((WorkerStateEvent e) -> {
                        Throwable throwable = e.getSource().getException();
                        updateTargetMessage(throwable.getMessage());
                        progressIndicator.setStyle("");
                        progressIndicator.setProgress(0);
                    });

                    setOnRunning(e -> {
                        updateTargetMessage("Authenticating");
                    });

                    // Ends the timestamp loop, runs the handler installed through setLoginTask,
                    // then hides this window rather than closing it.
                    setOnSucceeded(e -> {
                        updateTargetMessage("Initializing");
                        loginButton.setDisable(false);
                        showingProperty.set(false);
                        System.out.println("Platform.isFxApplicationThread() " + Platform.isFxApplicationThread());
                        System.out.println("CurrentThread " + Thread.currentThread().getName());
                        loginTask.getOnAction().handle(new ActionEvent(this, this));
                        System.err.println("\n\n\nAuth GOOD !!! -- Some how notifiy the 'caller'\n\n\n");
                        progressIndicator.setProgress(0);
                        ((Stage) getScene().getWindow()).hide();
                    });

                }

            };

            // Visibility follows the service's running state, and progress -1 makes the indicator
            // indeterminate while it runs.
            progressIndicator.visibleProperty().bind(authenticationService.runningProperty());
            progressIndicator.setProgress(-1);
            authenticationService.start();
        } catch (Exception ex) {
            actionTextProperty.set(ex.getMessage());
        }
    }

    /**
     * Every 500 ms the thread posts a timestamp in yyyy-MM-dd HH:mm:ss form through
     * Platform.runLater, since the label may only change on the FX thread. It is marked daemon so
     * it cannot keep the JVM alive, and it exits after the first wake-up following showingProperty
     * becoming false.
     */
    private void initUIUpdater() {
        Thread thread = new Thread(() -> {
            while (showingProperty.get()) {
                try {
                    Thread.sleep(500);
                    Platform.runLater(() -> {
                        timestampTextProperty.set(dateTimeFormatter.format(LocalDateTime.now()));
                    });
                } catch (Exception ex) {
                    Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            System.out.println("Shutting down LOGIN-UI-UPDATER");
        });
        thread.setDaemon(true);
        thread.setName("LOGIN-UI-UPDATER");
        thread.start();
    }

}
