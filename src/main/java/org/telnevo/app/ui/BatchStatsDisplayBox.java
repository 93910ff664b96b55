/*
 * A read-only statistics dialog built on DataDialog that shows one DownloadStatistics.Snapshot. It
 * shows total links with a finished/failed/unstarted breakdown, the largest batch and category
 * with their sizes, and overall batch and category counts. The constructor builds every label once
 * through buildLayout, so the labels exist before any data arrives. loadItem casts its argument
 * and passes it to updateStats, which stores the snapshot in the inherited item field and rewrites
 * each label's text. The Close button only closes the window, and nothing in the dialog writes
 * back to the snapshot.
 */
package org.telnevo.app.ui;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.telnevo.app.stats.DownloadStatistics;

public class BatchStatsDisplayBox extends DataDialog
{
   private Label totalLinksLabel;
   
   private Label summaryLabel;
   
   private Label largestBatchLabel;
   
   private Label largestBatchSizeLabel;
  
   private Label largestCategoryLabel;
   
   private Label largestCategorySizeLabel;
   
   private Label overallBatchesLabel;
   
   private Label overallCategoriesLabel;
   
   private Button closeButton;
   
   public BatchStatsDisplayBox()
   {
      buildLayout();
   }

   private void buildLayout()
   {
      totalLinksLabel = new Label();
      totalLinksLabel.setStyle("-fx-font-size: 20;");
      
      // The initial text is only shown until updateStats replaces it with the full
      // finished/failed/unstarted line.
      summaryLabel = new Label("compl + fail +");
      
      // box 1
      VBox vb1 = new VBox(5);
      vb1.getChildren().addAll(totalLinksLabel, summaryLabel);
      
      largestBatchLabel = new Label();
      largestBatchLabel.setStyle("-fx-font-size: 15;");
      largestBatchSizeLabel = new Label();
      
      Label batchHead = new Label("Largest batch");
      
      // box 2
      VBox vb2 = new VBox(5);
      vb2.getChildren().addAll(batchHead, new Separator(Orientation.HORIZONTAL), largestBatchLabel, largestBatchSizeLabel);
      
      largestCategoryLabel = new Label();
      largestCategorySizeLabel = new Label();
      
      Label categoryHead = new Label("Largest category");
      
      // box 3
      VBox vb3 = new VBox(5);
      vb3.getChildren().addAll(categoryHead, new Separator(Orientation.HORIZONTAL), largestCategoryLabel, largestCategorySizeLabel);
      
      // box 4
      Label statsHead = new Label("Overall");
      overallBatchesLabel = new Label();
      overallCategoriesLabel = new Label();
      
      VBox vb4 = new VBox(5);
      vb4.getChildren().addAll(statsHead, new Separator(Orientation.HORIZONTAL),
            overallCategoriesLabel, overallBatchesLabel);
      
      
      closeButton = new Button("Close");
      closeButton.setOnAction(e -> close());
      
      HBox buttonBox = new HBox();
      buttonBox.setAlignment(Pos.CENTER_RIGHT);
      buttonBox.getChildren().add(closeButton);
      
      
      VBox mainBox = new VBox(20);
      // The empty Label adds extra vertical space between the statistics groups and the Close
      // button.
      mainBox.getChildren().addAll(vb1, vb2, vb3, vb4, new Label(), buttonBox);
      
      mainBox.setPadding(new Insets(25));
      mainBox.setMinWidth(500);
      mainBox.setMaxWidth(800);
      
      // dialogPane is the inherited root field, and the Scene is built from it, so it must be
      // assigned before setScene.
      dialogPane = mainBox;
      Scene scene = new Scene(dialogPane);
      setScene(scene);
   }
   
   private void setLabelText(Label label, String value)
   {
      label.setText(value);
   }
   
   private void setCountText(Label label, long num)
   {
      // The %,d pattern adds locale-dependent digit grouping, e.g. 1234567 becomes "1,234,567" in
      // an English locale.
      String str = String.format("%,d", num);
      label.setText(str);
   }
   
   /**
    * The suffix is appended verbatim, so callers include their own leading space, e.g. count 1500
    * with " batches" gives "1,500 batches".
    */
   private void setCountWithSuffix(Label label, long count, String suffix)
   {
      // Format the count with commas
      String countText = String.format("%,d", count);
      String countWithSuffix = countText + suffix;
      label.setText(countWithSuffix);
   }
   
   protected void updateStats(DownloadStatistics.Snapshot s)
   {
      // The snapshot is kept in the inherited Object field and cast back on each read below.
      item = s;
      
      int total = ((DownloadStatistics.Snapshot) item).getTotalLinks();
         setCountWithSuffix(totalLinksLabel, total, " download links");
      
      int completed = ((DownloadStatistics.Snapshot) item).getFinishedLinks();
      String compl = String.format("%,d", completed);
      
      int failed = ((DownloadStatistics.Snapshot) item).getFailedLinks();
      String fail = String.format("%,d", failed);
      
      // The unstarted count is whatever the finished and failed counts leave of the total, e.g.
      // total 100, finished 60, failed 15 gives 25.
      int notStarted = total - (completed + failed);
      String notStart = String.format("%,d", notStarted);
      
      String validLinks = compl + " finished | " + fail + " failed | " + notStart + " unstarted";
      summaryLabel.setText(validLinks);
      
      setLabelText(largestBatchLabel, ((DownloadStatistics.Snapshot) item).getLargestBatchName());
         setCountWithSuffix(largestBatchSizeLabel, ((DownloadStatistics.Snapshot) item).getLargestBatchSize(), " download links");
      
      setLabelText(largestCategoryLabel, ((DownloadStatistics.Snapshot) item).getLargestCategoryName());
         setCountWithSuffix(largestCategorySizeLabel, ((DownloadStatistics.Snapshot) item).getLargestCategorySize(), " items");
      
         setCountWithSuffix(overallBatchesLabel, ((DownloadStatistics.Snapshot) item).getBatchCount(), " batches");
         setCountWithSuffix(overallCategoriesLabel, ((DownloadStatistics.Snapshot) item).getCategoryCount(), " categories");
   }

   @Override
   protected void loadItem(Object item)
   {
      // Any argument that is not a Snapshot fails here with a ClassCastException before any label
      // changes.
      updateStats((DownloadStatistics.Snapshot)item);
   }
}
