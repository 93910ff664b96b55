/*
 * Builds the node tree of the failed download-item dialog in an instance initializer: a header
 * with batch-name and summary labels, a scrolling table, a footer with a wrapping reason label
 * between two separators, and a bottom bar with a copy-links split button and a Close button. The
 * root AnchorPane is a local variable, reachable afterwards only through the Scene set on this
 * dialog. Each control's action forwards its event to one of the four abstract handlers, so a
 * subclass supplies all behaviour. Because the initializer runs before any subclass constructor
 * body, the protected fields are ready there.
 */
package org.telnevo.app.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.WFDownloadBatch;

public abstract class FailedDownloadItemsViewerBase extends EditorDialog<WFDownloadBatch> {
	
	protected final HBox buttonBar;
	protected final SplitMenuButton copyMenuButton;
	protected final MenuItem copyLinksOnlyItem;
	protected final MenuItem copyLinksWithErrorsItem;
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
	 * Raw types let a subclass treat the table as typed to its own row class through an unchecked
	 * conversion.
	 */
	protected final TableView itemsTable;
	protected final TableColumn dummyColumn1;
	protected final TableColumn dummyColumn2;
	protected final VBox headerBox;
	protected final Label batchNameLabel;
	protected final Label summaryLabel;

	{
		// Create the nodes
		buttonBar = new HBox();
		copyMenuButton = new SplitMenuButton();
		copyLinksOnlyItem = new MenuItem();
		copyLinksWithErrorsItem = new MenuItem();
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
		batchNameLabel = new Label();
		summaryLabel = new Label();
		
		AnchorPane rootPane = new AnchorPane();
		rootPane.setId("AnchorPane");
		rootPane.setPrefHeight(480.0);
		rootPane.setPrefWidth(750.0);
		
		// The button bar sits 25 pixels from the bottom, left and right, and the content pane is
		// anchored 75 from the bottom so the bar has that strip to itself.
		AnchorPane.setBottomAnchor(buttonBar, 25.0);
		AnchorPane.setLeftAnchor(buttonBar, 25.0);
		AnchorPane.setRightAnchor(buttonBar, 25.0);
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.setPrefWidth(550.0);
		buttonBar.setSpacing(15.0);
		
		copyMenuButton.setMnemonicParsing(false);
		// The main area of the split button calls copyLinks; the two menu items attached further
		// down call copyLinksOnly and copyLinksWithErrors.
		copyMenuButton.setOnAction((event) -> {
			copyLinks(event);
		});
		copyMenuButton.setText("Copy links");
		
		copyLinksOnlyItem.setMnemonicParsing(false);
		copyLinksOnlyItem.setOnAction((event) -> {
			copyLinksOnly(event);
		});
		copyLinksOnlyItem.setText("Copy links only");
		
		copyLinksWithErrorsItem.setMnemonicParsing(false);
		copyLinksWithErrorsItem.setOnAction((event) -> {
			copyLinksWithErrors(event);
		});
		copyLinksWithErrorsItem.setText("Copy links with errors");
		
		// The spacer takes all spare width in the bar, pushing the Close button group to the right
		// edge.
		HBox.setHgrow(spacer, Priority.ALWAYS);
		closeBar.setAlignment(Pos.CENTER);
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
		
		// A value of -1 is Region.USE_COMPUTED_SIZE, so these sizes come from content.
		footer.setPrefHeight(-1.0);
		footer.setPrefWidth(-1.0);
		
		topSeparator.setPrefWidth(200.0);
		
		// The reason area stays between 60 and 200 pixels tall.
		resultBox.setMaxHeight(200.0);
		resultBox.setMinHeight(60.0);
		resultBox.setPrefHeight(-1.0);
		resultBox.setPrefWidth(-1.0);
		
		// Horizontal growth with unbounded maximum width lets the reason label span the result
		// box, and wrapText breaks long reasons onto further lines.
		HBox.setHgrow(reasonLabel, Priority.ALWAYS);
		reasonLabel.setId("lbResultInfo");
		reasonLabel.setMaxWidth(Double.MAX_VALUE);
		reasonLabel.setText("Label");
		reasonLabel.setWrapText(true);
		
		bottomSeparator.setPrefWidth(200.0);
		footer.setPadding(new Insets(15.0, 0.0, 0.0, 0.0));
		
		contentPane.setBottom(footer);
		
		// Fitting the viewport in both directions stretches the table to fill the scroll pane.
		tableScroll.setFitToHeight(true);
		tableScroll.setFitToWidth(true);
		tableScroll.setPrefHeight(200.0);
		tableScroll.setPrefWidth(200.0);
		
		itemsTable.setId("tbLinks");
		itemsTable.setPrefHeight(200.0);
		itemsTable.setPrefWidth(200.0);
		
		// Placeholder columns that a subclass can replace with its own column list.
		dummyColumn1.setPrefWidth(75.0);
		dummyColumn1.setText("Column X");
		
		dummyColumn2.setPrefWidth(75.0);
		dummyColumn2.setText("Column X");
		
		tableScroll.setContent(itemsTable);
		
		contentPane.setCenter(tableScroll);
		
		headerBox.setPrefHeight(-1.0);
		headerBox.setPrefWidth(-1.0);
		
		batchNameLabel.setText("Batch Name:");
		
		summaryLabel.setText("failed summary");
		headerBox.setPadding(new Insets(0.0, 0.0, 15.0, 0.0));
		contentPane.setTop(headerBox);
		// Nodes are attached after configuration; the order of these add calls fixes the on-screen
		// order, such as copy button, spacer, then Close group from left to right.
		copyMenuButton.getItems().add(copyLinksOnlyItem);
		copyMenuButton.getItems().add(copyLinksWithErrorsItem);
		buttonBar.getChildren().add(copyMenuButton);
		buttonBar.getChildren().add(spacer);
		closeBar.getChildren().add(closeButton);
		buttonBar.getChildren().add(closeBar);
		rootPane.getChildren().add(buttonBar);
		footer.getChildren().add(topSeparator);
		resultBox.getChildren().add(reasonLabel);
		footer.getChildren().add(resultBox);
		footer.getChildren().add(bottomSeparator);
		itemsTable.getColumns().add(dummyColumn1);
		itemsTable.getColumns().add(dummyColumn2);
		headerBox.getChildren().add(batchNameLabel);
		headerBox.getChildren().add(summaryLabel);
		rootPane.getChildren().add(contentPane);
		// Setting this Scene attaches the whole tree built above to the dialog; until then none of
		// it is part of any window.
		this.setScene(new Scene(rootPane));
	}
	
	/**
	 * Each handler receives the ActionEvent from the control it was wired to above.
	 */
	protected abstract void copyLinks(javafx.event.ActionEvent event);
	
	protected abstract void copyLinksOnly(javafx.event.ActionEvent event);
	
	protected abstract void copyLinksWithErrors(javafx.event.ActionEvent event);
	
	protected abstract void btnClosePressed(javafx.event.ActionEvent event);
}
