/*
 * Builds the whole node tree of the failed-batch dialog in an instance initializer: a header with
 * title and summary labels, a table inside a scroll pane, a footer holding a wrapping reason label
 * between separators, and a bottom bar with a copy split button and a Close button. The
 * initializer runs during construction, before any subclass constructor body, so subclasses can
 * use the protected fields at once. Every button and menu action forwards its event to one of the
 * four abstract handlers, which leaves all behaviour to the subclass.
 */
package org.telnevo.app.ui;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchErrorReport;

public abstract class FailedBatchesViewerBase extends EditorDialog<BatchErrorReport> {
	
	protected final HBox buttonBar;
	protected final SplitMenuButton copyMenuButton;
	protected final MenuItem copyBatchesOnlyItem;
	protected final MenuItem copyBatchesWithErrorsItem;
	protected final Pane spacer;
	protected final HBox closeBar;
	protected final Button closeButton;
	protected final BorderPane contentPane;
	protected final VBox footer;
	protected final Separator topSeparator;
	protected final HBox resultBox;
	protected final Label reasonLabel;
	protected final Separator bottomSeparator;
	protected final ScrollPane tableScroll;
	/**
	 * The raw TableView and TableColumn types let a subclass pass the table where a TableView of
	 * its own row class is expected, through an unchecked conversion.
	 */
	protected final TableView itemsTable;
	protected final TableColumn dummyColumn1;
	protected final TableColumn dummyColumn2;
	protected final VBox headerBox;
	protected final Label titleLabel;
	protected final Label summaryLabel;

