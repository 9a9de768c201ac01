/*
 * Lets test threads drive JavaFX. Loading the class starts the toolkit once, onFx runs a callable
 * on the FX thread and returns its result or exception, waitFor polls a condition through onFx,
 * and cancelDialog uses both to dismiss a dialog.
 */
package com.misara.fx.login;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 Test helper: starts JavaFX once, runs code on its thread, and waits for what the program shows.
*/
public final class FxTestSupport {

    static {
        Platform.startup(() -> {
        });
        // Keeps the FX thread alive after the last window closes, so later tests can still use it.
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable ex) {
                // Throwable includes assertion errors, and get rethrows any of them wrapped in
                // ExecutionException.
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!onFx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
            Thread.sleep(100);
        }
    }

    /** Waits for the showing dialog that asks text, answers Cancel and waits for it to close. */
    public static void cancelDialog(String text) throws Exception {
        // A one-element array lets the lambda record the match, since captured locals must be
        // effectively final.
        DialogPane[] found = new DialogPane[1];
        waitFor(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(d -> text.equals(d.getContentText()))
                .peek(d -> found[0] = d)
                .findFirst().isPresent());
        Window dialog = found[0].getScene().getWindow();
        // The click is queued rather than run through onFx, so this thread does not wait for the
        // button's action to finish.
        Platform.runLater(((Button) found[0].lookupButton(ButtonType.CANCEL))::fire);
        waitFor(() -> !dialog.isShowing());
    }

}
