// Stand-in for the outside library mikosh.ui (not served by any registry): short-lived toast messages shown
// in a host pane (each fades out and is removed after its duration).
package mikosh.ui.controls.notification;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class Notifier {

    private static final Duration FADE_TIME = Duration.millis(400);

    private final Pane host;

    public Notifier(Pane host) {
        this.host = host;
    }

    /** Shows message in the host pane for durationMs milliseconds. May be called from any thread. */
    public void show(String message, int durationMs) {
        if (Platform.isFxApplicationThread()) {
            showNow(message, durationMs);
        } else {
            Platform.runLater(() -> showNow(message, durationMs));
        }
    }

    private void showNow(String message, int durationMs) {
        Label toast = new Label(message);
        toast.setWrapText(true);
        toast.getStyleClass().add("notification");
        toast.setStyle("-fx-background-color: rgba(40, 40, 40, 0.85); -fx-text-fill: white;"
                + " -fx-padding: 6 12 6 12; -fx-background-radius: 4;");
        toast.setMouseTransparent(true);
        host.getChildren().add(toast);

        FadeTransition fade = new FadeTransition(FADE_TIME, toast);
        fade.setFromValue(1);
        fade.setToValue(0);
        SequentialTransition life = new SequentialTransition(new PauseTransition(Duration.millis(durationMs)), fade);
        life.setOnFinished(e -> host.getChildren().remove(toast));
        life.play();
    }
}
