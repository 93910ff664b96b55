/*
 * Builds the whole layout of the links dialog in code and sets it as the dialog's scene. An
 * AnchorPane holds a vertical box with a message line, a table topped by a filter and mode
 * toolbar, two option radios with a note, and the Next and Cancel buttons. The regex toggle, the
 * extensive-scan toggle and both buttons forward their action events to four abstract hooks that a
 * subclass implements. Every control is a protected final field, so a subclass can attach data,
 * bindings and listeners to it. The two table columns are generic placeholders using raw types.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.telnevo.app.objects.DroppedContent;

public abstract class DragAndDropPlainTextBoxBase extends EditorDialog<DroppedContent> {
  protected final VBox contentBox = new VBox();
  protected final HBox messageBox2 = new HBox();
  protected final Label messageLabel = new Label();
  protected final BorderPane tableLayout = new BorderPane();
  protected final ScrollPane tableScroll = new ScrollPane();
  /**
   * A raw type, so subclasses can treat it as TableView<String>.
   */
  protected final TableView linksTable = new TableView();
  protected final TableColumn firstColumn = new TableColumn();
  protected final TableColumn secondColumn = new TableColumn();
  protected final HBox toolbar = new HBox();
  protected final HBox filterBox = new HBox();
  protected final Label filterLabel = new Label();
  protected final TextField filterField = new TextField();
  protected final ToggleButton regexToggle = new ToggleButton();
  protected final Label itemsLeftLabel = new Label();
  protected final HBox countBox = new HBox();
  protected final HBox modeBox = new HBox();
  protected final Label modeLabel = new Label();
  protected final Label modeValueLabel = new Label();
  protected final ToggleButton extensiveScanToggle = new ToggleButton();
  protected final VBox optionsBox = new VBox();
  protected final HBox instructionBox = new HBox();
  protected final Label instructionLabel = new Label();
  protected final HBox radioBox = new HBox();
  protected final VBox radioGroupBox = new VBox();
  protected final RadioButton batchDownloadRadio = new RadioButton();
  /**
   * Makes the two radios mutually exclusive. This constructor selects neither of them.
   */
  protected final ToggleGroup modeGroup = new ToggleGroup();
  protected final RadioButton batchSearchRadio = new RadioButton();
  protected final HBox noteBox = new HBox();
  protected final Label noteLabel = new Label();
  protected final HBox buttonBox = new HBox();
  protected final Button nextButton = new Button();
  protected final Button cancelButton = new Button();

  /**
   * Sets up each control first, then assembles the tree from the inside out, and creates the Scene
   * last so it wraps the finished tree.
   */
  public DragAndDropPlainTextBoxBase() {

    dialogPane = new AnchorPane();
    dialogPane.setId("AnchorPane");
    dialogPane.setPrefHeight(550.0);
    dialogPane.setPrefWidth(800.0);

    // With a 25-pixel anchor on every side, the content box stays inset and stretches as the
    // window resizes.
    AnchorPane.setBottomAnchor(contentBox, 25.0);
    AnchorPane.setLeftAnchor(contentBox, 25.0);
    AnchorPane.setRightAnchor(contentBox, 25.0);
    AnchorPane.setTopAnchor(contentBox, 25.0);
    contentBox.setLayoutX(170.0);
    contentBox.setLayoutY(95.0);
    contentBox.setPrefHeight(200.0);
    contentBox.setPrefWidth(100.0);
    contentBox.setSpacing(20.0);

    messageLabel.setText("Multiple links dropped at once. The links are shown in the table below:");

    // Lets the table area take any extra vertical space in contentBox.
    VBox.setVgrow(tableLayout, javafx.scene.layout.Priority.ALWAYS);
    tableLayout.setPrefHeight(200.0);
    tableLayout.setPrefWidth(200.0);

    BorderPane.setAlignment(tableScroll, javafx.geometry.Pos.CENTER);
    // Makes the table fill the scroll pane's viewport instead of keeping its preferred size.
    tableScroll.setFitToHeight(true);
    tableScroll.setFitToWidth(true);

    linksTable.setPrefHeight(200.0);
    linksTable.setPrefWidth(200.0);

    firstColumn.setPrefWidth(75.0);
    firstColumn.setText("C1");

    secondColumn.setPrefWidth(75.0);
    secondColumn.setText("C2");

    tableScroll.setContent(linksTable);

    tableLayout.setCenter(tableScroll);

    BorderPane.setAlignment(toolbar, javafx.geometry.Pos.CENTER);
    toolbar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
    toolbar.setId("hbCenter");
    // A value of -1.0 is Region.USE_COMPUTED_SIZE, so the toolbar sizes itself to its children.
    toolbar.setPrefHeight(-1.0);
    toolbar.setPrefWidth(-1.0);
    toolbar.setSpacing(8.0);

    filterBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
    filterBox.setId("HBox");
    filterBox.setMaxHeight(Double.MAX_VALUE);
    filterBox.setSpacing(5.0);

    filterLabel.setMaxHeight(Double.MAX_VALUE);
    filterLabel.setText("Filter");
    filterLabel.setWrapText(true);

    filterField.setMaxHeight(Double.MAX_VALUE);
    filterField.setPrefWidth(230.0);
    filterField.setPromptText("type here to filter result");

    regexToggle.setId("btnRegex");
    // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which fixes the button at its 24 by 24
    // preferred size.
    regexToggle.setMaxHeight(Double.NEGATIVE_INFINITY);
    regexToggle.setMaxWidth(Double.NEGATIVE_INFINITY);
    regexToggle.setMinHeight(Double.NEGATIVE_INFINITY);
    regexToggle.setMinWidth(Double.NEGATIVE_INFINITY);
    regexToggle.setMnemonicParsing(false);
    // The lambda calls the abstract hook only when an event fires, which is after a subclass has
    // finished constructing.
    regexToggle.setOnAction(event -> onRegexToggle(event));
    regexToggle.setPrefHeight(24.0);
    regexToggle.setPrefWidth(24.0);
    // Left without text because the toggle shows only an icon graphic.
    regexToggle.setText("");

    itemsLeftLabel.setId("lbFilter");
    itemsLeftLabel.setMaxHeight(Double.MAX_VALUE);
    // Starting text, which is replaced once a subclass binds this label.
    itemsLeftLabel.setText("0 items left");
    itemsLeftLabel.setWrapText(true);
    // Adds a 15-pixel left margin to set the count apart from the regex toggle.
    HBox.setMargin(itemsLeftLabel, new Insets(0.0, 0.0, 0.0, 15.0));

    // countBox gets no children, so growing horizontally turns it into a spacer that pushes
    // modeBox to the right edge of the toolbar.
    HBox.setHgrow(countBox, javafx.scene.layout.Priority.ALWAYS);
    countBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
    countBox.setId("HBox");
    countBox.setMaxHeight(Double.MAX_VALUE);
    countBox.setSpacing(5.0);

    modeBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
    modeBox.setSpacing(5.0);

    modeLabel.setText("Mode:");

    // Placeholder until a content type has been detected.
    modeValueLabel.setText("TEXT");

    extensiveScanToggle.setMnemonicParsing(false);
    extensiveScanToggle.setOnAction(event -> onExtensiveScan(event));
    extensiveScanToggle.setText("Extensive Scan");

    BorderPane.setMargin(toolbar, new Insets(0.0, 0.0, 8.0, 0.0));

    // Places the toolbar above the scrolling table in the same BorderPane.
    tableLayout.setTop(toolbar);

    optionsBox.setSpacing(10.0);

    instructionLabel.setText("Choose what to do with the above links and click 'Next':");

    radioGroupBox.setSpacing(5.0);

    batchDownloadRadio.setMnemonicParsing(false);
    batchDownloadRadio.setText("Batch download links (i.e. treat links as files to be downloaded directly)");
    batchDownloadRadio.setToggleGroup(modeGroup);

    batchSearchRadio.setMnemonicParsing(false);
    batchSearchRadio.setText("Batch link search (ie. treat links as web pages to be searched for download links)");
    batchSearchRadio.setToggleGroup(modeGroup);

    // Wraps inside noteBox and is set in italic to set it apart from the options.
    noteLabel.setText("*Note: If the links were gotten from a site that requires login, you should have already imported cookies or logged in via 'Tools' menu or you may get a 401 or 403 http error when trying to download.");
    noteLabel.setWrapText(true);
    noteLabel.setFont(new Font("System Italic", 12.0));

    buttonBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
    // Keeps the button row at least 550 pixels wide.
    buttonBox.setMinWidth(550.0);
    buttonBox.setPrefHeight(-1.0);
    buttonBox.setPrefWidth(-1.0);
    buttonBox.setSpacing(8.0);

    // Being the default button, Next fires when the user presses Enter.
    nextButton.setDefaultButton(true);
    nextButton.setId("btnOpen");
    nextButton.setMnemonicParsing(false);
    nextButton.setOnAction(event -> btnAcceptPressed(event));
    nextButton.setText("Next");

    // Being the cancel button, Cancel fires when the user presses Escape.
    cancelButton.setCancelButton(true);
    cancelButton.setId("btnClose");
    cancelButton.setMnemonicParsing(false);
    cancelButton.setOnAction(event -> btnCancelPressed(event));
    cancelButton.setText("Cancel");

    messageBox2.getChildren().add(messageLabel);

    contentBox.getChildren().add(messageBox2);

    // Placeholder columns that a subclass may replace through getColumns().
    linksTable.getColumns().add(firstColumn);
    linksTable.getColumns().add(secondColumn);

    filterBox.getChildren().add(filterLabel);
    filterBox.getChildren().add(filterField);
    filterBox.getChildren().add(regexToggle);
    filterBox.getChildren().add(itemsLeftLabel);

    toolbar.getChildren().add(filterBox);
    toolbar.getChildren().add(countBox);

    modeBox.getChildren().add(modeLabel);
    modeBox.getChildren().add(modeValueLabel);
    modeBox.getChildren().add(extensiveScanToggle);

    // The toolbar order is filterBox, then the empty spacer, then modeBox, which leaves the filter
    // on the left and the mode on the right.
    toolbar.getChildren().add(modeBox);

    contentBox.getChildren().add(tableLayout);

    instructionBox.getChildren().add(instructionLabel);

    optionsBox.getChildren().add(instructionBox);

    radioGroupBox.getChildren().add(batchDownloadRadio);
    radioGroupBox.getChildren().add(batchSearchRadio);

    radioBox.getChildren().add(radioGroupBox);

    optionsBox.getChildren().add(radioBox);

    noteBox.getChildren().add(noteLabel);

    optionsBox.getChildren().add(noteBox);

    contentBox.getChildren().add(optionsBox);

    buttonBox.getChildren().add(nextButton);
    buttonBox.getChildren().add(cancelButton);

    contentBox.getChildren().add(buttonBox);

    dialogPane.getChildren().add(contentBox);

    // dialogPane holds the complete tree at this point, so the scene shows the finished layout.
    setScene(new Scene(dialogPane));
  }
  /**
   * Hooks that subclasses implement, called from the action handlers set above.
   */
  protected abstract void onRegexToggle(ActionEvent event);
  protected abstract void onExtensiveScan(ActionEvent event);
  protected abstract void btnAcceptPressed(ActionEvent event);
  protected abstract void btnCancelPressed(ActionEvent event);
}
