/*
 * Lets the user pick, from a shared batch tree, the other batches whose links a batch should be
 * checked against for duplicates, with one match setting per picked batch. Opening the dialog
 * clears the entry list and starts listening to the tree's selection. Loading a DupCheckBatchItem
 * then fills entries from its existing finder and sets the title. Each selected batch node other
 * than the edited batch becomes an EntryItem, unless that batch is already listed. Accept rebuilds
 * the item's finder from the entries in screen order, stops listening and copies the finder onto
 * the batch; Cancel only stops listening.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.telnevo.app.objects.DupLinkFinderInOtherBatches;
import org.telnevo.app.objects.SimilarLinkFinderInBatch;
import org.telnevo.app.objects.SimpleLinkMatchStrategy;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.DupCheckBatchItem;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;

public class DupLinkFinderInOtherBatchesEditorBox extends EditorDialog
{


    final private static Logger LOGGER = Logger.getLogger(DupLinkFinderInOtherBatchesEditorBox.class.getName());


    /**
     * Tree owned by the caller; this dialog only adds and removes its selection listener on it.
     */
    final private TreeView<WFTreeNode> treeView;

    private Label hintLabel, titleLabel;
    private Button acceptButton, cancelButton;

    /**
     * Holds the EntryItem rows; their order here becomes the order of the saved finder list, and
     * each row's Remove button takes itself out of it.
     */
    private VBox entryList;


    /**
     * Kept in a field so the same instance that prepareForShow added can be removed on Accept or
     * Cancel.
     */
    private ChangeListener<TreeItem<WFTreeNode>> selectionListener;

    /**
     * This component listens to the given tree view, checks
     * which batches the user selects and appends them to a list
     */
    public DupLinkFinderInOtherBatchesEditorBox(TreeView<WFTreeNode> wfTreeView)
    {
        // Passing false skips application modality, so the main window and its tree stay clickable
        // while this dialog is open, which is how batches get picked.
        super(false);

        this.treeView = wfTreeView;
        this.selectionListener = createSelectionListener();

        buildUi();
    }

    /* ------------------------------------------------------------------------
            INITIALIZATION
     * --------------------------------------------------------------------------*/

    private void buildUi()
    {
        selectionListener = createSelectionListener();

        titleLabel = new Label("Set up duplicate check for: ");
        hintLabel = new Label("Click on any batch you want to add and it will appear below");
        hintLabel.setWrapText(true);


        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");

        HBox buttonBox = new HBox(15);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.getChildren().addAll(acceptButton, cancelButton);


        entryList = new VBox();

        ScrollPane scroller = new ScrollPane();
        scroller.setPrefSize(450, 200);
        scroller.setContent(entryList);

        VBox dialogPane = new VBox(20);
        dialogPane.setPadding(new Insets(25));
        dialogPane.getChildren().addAll(titleLabel, hintLabel, scroller, buttonBox);

        Scene scene = new Scene(dialogPane);
        setScene(scene);

        // Keeps the dialog above the main window while the user clicks in the tree behind it.
        setAlwaysOnTop(true);



        bindActions();
    }

    private void bindActions()
    {
        acceptButton.setOnAction((e) -> {
            // Listener removal and copying the finder to the batch happen only after a successful
            // save; saveAndClose has already called saveItem, so the item's finder is current
            // here.
            if (saveAndClose())
            {
                removeSelectionListener();
                attachDupFinder();
            }
        });

        cancelButton.setOnAction((e) -> cancelEdit());
    }

    @Override
    protected void cancelEdit()
    {
        // The base class closes the dialog and clears editItem; the listener is then dropped so
        // later tree clicks no longer add entries.
        super.cancelEdit();
        removeSelectionListener();
    }




    private void removeSelectionListener()
    {
        treeView.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
    }


    @Override
    protected void prepareForShow()
    {
        super.prepareForShow();

        // Rows from a previous showing are cleared here, before loadItem refills them, because the
        // base class calls prepareForShow ahead of loadItem.
        clearEntries();

        // Each showing adds the listener once, matched by the removal on Accept or Cancel.
        treeView.getSelectionModel().selectedItemProperty().addListener(selectionListener);
    }




    private void clearEntries()
    {
        entryList.getChildren().clear();
        titleLabel.setText(null);
    }


    /**
     * No validation, so Accept always saves, even with an empty entry list.
     */
    @Override
    protected boolean canSave()
    {
        return true;
    }

    protected void fillEditor(DupCheckBatchItem item)
    {
        // Stored first because the selection listener and applyToBatch read the edited batch from
        // editItem; a null finder just leaves the list empty.
        this.editItem = item;

        DupLinkFinderInOtherBatches finder = ((DupCheckBatchItem) editItem).getDupLinkFinder();

        if (finder != null)
        {
            for (SimilarLinkFinderInBatch sim : finder.getList())
                addEntry(new EntryItem(sim));
        }


        titleLabel.setText("Set up duplicate link check for: " + ((DupCheckBatchItem) editItem).getBatch().getBatchName());
    }

    protected void applyToBatch(DupCheckBatchItem item)
    {
        // Reads editItem, which saveAndClose passes in as item, and reuses its existing finder so
        // only the list changes; a missing finder is created.
        DupLinkFinderInOtherBatches finder = ((DupCheckBatchItem) editItem).getDupLinkFinder();
        if (finder == null)
            finder = new DupLinkFinderInOtherBatches();

        List<SimilarLinkFinderInBatch> list = new ArrayList<>();

        for (EntryItem entry : collectEntries())
            list.add(entry.toLinkFinder());

        // The whole list is replaced, so rows removed in the dialog also disappear from the
        // finder.
        finder.setList(list);

        ((DupCheckBatchItem) editItem).setDupLinkFinder(finder);
    }

    private List<EntryItem> collectEntries()
    {
        // Skips any child that is not an EntryItem and keeps on-screen order.
        return entryList.getChildren().stream()
                .filter((node) -> node instanceof EntryItem)
                .map((node) -> (EntryItem) node)
                .collect(Collectors.toList());
    }

    private ChangeListener<TreeItem<WFTreeNode>> createSelectionListener()
    {
        return (ob, oldItem, newItem) -> {
            if (oldItem != newItem)
            {
                // A null item arrives when the selection is cleared; non-batch nodes and the batch
                // being edited are ignored, so a batch is never checked against itself.
                if (newItem != null)
                {
                    WFTreeNode node = newItem.getValue();

                    if (node.getType() == WFTreeNodeType.BATCH)
                    {
                        WFDownloadBatch selectedBatch = ((BatchTreeNode) node).getBatch();

                        if (selectedBatch != ((DupCheckBatchItem) editItem).getBatch())
                        {
                            // New entries start with a fresh SimpleLinkMatchStrategy; the row then
                            // shows whatever mode that strategy reports.
                            SimilarLinkFinderInBatch sim = new SimilarLinkFinderInBatch();
                            sim.setMatchStrategy(new SimpleLinkMatchStrategy());
                            sim.setBatch(selectedBatch);

                            addEntry(new EntryItem(sim));
                        }
                    }

                }
            }
        };
    }

    private void addEntry(EntryItem item)
    {
        LOGGER.log(Level.INFO, "About to add batch: {0}", item.getBatch().getBatchName());

        List<Node> list = entryList.getChildren();

        for (Node node : list)
        {
            if (node instanceof EntryItem)
            {
                EntryItem item1 = (EntryItem)node;
                // Batches are compared by reference, so selecting a batch twice, or one already
                // loaded from the finder, adds no second row.
                if (item1.getBatch() == item.getBatch())
                {
                    LOGGER.log(Level.INFO, "Already added batch: {0}", item1.getBatch().getBatchName());
                    return;
                }
            }
        }

        list.add(item);
    }

    /**
     * Copies the finder saved on the item onto the batch itself, so the batch only gets it after
     * Accept.
     */
    private void attachDupFinder()
    {
        ((DupCheckBatchItem) editItem).getBatch().setDupLinkFinder(((DupCheckBatchItem) editItem).getDupLinkFinder());
    }

    @Override
    protected void saveItem(Object obj)
    {
        // Called by saveAndClose with editItem as the argument.
        applyToBatch((DupCheckBatchItem)obj);
    }

    @Override
    protected void loadItem(Object obj)
    {
        fillEditor((DupCheckBatchItem)obj);
    }




    private static class EntryItem extends VBox
    {
        /**
         * Shared by every row; lists all match modes in enum declaration order.
         */
        private final static List<SimpleLinkMatchStrategy.MatchMode> modes = Arrays.asList(SimpleLinkMatchStrategy.MatchMode.values());


        private Label batchNameCaption, batchNameValue;
        private Label modeCaption, regexCaption;
        private ComboBox<SimpleLinkMatchStrategy.MatchMode> modeCombo;
        private TextField regexField;
        private Button removeButton;

        /**
         * Kept from the input finder so toLinkFinder can rebuild a finder for the same batch and
         * addEntry can spot duplicates.
         */
        private WFDownloadBatch batch;

        public EntryItem(SimilarLinkFinderInBatch input)
        {
            // The controls must exist before bindEntry fills them.
            buildUi();

            bindEntry(input);
        }

        private void buildUi()
        {
            batchNameCaption = new Label("Batch name");
            batchNameValue = new Label();
            final int width = 230;

            batchNameValue.setMinWidth(width);
            batchNameValue.setMaxWidth(width);

            modeCaption = new Label("Compare method");
            modeCombo = new ComboBox<>();
            modeCombo.setMinWidth(width);
            modeCombo.setMaxWidth(width);

            modeCombo.getItems().addAll(modes);

            regexCaption = new Label("Regex pattern");
            regexField = new TextField();
            regexField.setMinWidth(width);
            regexField.setMaxWidth(width);

            GridPane pane = new GridPane();
            pane.setHgap(10);
            pane.setVgap(10);

            pane.add(batchNameCaption, 0, 0);
            pane.add(batchNameValue, 1, 0);

            pane.add(modeCaption, 0, 1);
            pane.add(modeCombo, 1, 1);

            pane.add(regexCaption, 0, 2);
            pane.add(regexField, 1, 2);

            removeButton = new Button("Remove");


            setSpacing(15);
            setPadding(new Insets(20));
            getChildren().addAll(pane, removeButton);
            setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 1, 0))));


            // Removes the row from its parent, entryList, so collectEntries no longer sees it.
            removeButton.setOnAction((e) -> {
                ((Pane)getParent()).getChildren().remove(this);
            });

            modeCombo.valueProperty().addListener((obj, oldVal, newVal) -> {
                if (newVal == null)
                {
                    regexCaption.setDisable(true);
                    regexField.setDisable(true);
                }
                else
                {
                    // Regex input is enabled only for the two REGEX modes; for example
                    // EXACT_REFERRER_MATCH disables it, and a null mode disables it as well.
                    boolean enable = (newVal == SimpleLinkMatchStrategy.MatchMode.REGEX_LINK_MATCH || newVal == SimpleLinkMatchStrategy.MatchMode.REGEX_REFERRER_MATCH);

                    regexCaption.setDisable(!enable);
                    regexField.setDisable(!enable);
                }
            });


            // Set after the listener is attached so the regex controls start in the matching
            // state; bindEntry then selects the input's own mode.
            modeCombo.setValue(SimpleLinkMatchStrategy.MatchMode.EXACT_REFERRER_MATCH);
        }

        private void bindEntry(SimilarLinkFinderInBatch input)
        {
            this.batch = input.getBatch();
            // The cast expects a SimpleLinkMatchStrategy; finders built in this file always carry
            // one.
            SimpleLinkMatchStrategy strategy = (SimpleLinkMatchStrategy) input.getMatchStrategy();

            String batchName = this.batch.getBatchName();

            batchNameValue.setText(batchName);

            modeCombo.getSelectionModel().select(strategy.getMode());
            regexField.setText(strategy.getRegex());
        }


        private SimilarLinkFinderInBatch toLinkFinder()
        {
            SimilarLinkFinderInBatch item = new SimilarLinkFinderInBatch();
            SimpleLinkMatchStrategy strategy = new SimpleLinkMatchStrategy();

            SimpleLinkMatchStrategy.MatchMode mode = modeCombo.getValue();
            // A null combo value falls back to EXACT_LINK_MATCH.
            if (mode == null)
                mode = SimpleLinkMatchStrategy.MatchMode.EXACT_LINK_MATCH;

            strategy.setMode(mode);
            // The regex text is stored whatever the mode, even while its field is disabled.
            strategy.setRegex(regexField.getText());

            item.setMatchStrategy(strategy);
            item.setBatch(batch);

            return item;
        }

        private WFDownloadBatch getBatch() { return batch; }
    }

}
