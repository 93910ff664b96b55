/*
 * A dialog that groups download batches into categories named after the website each batch came
 * from. loadItem passes a batch list to setBatches, and refreshMappings builds one editable table
 * row per distinct source host, with a category name taken from the host and recased by the
 * selected radio. On Accept, the nested Categorizer reads those rows, makes sure a category tree
 * item exists for each name, moves matching batch items in the owner's tree under them and
 * re-sorts the tree. After that the applied flag is set so callers can read it through
 * isCategorized. resetState clears the table and restores the default case and checkbox choices.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchOrganization;
import org.telnevo.app.objects.BatchOrganization.Batch;
import org.telnevo.app.objects.BatchOrganization.Category;
import org.telnevo.app.objects.BatchOrganization.Entry;
import org.telnevo.app.objects.BatchOrganization.EntryType;
import org.telnevo.app.objects.UrlToCategoryMapping;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.CategoryTreeNode;
import org.telnevo.app.ui.treeview.WFTreeHandle;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;
import org.telnevo.app.utils.CaseChange;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.FileWriteChecker;
import org.telnevo.lib.utils.UrlHostUtils;

public class BulkBatchCategorization extends DataDialog
{
   private Label descriptionLabel;
   
   private Label caseLabel;
   
   private CheckBox keepCategorizedCheckBox;
   
   private Button acceptButton;
   
   private Button cancelButton;
   
   private TableView<UrlToCategoryMapping> mappingTable;
   
   private RadioButton firstLetterUpperRadio;
   
   private RadioButton allUpperRadio;
   
   private RadioButton allLowerRadio;
   
   private RadioButton noCaseChangeRadio;
   
   /**
    * The flag is set to true only by the Accept handler and is cleared again in resetFields.
    */
   private boolean applied;
   
   private final WFMainUI owner;
   
   private final Categorizer categorizer;
   
   public BulkBatchCategorization(WFMainUI owner)
   {
      this.owner = owner;
      // The Categorizer keeps a reference to this dialog to reach its table, owner and checkbox,
      // and it is first used only when Accept is pressed.
      categorizer = new Categorizer(this);
      buildLayout();
      bindActions();
   }
   
   private void buildLayout()
   {
      descriptionLabel = new Label("Create categories according to the websites the batches are from");
      descriptionLabel.setWrapText(true);
      // A very large maximum height lets the wrapped description grow to as many lines as it
      // needs.
      descriptionLabel.setMaxHeight(Integer.MAX_VALUE);
      
      keepCategorizedCheckBox = new CheckBox("Do not move batches that have already been categorized by you");
      
      caseLabel = new Label("Case");
      noCaseChangeRadio = new RadioButton("No case change");
      firstLetterUpperRadio = new RadioButton("Uppercase first letter");
      allUpperRadio = new RadioButton("Uppercase all letters");
      allLowerRadio = new RadioButton("Lowercase all letters");
      ToggleGroup casingGroup = new ToggleGroup();
      firstLetterUpperRadio.setToggleGroup(casingGroup);
      allUpperRadio.setToggleGroup(casingGroup);
      allLowerRadio.setToggleGroup(casingGroup);
      noCaseChangeRadio.setToggleGroup(casingGroup);
      
      HBox casingRadioBox = new HBox(10);
      casingRadioBox.getChildren().addAll(caseLabel, noCaseChangeRadio, firstLetterUpperRadio, allUpperRadio, allLowerRadio);
      
      // box to hold the top settings
      VBox settingsBox = new VBox(10);
      settingsBox.getChildren().addAll(keepCategorizedCheckBox, casingRadioBox);
      
      mappingTable = createMappingTable();
      mappingTable.setPrefHeight(250);
      
      acceptButton = new Button("Accept");
      cancelButton = new Button("Cancel");
      
      HBox buttonBox = new HBox(10);
      buttonBox.setAlignment(Pos.CENTER_RIGHT);
      buttonBox.getChildren().addAll(acceptButton, cancelButton);
      
      VBox mainBox = new VBox(25);
      mainBox.setPadding(new Insets(25));
      
      mainBox.getChildren().addAll(descriptionLabel, settingsBox, mappingTable, buttonBox);
      
      dialogPane = mainBox;
      Scene scene = new Scene(dialogPane);
      setScene(scene);
   }
   
   private TableView<UrlToCategoryMapping> createMappingTable()
   {
      TableView<UrlToCategoryMapping> table = new TableView<>();
      table.setEditable(true);
      
      List<TableColumn<UrlToCategoryMapping, ?>> columns = new ArrayList<>();
      
      TableColumn<UrlToCategoryMapping, Number> numCol = FxUtils.createIndexColumn(table, "#");
         numCol.setMinWidth(30f);
         numCol.setPrefWidth(40f);
         columns.add(numCol);
         
      TableColumn<UrlToCategoryMapping, String> urlCol = FxUtils.createPropertyColumn("Website URL", "url");
      urlCol.setPrefWidth(250);
      urlCol.setEditable(true);
      columns.add(urlCol);
      
      TableColumn<UrlToCategoryMapping, String> catCol = FxUtils.createPropertyColumn("Catergory name to set", "category");
      catCol.setPrefWidth(300);
      catCol.setEditable(true);
      // Only the category column gets a text-field cell and a commit handler, so users edit the
      // category name rather than the URL.
      catCol.setCellFactory(TextFieldTableCell.forTableColumn());
      // A committed edit is written straight into the row's mapping object, which
      // buildUrlCategoryMap reads when Accept is pressed.
      catCol.setOnEditCommit(e -> e.getRowValue().setCategory(e.getNewValue()));
      columns.add(catCol);
      
      
      table.getColumns().setAll(columns);
      table.setEditable(true);
      
      return table;
   }
   
   private void bindActions()
   {
      // Each case choice rebuilds every row from the batches, which replaces any category names
      // the user typed by hand.
      noCaseChangeRadio.setOnAction(e -> refreshMappings());
      firstLetterUpperRadio.setOnAction(e -> refreshMappings());
      allUpperRadio.setOnAction(e -> refreshMappings());
      allLowerRadio.setOnAction(e -> refreshMappings());
      
      acceptButton.setOnAction(e -> {
         // The tree is changed first, then applied is set so isCategorized reports true, and only
         // then is the dialog closed.
         categorizer.applyCategories();
         setApplied(true);
         close();
      });
      
      cancelButton.setOnAction(e -> close());
   }

   @Override
   protected void resetState()
   {
      super.resetState();
      
      resetFields();
   }
   
   private void resetFields()
   {
      mappingTable.getItems().clear();
      
      // The defaults are no case change, and keeping already-categorized batches in place.
      noCaseChangeRadio.setSelected(true);
      
      keepCategorizedCheckBox.setSelected(true);
      
      setApplied(false);
   }
   
   protected void setBatches(List<WFDownloadBatch> batches)
   {
      item = batches;
      refreshMappings();
   }
   
   private void refreshMappings()
   {
      mappingTable.getItems().clear();
      
      // Batches with a null or blank source URL are skipped, each remaining URL is reduced to its
      // host, and distinct keeps one row per host in first-seen order, so ten batches from two
      // hosts give two rows.
      List<UrlToCategoryMapping> mappings = ((List<WFDownloadBatch>)item).stream()
            .filter(b -> b.getSourcePageUrl() != null && !b.getSourcePageUrl().trim().isEmpty())
            .map(b -> UrlHostUtils.extractHost(b.getSourcePageUrl()))
            .distinct()
            .map(url -> new UrlToCategoryMapping(url, deriveCategory(url)))
            .collect(Collectors.toList());

      mappingTable.getItems().addAll(mappings);
   }
   
   private String deriveCategory(String urlHost)
   {
      // A null site name is kept as a null category, and both buildUrlCategoryMap and
      // ensureCategories skip rows with a null category.
      String site = extractSiteName(urlHost);
      
      if (site != null)
         site = CaseChange.applyCase(site, selectedCaseMode());
      
      return site;
   }
   
   private String extractSiteName(String urlHost)
   {
      String s = UrlHostUtils.normalizeUrl(urlHost);
      
      Pattern p;
      Matcher m;
      
      // match the host component after www. and before the next dot
      p = Pattern.compile("^www\\.(?<val>.+?)\\.");
      m = p.matcher(s);
      if (m.find())
         return m.group("val");
      
      // no www, match 2-part domain name
      p = Pattern.compile("^(?<val>[^.]+)\\.\\w+$");
      m = p.matcher(s);
      if (m.find())
         return m.group("val");
      
      // no www, no 2-part domain name, match 3-part domain name, eg. something.example.com
      p = Pattern.compile("^(?<val1>[^.]+)\\.(?<val2>[^.]+)\\.(?<val3>\\w+)");
      m = p.matcher(s);
      if (m.find())
      {
         String val1 = m.group("val1");
         String val2 = m.group("val2");
         String val3 = m.group("val3");
         
         // If the middle label is com, co or gov, the first label is the name; otherwise a special
         // or short (three characters or fewer) last label makes the middle label the name, and
         // any other case falls through to null.
         String[] special = { "com", "co", "gov" };
         if (FileWriteChecker.matchesAny(true, val2, special))
            return val1;
         else
         if (FileWriteChecker.matchesAny(true, val3, special) || val3.length() <= 3)
            return val2;
      }
      
      return null;
   }
   
   private CaseChange selectedCaseMode()
   {
      // If no case radio is selected, the chain ends at NO_CASE_CHANGE.
      if (firstLetterUpperRadio.isSelected())
         return CaseChange.FIRST_LETTER_UPPERCASE;
      else
      if (allUpperRadio.isSelected()) 
         return CaseChange.ALL_UPPERCASE;
      else
      if (allLowerRadio.isSelected())
         return CaseChange.ALL_LOWERCASE;
      else
         return CaseChange.NO_CASE_CHANGE;
   }
   
   public boolean isCategorized()
   {
      return applied;
   }
   
   public void setApplied(boolean applied)
   {
      this.applied = applied;
   }
   
   public boolean isKeepCategorized()
   {
      // Categorizer reads this on Accept to decide whether only top-level batches are moved.
      return keepCategorizedCheckBox.isSelected();
   }

   @Override
   protected void loadItem(Object item)
   {
      // The list is stored without checking its element type, and refreshMappings casts it back to
      // batches.
      setBatches((List<WFDownloadBatch>)item);
   }
   
   private static class Categorizer
   {
      private final BulkBatchCategorization dialog;
      
      private Categorizer(BulkBatchCategorization parent)
      {
         dialog = parent;
      }
      
      private List<UrlToCategoryMapping> getMappings()
      {
         return dialog.mappingTable.getItems();
      }
      
      private Map<String, String> buildUrlCategoryMap()
      {
         // Rows with no category are dropped, and the remaining host keys are distinct because
         // refreshMappings applied distinct; a repeated key would make toMap throw
         // IllegalStateException.
         return getMappings().stream()
               .map(mapping -> mapping)
               .filter(mapping -> mapping.getCategory() != null)
               .collect(Collectors.toMap(mapping -> mapping.getUrl(), mapping -> mapping.getCategory()));
      }
      
      private void applyCategories()
      {
         WFMainUI owner = dialog.owner;
         WFTreeHandle treeHandle = owner.getTreeHandle();
         // The owner's tree is prepared before the top batch item is read from the tree handle.
         owner.prepareTree();
         
         TreeItem<WFTreeNode> parentBatchItem = treeHandle.getParentBatchItem();
         boolean keepCategorized = dialog.isKeepCategorized();
         
         // Every non-null category named in the table gets a tree item before any batch moves, so
         // the lookup in the loop only misses for names the table never had.
         Map<String, TreeItem<WFTreeNode>> categoryItems = getCategoryItems(owner.getBatchTreeNodes(), parentBatchItem, getMappings());
         // The batch list is complete before the first move, so moving tree items in the loop
         // never changes what is being iterated.
         List<Entry> batches = collectEntries(BatchOrganization.fromTree(owner.getBatchTreeNodes()), keepCategorized);
         Map<String, String> urlToCategory = buildUrlCategoryMap();
         
         // iterate through batches and look for their host and get the category from the dict
         for (Entry b : batches)
         {
            // In keep-categorized mode the search covers only the top-level children, which
            // matches collectEntries returning only top-level batches.
            TreeItem<WFTreeNode> item = findBatchItem(((Batch)b).getId(), parentBatchItem, keepCategorized);
            String sourceUrl = ((BatchTreeNode)item.getValue()).getBatch().getSourcePageUrl();
            
            if (sourceUrl == null || sourceUrl.trim().isEmpty())
               continue;
            
            String host = UrlHostUtils.extractHost(sourceUrl);
            // The host comes from the same extractHost call used to build the table rows, so it
            // matches the map keys.
            String categoryToSet = urlToCategory.get(host);
            
            if (categoryToSet == null)
               continue;

            TreeItem<WFTreeNode> categoryItem = categoryItems.get(categoryToSet);
            
            if (categoryItem == null)
               continue;
            
            // The item is detached from its current parent before it is attached under the
            // category, because a tree item can have only one parent.
            item.getParent().getChildren().remove(item);
            categoryItem.getChildren().add(item);
         }
         
         // The tree is sorted once, after all moves, and not after each one.
         owner.getTreeHandle().sortAll();
      }
      
      private List<Entry> collectEntries(BatchOrganization bo, boolean keepCategorized)
      {
         List<Entry> entries;
         
         // we can't get the flat list if we keep items that have already been categorized
         if (keepCategorized)
            entries = bo.getEntries()
                  .stream()
                  .filter(e -> e.getType() == EntryType.BATCH)
                  .collect(Collectors.toList());
         else
            entries = flattenEntries(bo);
         
         return entries;
      }
      
      private Map<String, TreeItem<WFTreeNode>> getCategoryItems(TreeView<WFTreeNode> treePanel, TreeItem<WFTreeNode> parent, List<UrlToCategoryMapping> mappings)
      {
         // Existing categories are indexed first, so ensureCategories only creates names that are
         // not already in the tree.
         Map<String, TreeItem<WFTreeNode>> categoryToNode = indexCategories(parent);
         ensureCategories(categoryToNode, mappings, parent);
         return categoryToNode;
      }
      
      /**
       * Recursively indexes all categories in the tree, mapping their names to tree items.
       * This allows quick lookup of existing categories by name to avoid creating duplicates
       * and to locate the correct parent nodes for moving batches.
       */
      private Map<String, TreeItem<WFTreeNode>> indexCategories(TreeItem<WFTreeNode> top)
      {
         // The LinkedHashMap keeps depth-first order, and when two nested categories share a name,
         // the one visited later replaces the earlier entry.
         return indexCategoriesInto(top, new LinkedHashMap<>());
      }
      
      private Map<String, TreeItem<WFTreeNode>> indexCategoriesInto(TreeItem<WFTreeNode> top, Map<String, TreeItem<WFTreeNode>> output)
      {
         if (output == null)
            output = new LinkedHashMap<>();
         
         for (TreeItem<WFTreeNode> child : top.getChildren())
         {
            WFTreeNode item = child.getValue();
            
            // The walk only descends into categories, because batches hold no child categories to
            // index.
            if (item.getType() == WFTreeNodeType.CATEGORY)
            {
               output.put(((CategoryTreeNode)item).getName(), child);
               indexCategoriesInto(child, output);
            }
         }
         
         return output;
      }
      
      /**
       * Ensures all categories specified in the mappings exist in the tree.
       * Creates any missing categories under the given parent and adds them to the provided map with
       * their corresponding tree items.
       */
      private void ensureCategories(Map<String, TreeItem<WFTreeNode>> output, List<UrlToCategoryMapping> mappings, TreeItem<WFTreeNode> parent)
      {
         // New ids start from the current time in milliseconds plus one and increase by one per
         // created category, e.g. a start of 1000 gives 1001, 1002 and so on within one call.
         long baseId = System.currentTimeMillis();
         
         for (UrlToCategoryMapping mapping : mappings)
         {
            String catName = mapping.getCategory();
            
            // Each new category is added to output, so a later row with the same name is skipped
            // and no duplicate is created.
            if (catName == null || output.containsKey(catName))
               continue;
            
            // create the new category node
            
            baseId++;
            
            CategoryTreeNode node = new CategoryTreeNode();
               node.setName(catName);
               node.setId(baseId);
            
            TreeItem<WFTreeNode> item = new TreeItem<>(node);
            output.put(catName, item);
            
            // New categories are appended at the top level under the given parent, never inside an
            // existing category.
            parent.getChildren().add(item);
         }
      }
      
      private TreeItem<WFTreeNode> findBatchItem(long id, TreeItem<WFTreeNode> parent, boolean keepCategorized)
      {
         TreeItem<WFTreeNode> item = null;
         
         // The top-level search returns the first batch child with the id, or null when that batch
         // sits inside a category.
         if (keepCategorized)
            item = parent.getChildren()
               .stream()
               .filter(e -> e.getValue().getType() == WFTreeNodeType.BATCH)
               .filter(e -> ((BatchTreeNode)e.getValue()).getId() == id)
               .findFirst()
               .orElse(null);
         else
            item = findBatchItemRecursive(id, parent);
         
         return item;
      }
      
      /**
       * The search is depth-first through nested categories and returns the first batch item with
       * the id, or null if none matches.
       */
      private TreeItem<WFTreeNode> findBatchItemRecursive(long id, TreeItem<WFTreeNode> parent)
      {
         for (TreeItem<WFTreeNode> child : parent.getChildren())
         {
            WFTreeNode item = child.getValue();

            if (item.getType() == WFTreeNodeType.BATCH)
            {
               if (item.getId() == id)
                  return child;
            }
            else
            if (item.getType() == WFTreeNodeType.CATEGORY)
            {
               TreeItem<WFTreeNode> maybeFound = findBatchItemRecursive(id, child);
               
               if (maybeFound != null)
                  return maybeFound;
            }
         }
         
         return null;
      }
      
      private List<Entry> flattenEntries(BatchOrganization bo)
      {
         List<Entry> output = new ArrayList<>();
         List<BatchOrganization.Entry> entries = bo.getEntries();
         
         // A null entry list yields an empty result, while any entry type other than batch or
         // category throws UnsupportedOperationException.
         if (entries != null)
         {
            for (BatchOrganization.Entry rawEntry : entries)
            {
               if (rawEntry.getType() == EntryType.BATCH)
               {
                  output.add(rawEntry);
               }
               else
               if (rawEntry.getType() == EntryType.CATEGORY)
               {
                  flattenCategory(rawEntry, output);
               }
               else
                  throw new UnsupportedOperationException("Unsupported BO entry type: " + rawEntry);
            }
         }
         
         return output;
      }
      
      private void flattenCategory(Entry entry, List<Entry> output)
      {
         // The cast relies on the caller having checked that the entry type is CATEGORY, and
         // nested batches are appended in depth-first order.
         Category category = (Category)entry;
         List<BatchOrganization.Entry> entries = category.getEntries();
         
         if (entries != null)
         {
            for (BatchOrganization.Entry rawEntry : entries)
            {
               if (rawEntry.getType() == EntryType.BATCH)
               {
                  output.add(rawEntry);
               }
               else
               if (rawEntry.getType() == EntryType.CATEGORY)
               {
                  flattenCategory(rawEntry, output);
               }
               else
                  throw new UnsupportedOperationException("Unsupported BO entry type: " + rawEntry);
            }
         }
      }
   }
}