	{
		// Create the nodes
		buttonBar = new HBox();
		copyMenuButton = new SplitMenuButton();
		copyBatchesOnlyItem = new MenuItem();
		copyBatchesWithErrorsItem = new MenuItem();
		spacer = new Pane();
		closeBar = new HBox();
		closeButton = new Button();
		contentPane = new BorderPane();
		footer = new VBox();
		topSeparator = new Separator();
		resultBox = new HBox();
		reasonLabel = new Label();
		bottomSeparator = new Separator();
		tableScroll = new ScrollPane();
		itemsTable = new TableView();
		dummyColumn1 = new TableColumn();
		dummyColumn2 = new TableColumn();
		headerBox = new VBox();
		titleLabel = new Label();
		summaryLabel = new Label();
		
		// dialogPane is not declared in this class; it becomes the root of the Scene created at
		// the end of this block.
		dialogPane = new javafx.scene.layout.AnchorPane();
		dialogPane.setId("AnchorPane");
		dialogPane.setPrefHeight(480.0);
		dialogPane.setPrefWidth(750.0);
		
		// The button bar is pinned 25 pixels from the bottom, left and right edges, while the
		// content pane is anchored 75 from the bottom, leaving that strip for the bar.
		AnchorPane.setBottomAnchor(buttonBar, 25.0);
		AnchorPane.setLeftAnchor(buttonBar, 25.0);
		AnchorPane.setRightAnchor(buttonBar, 25.0);
		buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
		buttonBar.setPrefWidth(550.0);
		buttonBar.setSpacing(15.0);
		
		copyMenuButton.setMnemonicParsing(false);
		// Clicking the main area of the split button calls copyErrors; the two menu items attached
		// further down call their own handlers.
		copyMenuButton.setOnAction((event) -> {
			copyErrors(event);
		});
		copyMenuButton.setText("Copy errors");
		
		copyBatchesOnlyItem.setMnemonicParsing(false);
		copyBatchesOnlyItem.setOnAction((event) -> {
			copyBatchesOnly(event);
		});
		copyBatchesOnlyItem.setText("Copy batches only");
		
		copyBatchesWithErrorsItem.setMnemonicParsing(false);
		copyBatchesWithErrorsItem.setOnAction((event) -> {
			copyBatchesWithErrors(event);
		});
		copyBatchesWithErrorsItem.setText("Copy batches with errors");
		
		// The spacer takes all spare width in the bar, pushing the Close button group to the right
		// edge, away from the copy button.
		HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
		closeBar.setAlignment(javafx.geometry.Pos.CENTER);
		closeBar.setId("HBox");
		closeBar.setSpacing(5.0);
		
		closeButton.setId("btnCancel");
		closeButton.setMnemonicParsing(false);
		closeButton.setOnAction((event) -> {
			btnClosePressed(event);
		});
		closeButton.setText("Close");
		
		AnchorPane.setBottomAnchor(contentPane, 75.0);
		AnchorPane.setLeftAnchor(contentPane, 25.0);
		AnchorPane.setRightAnchor(contentPane, 25.0);
		AnchorPane.setTopAnchor(contentPane, 25.0);
		contentPane.setPrefHeight(300.0);
		contentPane.setPrefWidth(550.0);
		
		// A value of -1 is Region.USE_COMPUTED_SIZE, so these boxes size themselves from their
		// content.
		footer.setPrefHeight(-1.0);
		footer.setPrefWidth(-1.0);
		
		topSeparator.setPrefWidth(200.0);
		
		// The reason area is kept between 70 and 200 pixels tall.
		resultBox.setMaxHeight(200.0);
		resultBox.setMinHeight(70.0);
		resultBox.setPrefHeight(-1.0);
		resultBox.setPrefWidth(-1.0);
		
		// Growing horizontally with unbounded maximum width and height lets the label fill the
		// result box, and wrapText breaks long reasons across lines.
		HBox.setHgrow(reasonLabel, javafx.scene.layout.Priority.ALWAYS);
		reasonLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
		reasonLabel.setId("lbResultInfo");
		reasonLabel.setMaxHeight(Double.MAX_VALUE);
		reasonLabel.setMaxWidth(Double.MAX_VALUE);
		reasonLabel.setText("Fail reason here");
		reasonLabel.setWrapText(true);
		
		bottomSeparator.setPrefWidth(200.0);
		footer.setPadding(new javafx.geometry.Insets(15.0, 0.0, 0.0, 0.0));
		
		contentPane.setBottom(footer);
		
		// Fitting the viewport in both directions stretches the table to fill the scroll pane.
		tableScroll.setFitToHeight(true);
		tableScroll.setFitToWidth(true);
		tableScroll.setPrefHeight(200.0);
		tableScroll.setPrefWidth(200.0);
		
		itemsTable.setId("tbLinks");
		itemsTable.setPrefHeight(200.0);
		itemsTable.setPrefWidth(200.0);
		
		// Two placeholder columns that a subclass can replace with its own column list.
		dummyColumn1.setPrefWidth(75.0);
		dummyColumn1.setText("Column X");
		
		dummyColumn2.setPrefWidth(75.0);
		dummyColumn2.setText("Column X");
		
		tableScroll.setContent(itemsTable);
		
		contentPane.setCenter(tableScroll);
		
		headerBox.setPrefHeight(-1.0);
		headerBox.setPrefWidth(-1.0);
		
		titleLabel.setText("Info message here");
		
		summaryLabel.setText("failed summary");
		headerBox.setPadding(new javafx.geometry.Insets(0.0, 0.0, 15.0, 0.0));
		contentPane.setTop(headerBox);
		// Children are attached only after all nodes are configured; the order of these add calls
		// fixes the on-screen order, such as copy button, spacer, then Close group from left to
		// right.
		copyMenuButton.getItems().add(copyBatchesOnlyItem);
		copyMenuButton.getItems().add(copyBatchesWithErrorsItem);
		buttonBar.getChildren().add(copyMenuButton);
		buttonBar.getChildren().add(spacer);
		closeBar.getChildren().add(closeButton);
		buttonBar.getChildren().add(closeBar);
		dialogPane.getChildren().add(buttonBar);
		footer.getChildren().add(topSeparator);
		resultBox.getChildren().add(reasonLabel);
		footer.getChildren().add(resultBox);
		footer.getChildren().add(bottomSeparator);
		itemsTable.getColumns().add(dummyColumn1);
		itemsTable.getColumns().add(dummyColumn2);
		headerBox.getChildren().add(titleLabel);
		headerBox.getChildren().add(summaryLabel);
		dialogPane.getChildren().add(contentPane);
		setScene(new javafx.scene.Scene(dialogPane));
	}
	
	/**
	 * Each abstract handler receives the ActionEvent from the control wired to it in the
	 * initializer.
	 */
	protected abstract void copyErrors(javafx.event.ActionEvent event);
	
	protected abstract void copyBatchesOnly(javafx.event.ActionEvent event);
	
	protected abstract void copyBatchesWithErrors(javafx.event.ActionEvent event);
	
	protected abstract void btnClosePressed(javafx.event.ActionEvent event);
}
