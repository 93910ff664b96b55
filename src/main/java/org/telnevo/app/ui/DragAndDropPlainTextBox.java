/*
 * Turns dropped content, either text or a file, into a list of links and shows them in a table the
 * user can filter and sort. loadItem stores the item and reads its text or file, and loadLinks
 * picks an extractor by content type and fills dropItems. dropItems then passes through a
 * FilteredList, driven by the filter field, and a SortedList, bound to the table's sort order,
 * before reaching linksTable. saveItem copies the rows the table currently shows onto the item.
 * prepareForShow wipes all of this state so the dialog can be reused, and the source URL asked for
 * by an extensive scan is kept until that reset.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;

import org.telnevo.app.objects.DroppedContent;
import org.telnevo.app.objects.DroppedContent.ContentType;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.utils.DLink;
import org.telnevo.lib.utils.FileWriteChecker;
import org.telnevo.lib.utils.HtmlUtils;
import org.telnevo.lib.utils.JsonUtils;
import org.telnevo.lib.utils.LinkUtils;
import org.telnevo.lib.utils.XmlUtils;

public class DragAndDropPlainTextBox extends DragAndDropPlainTextBoxBase {
  private static final Logger LOGGER = Logger.getLogger(DragAndDropPlainTextBox.class.getName());

  /**
   * Holds every extracted link, with duplicates removed. Each extraction replaces the whole list
   * with setAll, and the table only ever sees the filtered and sorted views built on top of it.
   */
  protected final ObservableList<String> dropItems = FXCollections.observableArrayList();
  /**
   * Base URL the user typed for an extensive HTML scan. It stays null until the user gives one and
   * is reset by clearState, and LinkUtils fallbacks receive it as well.
   */
  private String sourceUrl; 
  private InputBox inputBox;
  private InputBox.InputValidator urlValidator;

  public DragAndDropPlainTextBox() {
    super();
    this.regexToggle.setGraphic(new ImageView(WFUIConstants.FAVORITE_ICON));
    this.inputBox = new InputBox();
    this.urlValidator = new InputBox.InputValidator() {
      @Override
      public boolean validate(String value) {
        if(value == null || value.isEmpty()) {
          return false;
        }
        Pattern p = Pattern.compile("\\s*https?://.+");
        Matcher m = p.matcher(value);
        return m.find();
      }

      @Override
      public String getReason() {
        return "Please provide a valid URL/link e.g. https://abc.com/a-page.html";
      }
      
    };
    // Runs after super() has built linksTable, and replaces its placeholder columns.
    setupTable(this.linksTable);
  }

  /**
   * Rows are plain strings, so the URL column wraps each row value directly and the index column
   * comes from FxUtils.
   */
  private void setupTable(TableView<String> table) {
    List<TableColumn<String,String>> columns = new ArrayList<TableColumn<String, String>>();
    TableColumn<String, String> indexCol = FxUtils.createIndexColumn(table, "#");
    indexCol.setMinWidth(30.0);
    indexCol.setPrefWidth(40.0);
    columns.add(indexCol);
    TableColumn<String,String> urlCol = new TableColumn<String, String>("Url");
    urlCol.setCellValueFactory(features -> new SimpleStringProperty(features.getValue()));
    urlCol.setMinWidth(350.0);
    urlCol.setPrefWidth(650.0);
    columns.add(urlCol);
    table.getColumns().setAll(columns);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    bindFilter(table);    
  }

  private void bindFilter(TableView<String> table) {
    // Starts with a predicate that accepts everything, so all links show before anyone types a
    // filter.
    FilteredList<String> flOwnedLinks = new FilteredList<>(dropItems, p -> true);
    // Each edit installs a new predicate that captures the current text, and FilteredList re-tests
    // every row against it.
    this.filterField.textProperty().addListener((observable, oldValue, newValue) -> {
      flOwnedLinks.setPredicate(p -> {
        if (newValue == null || newValue.isEmpty()) {
          return true;
        }
        return matchesFilter(p, newValue);
      });
    });
    SortedList<String> sortedData = new SortedList<>(flOwnedLinks);
    // Clicking a column header sorts only this view, and dropItems keeps its extraction order.
    sortedData.comparatorProperty().bind(table.comparatorProperty());
    table.setItems(sortedData);
    // Counts the rows that pass the filter; for example, 10 links with 3 matching shows "Items
    // left: 3".
    itemsLeftLabel.textProperty().bind(Bindings.size(sortedData).asString("Items left: %s"));
    final String tpPromptPlain = "type here to filter result";
    final String tpPromptRegex = tpPromptPlain + " (REGEX ON)";
    regexToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
      if(newValue) {
        filterField.setPromptText(tpPromptRegex);
      } else {
        filterField.setPromptText(tpPromptPlain);
      }      
    });

  }
  
  /**
   * Clears the error colour before each test, so fixing a bad pattern restores normal text. In
   * regex mode the match is case-sensitive and uses find(); an invalid pattern such as "[" throws,
   * turns the text red and hides every row. Plain mode is a case-insensitive substring test, so
   * "PDF" matches "a.pdf".
   */
  private boolean matchesFilter(String p, String newValue) {
    filterField.setStyle("");
    if(regexToggle.isSelected()) {
      try {
        return Pattern.compile(newValue).matcher(p).find();
      }catch(Exception e) {
        filterField.setStyle("-fx-text-inner-color: red;");
        return false;
      }
    }
    String val = newValue.toLowerCase();
    String find = p.toLowerCase();
    return find.contains(val);
  }  
  
  public boolean isAddAsBatch() {
    return this.batchDownloadRadio.isSelected();
  }
  
  public boolean isBatchLinkSearch() {
    return this.batchSearchRadio.isSelected();
  }
  
  /**
   * Calls the base preparation first, then clears the state so a reused dialog does not show links
   * from the previous drop.
   */
  @Override
  protected void prepareForShow() {
    super.prepareForShow();
    clearState();    
  }

  /**
   * Resets the state of the box for reuse.
   */
  private void clearState() {
    this.sourceUrl = null;
    this.modeValueLabel.setText(null);
    // Batch download is the default of the two radios in modeGroup.
    this.batchDownloadRadio.setSelected(true);// default
    
    this.dropItems.clear();
    // Setting the text to null fires the filter listener with null, which brings back the
    // accept-all predicate.
    this.filterField.setText(null);
    // Stays hidden until loadItem sees HTML content.
    this.extensiveScanToggle.setVisible(false);
    this.extensiveScanToggle.setSelected(false);
  }

  @Override
  protected void btnAcceptPressed(ActionEvent event) {
    saveAndClose();
  }

  @Override
  protected void btnCancelPressed(ActionEvent event) {
    cancelEdit();
  }

  /**
   * Runs when the toggle is switched on or off. scanHtmlLinks reads the toggle's state, so
   * switching it off re-extracts with the basic scan.
   */
  @Override
  protected void onExtensiveScan(ActionEvent event) {
    if(ContentType.HTML != this.editItem.getContentType()) {
      getMessageBox().showMessage("Error occurred.", "Error occurred. It's only available for HTML mode.");
    } else {
      try {
        extractLinksFromItem();
      } catch (IOException e) {
        LOGGER.log(Level.SEVERE, "An error occurred extracting links", e);
        getMessageBox().showMessage("Error occurred", "An error occured extracting links.");
      }
    }    
  }

  /**
   * Left empty because the prompt-text change is done by the selected-property listener in
   * bindFilter.
   */
  @Override
  protected void onRegexToggle(ActionEvent event) {    
  }
  
  @Override
  protected boolean canSave() {
    return true;
  }
  
  /**
   * Entry point for each drop. On an I/O failure it shows the error and closes the dialog through
   * cancelEdit.
   */
  protected void loadItem(DroppedContent item) {
    try {
      this.editItem = item;      
      if(ContentType.HTML==this.editItem.getContentType()) {
        this.extensiveScanToggle.setVisible(true);
      }
      extractLinksFromItem();
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "File opening failed", e);
      getMessageBox().showMessage("Error occured!", "An error occured. Detail: " + e.getMessage());
      cancelEdit();
    }
  }
  
  /**
   * Text on the item takes priority, and the file is read only when the item has no text.
   */
  private void extractLinksFromItem() throws IOException {
    loadLinks(
          this.editItem.hasText() ? this.editItem.getText() : readFileText(this.editItem.getFile()), 
          this.editItem.getContentType()
        );
  }

  protected void attachLinks(DroppedContent item) {
    // getItems() is the sorted, filtered view, so links hidden by the filter are left out and the
    // current sort order is kept. The new ArrayList cuts the link to the observable list.
    item.setLinks(new ArrayList<>(this.linksTable.getItems()));
  }
  
  /**
   * Asks only when an extensive scan is on and no URL is cached yet. A null or blank answer leaves
   * sourceUrl null, so the next scan asks again.
   */
  private void promptForSourceUrl() {    
    if(this.extensiveScanToggle.isSelected()) {
      if(this.sourceUrl == null) {
        String val = inputBox.askInput(this, "Provide link to web page", 
          "Provide the URL/link to the webpage where the dropped content was gotten from.", 
          null, false, urlValidator);
        if(val != null && !val.trim().isEmpty()) {
          this.sourceUrl = val.trim();
        } 
      }
    }
  }
  
  /**
   * Fills dropItems and sets the mode label. For URLS and HTML, if the main extractor finds
   * nothing, LinkUtils is tried next, and the label becomes "UNKNOWN" only when that fallback
   * finds links. A type matching no branch leaves dropItems unchanged and sets the label to null.
   */
  private void loadLinks(String str, ContentType type) { 
    String label = null;
    if(ContentType.URLS == type) {
      Collection<String> urls = distinctLinks(TextUtils.extractLinks(str, true));
      label = "TEXT";
      // nothing found as plain text, fall back to a generic scan
      if(urls.isEmpty()) { 
        urls = distinctLinks(LinkUtils.extractLinks(str, sourceUrl));
        if(urls != null && !urls.isEmpty()) {
          label = "UNKNOWN";
        }
      }       
      dropItems.setAll(urls);
    } else if(ContentType.HTML == type) {
      // Must run before scanHtmlLinks, which reads sourceUrl during an extensive scan.
      promptForSourceUrl();
      Collection<String> urls = scanHtmlLinks(str);
      label = "HTML";
      if(urls.isEmpty()) {
        urls = distinctLinks(LinkUtils.extractLinks(str, sourceUrl));        
        if(urls != null && !urls.isEmpty()) {
          label = "UNKNOWN";
        }
      }
      dropItems.setAll(urls);
    } else if(ContentType.JSON == type) {
      dropItems.setAll(distinctLinks(JsonUtils.extractLinks(str)));
      label = "JSON";
    } else if(ContentType.XML == type) {
      dropItems.setAll(distinctLinks(XmlUtils.extractLinks(str)));
      label = "XML";
    } else if (ContentType.UNKNOWN == type) { 
      dropItems.setAll(distinctLinks(LinkUtils.extractLinks(str, null)));
      label = "UNKNOWN";
    }
    modeValueLabel.setText(label);
  }
  
  /**
   * The base URL is passed only in extensive mode, and the extensive flag fills both of HtmlUtils'
   * boolean arguments. distinct() keeps the first occurrence of each link in its original order.
   */
  private List<String> scanHtmlLinks(String str) {
    boolean extensive = this.extensiveScanToggle.isSelected();
    String url = extensive ? this.sourceUrl : null;
    List<DLink> dlinks = HtmlUtils.extractLinks(str, url, extensive, extensive);
    return dlinks.stream().map(dl -> dl.getUrl()).distinct().collect(Collectors.toList());
  }
  
  private Collection<String> distinctLinks(Collection<String> c) {
    // Removes duplicates by equals and keeps the order; for example, [a, b, a] becomes [a, b].
    return c.stream().distinct().collect(Collectors.toList());
  }  
  
  private String readFileText(File file) {
    return FileWriteChecker.readString(file);
  }

  @Override
  protected void saveItem(DroppedContent item) {
    attachLinks(item);
  }

  protected void loadItemObject(Object item) {
    // An argument that is not a DroppedContent throws ClassCastException here.
    loadItem((DroppedContent)item);
  }
}
