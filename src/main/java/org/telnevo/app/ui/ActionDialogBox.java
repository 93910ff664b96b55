/*
 * Asks the user to pick one of several actions in a modal utility window and returns the text of
 * the chosen button. The stage, message label and button area are built once in the constructor.
 * Each show call resets the result, sets the title and message, rebuilds the buttons, then blocks
 * in showAndWait until the window is hidden. All buttons share one handler, which stores the
 * clicked button's text and hides the stage; hiding the stage ends the wait.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class ActionDialogBox
{

    /**
     * Null until a button is pressed. show clears it first, so closing the window without pressing
     * a button yields null.
     */
    private String selectedAction;

    private final Label messageLabel;
    private final FlowPane actionsPane;
    private GridPane buttonGrid;

    private final Stage dialogStage;

    private final EventHandler<ActionEvent> buttonHandler = new EventHandler<ActionEvent>()
    {

        public void onButtonAction(ActionEvent actEvent)
        {
            selectedAction = ((Button) actEvent.getSource()).getText();
            dialogStage.hide();
        }

        @Override
        public void handle(ActionEvent event)
        {
            onButtonAction(event);
        }
    };

    public ActionDialogBox(Window stg)
    {
        this.dialogStage = new Stage();
        dialogStage.setTitle("Confirm Before Exit");
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UTILITY);

        // Application-modal, so the app's other windows ignore input while the dialog is up. An
        // owner is set only when one is given.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        if (stg != null)
        {
            dialogStage.initOwner(stg);
        }

        // Requests focus when shown so keyboard input reaches the dialog at once.
        dialogStage.setOnShown((WindowEvent event) ->
        {
            dialogStage.requestFocus();
        });

        this.messageLabel = new Label();
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(600);

        actionsPane = new FlowPane(10, 10);
        actionsPane.setAlignment(Pos.CENTER);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        HBox.setHgrow(separator, Priority.ALWAYS);

        VBox box = new VBox();

        VBox.getVgrow(messageLabel);

        box.setPadding(new Insets(8));
        box.setAlignment(Pos.CENTER);
        box.setSpacing(10);

        box.getChildren().addAll(messageLabel, separator, actionsPane);

        Scene scene = new Scene(box);

        this.dialogStage.setScene(scene);
    }

    /**
     * Must run on the JavaFX application thread, because showAndWait blocks there in a nested
     * event loop. Two actions with the same label cannot be told apart by the returned text.
     */
    public String show(String title, String message, String... actions)
    {
        this.selectedAction = null;

        this.dialogStage.setTitle(title);
        messageLabel.setText(message);
        this.setActions(actions);

        dialogStage.showAndWait();

        return selectedAction;
    }

    private void setActions(String[] actions)
    {
        createButtons(actions);
    }

    private List<Button> createButtons(String[] actions)
    {
        if (actions == null || actions.length == 0)
        {
            throw new IllegalArgumentException("The actions argument cannot be null or empty");
        }

        // Handlers are detached from the old buttons and the old grid is removed from the pane
        // before a new grid is built, so repeated shows never stack button rows.
        if (buttonGrid != null)
        {
            List<Node> bChildren = buttonGrid.getChildren();
            if (bChildren != null)
            {
                for(Node child : bChildren)
                {
                    Button btn = (Button) child;
                    btn.setOnAction(null);
                }
                bChildren.clear();
            }
            actionsPane.getChildren().remove(buttonGrid);

        }

        buttonGrid = new GridPane();
        buttonGrid.setHgap(10);
        actionsPane.getChildren().add(buttonGrid);

        List<Button> buttons = new ArrayList<>();

        int col = 0;
        int totalActions = actions.length;

        for(String action : actions)
        {
            Button button = new Button(action);
            // The minimum width equals the preferred width, so a label is never cut off when the
            // row is tight.
            button.setMinWidth(Button.USE_PREF_SIZE);
            button.setMaxWidth(1000);
            button.setOnAction(buttonHandler);

            GridPane.setConstraints(button, col++, 0);
            buttonGrid.getChildren().add(button);

            ColumnConstraints cc = new ColumnConstraints();
            // Each column gets an equal share of the grid width: with 3 actions, every column is
            // 100/3, about 33.3 percent.
            cc.setPercentWidth(100d / totalActions);
            cc.setHgrow(Priority.ALWAYS);

            buttonGrid.getColumnConstraints().add(cc);

            buttons.add(button);
        }
        return buttons;
    }
}
