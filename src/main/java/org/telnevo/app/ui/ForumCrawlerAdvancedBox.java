/*
 * Edits a forum crawl's advanced settings: a CSS selector and a regex for finding next-page links,
 * plus an external-site filter held in a CustomFilterBox. loadItem and saveItem copy these values
 * between the fields and an AdvancedForumCrawlerSetting, storing blank text as null. configure
 * must be called before Test is used, because runTest builds a ForumPageCrawler from the start
 * URL, page filter and regex flag that configure stores. runTest then shows the links it found in
 * a modal NextPagesTestBox. canSave checks the regex and the filter patterns before any test runs.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.telnevo.app.ui.misc.CustomFilterBox;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.forum.ForumPageCrawler;
import org.telnevo.lib.linkfetcher.RegexUrlFilter;

public class ForumCrawlerAdvancedBox extends ForumCrawlerAdvancedBoxBase{

    private static final Logger LOGGER = Logger.getLogger(ForumCrawlerAdvancedBox.class.getName());

    private final CustomFilterBox customFilter;

    private final NextPagesTestBox nextPagesTest;

    /**
     * Context set by configure and read only by the test; none of it is written into the saved
     * setting.
     */
    private boolean useRegex;
    private boolean scanCurrentPageOnly;
    private String pageFilter;
    private String startUrl;

    public ForumCrawlerAdvancedBox(){

        super();

        customFilter = new CustomFilterBox();
        customFilter.setTitle("External site crawl filter");
        // A preferred height of -1 is Region.USE_COMPUTED_SIZE and NEGATIVE_INFINITY is
        // Region.USE_PREF_SIZE, so the holder sizes itself to the filter box instead of keeping
        // the 40-pixel minimum set in the base class.
        filterHolder.getChildren().add(customFilter);
        filterHolder.setPrefHeight(-1);
        filterHolder.setMinHeight(Double.NEGATIVE_INFINITY);
        HBox.setHgrow(customFilter, Priority.ALWAYS);

        // The test window is owned by this dialog, so its application-modal window appears above
        // it.
        nextPagesTest = new NextPagesTestBox(this);

        configureHints();
    }

    private void configureHints(){
        cssSelectorField.setPromptText("For example: .pagination");
        cssSelectorLabel.setTooltip(new Tooltip("Use CSS selectors to select elements containing next-pages links on current page"));

        regexField.setPromptText("For example: &page=\\d+");
        regexLabel.setTooltip(new Tooltip("Get next-pages on the current one by filtering all links and allowing only those matching the given regular expression pattern"));

        testButton.setTooltip(new Tooltip("Test and see if your custom settings work correctly."));
    }

    /**
     * Clears the fields after the base preparation so text from an earlier edit does not carry
     * over. Text set to null reads back as null through readText.
     */
    @Override
    protected void prepareForShow(){
        super.prepareForShow();
        resetFields();
    }

    private void resetFields(){
        cssSelectorField.setText(null);
        regexField.setText(null);
        customFilter.reset();
    }

    /**
     * Tests the field contents as they are now, not the saved setting, and ignores the external
     * crawl filter. If findNextPages throws, nextPages keeps its empty initial set, so the window
     * shows the error text above an empty table.
     */
    private void runTest(){
        List<RegexUrlFilter> filters = new ArrayList<>();

        String cssSelectors = readText(cssSelectorField);
        String regex = readText(regexField);

        // The regex field becomes a filter with false as its second argument, and the configured
        // page filter one with true.
        if(regex != null){
            filters.add(new RegexUrlFilter(regex, false));
        }

        if(pageFilter != null){
            filters.add(new RegexUrlFilter(pageFilter, true));
        }

        ForumPageCrawler crawler = new ForumPageCrawler();
        crawler.setUseRegex(useRegex);
        crawler.getUrlFilters().addAll(filters);

        // When only a regex is given, an empty selector list is still set. When both fields are
        // blank, the crawler keeps its own selector setting.
        if(cssSelectors != null || regex != null){
            List<String> selectors = new ArrayList<>();

            if(cssSelectors != null){
                selectors.add(cssSelectors);
            }

            crawler.setNextPagesCssSelectors(selectors);
        }

        String msg;
        Set<String> nextPages = new HashSet<>();
        try{
            nextPages = crawler.findNextPages(startUrl);
            msg = nextPages.size() + " next-pages links found.";
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Test error occurred", e);

            msg = "Error occurred: " + e.toString();
        }

        Set<WebLink> webLinks = WebLink.toWebLinks(nextPages);
        nextPagesTest.showResults(msg, webLinks);
    }

    /**
     * Validation runs first. In scan-current-page mode no next pages are followed, so the user
     * gets a message instead of a test.
     */
    @Override
    protected void onTestPressed(ActionEvent event){
        if(!canSave()){
            return;
        }

        if(!scanCurrentPageOnly){
            runTest();
        }
        else{
            getMessageBox().showMessage("Scan only current page mode set!", "You have selected the option to scan only the current page which makes this test irrelevant so it won't be done.");
        }
    }

    @Override
    protected void btnAcceptPressed(ActionEvent actionEvent){
        saveAndClose();
    }

    @Override
    protected void btnCancelPressed(ActionEvent actionEvent){
        cancelEdit();
    }

    /**
     * readText turns blank text into null, so whitespace-only input passes the regex check. An
     * invalid pattern makes Pattern.compile throw; the field is then selected and focused before
     * the message appears.
     */
    @Override
    protected boolean canSave(){
        //check regex
        String regex = readText(regexField);

        try{
            if(regex != null && !regex.isEmpty()){
                Pattern.compile(regex);
            }
        }catch(Exception e){

            regexField.selectAll();
            regexField.requestFocus();

            getMessageBox().showMessage("Invalid input detected", "You have entered an invalid regular expression - " + e.getMessage());

            return false;
        }

        try{
            customFilter.validatePatterns();
        }catch (Exception e){
            getMessageBox().showMessage("Invalid input detected", "You have regular expressions turned on but a line contains an invalid one - " + e.getMessage());

            return false;
        }

        return true;
    }

    /**
     * Stores the setting in editItem, the EditorDialog field, and then fills each control from it.
     */
    protected void loadSetting(BatchAddForForumsBox.AdvancedForumCrawlerSetting value){
        editItem = value;

        cssSelectorField.setText(editItem.getNextPagesCssSelector());
        regexField.setText(editItem.getNextPagesRegexFilter());

        customFilter.loadFilter(editItem.getExternalCrawlFilter());
    }

    /**
     * Blank fields are written as null through readText; the filter is rebuilt from the filter
     * box's current lines.
     */
    protected void saveSetting(BatchAddForForumsBox.AdvancedForumCrawlerSetting target){

        target.setNextPagesCssSelector(readText(cssSelectorField));
        target.setNextPagesRegexFilter(readText(regexField));

        target.setExternalCrawlFilter(customFilter.buildFilter());
    }

    /**
     * Returns null for null or whitespace-only text and otherwise returns the text untrimmed. For
     * example, "   " gives null, while " a " comes back as " a ".
     */
    private String readText(TextInputControl input){
        String txt = input.getText();

        if(txt != null && txt.trim().isEmpty()){
            txt = null;
        }

        return txt;
    }

    /**
     * Must be called before Test is pressed. The values last only until the next call, and canSave
     * does not check them.
     */
    public void configure(String startUrl, String pageFilter, boolean useRegex, boolean scanCurrentPageOnly) {
        this.startUrl = startUrl;
        this.pageFilter = pageFilter;
        this.useRegex = useRegex;
        this.scanCurrentPageOnly = scanCurrentPageOnly;
    }

    @Override
    protected void saveItem(BatchAddForForumsBox.AdvancedForumCrawlerSetting item) {
        saveSetting(item);
    }

    @Override
    protected void loadItem(BatchAddForForumsBox.AdvancedForumCrawlerSetting item) {
        loadSetting(item);
    }

    /**
     * Utility-style window that blocks the whole application while it lists the next-page links
     * from a test run.
     */
    private static class NextPagesTestBox extends Stage{

        private final Window owner;

        private VBox rootBox;
        private Label messageLabel;
        private Button closeButton;
        private TableView<WebLink> resultsTable;

        private NextPagesTestBox(Window owner){
            this.owner = owner;

            setTitle("Next-Pages found test");

            initStyle(StageStyle.UTILITY);
            initModality(Modality.APPLICATION_MODAL);
            initOwner(this.owner);

            buildLayout();
        }

        private void buildLayout(){
            messageLabel = new Label();
            messageLabel.setWrapText(true);

            closeButton = new Button("Close");

            resultsTable = new TableView<>();
            setupColumns(resultsTable);
            VBox.setVgrow(resultsTable, Priority.ALWAYS);

            HBox msgBox = new HBox();
            HBox.setHgrow(messageLabel, Priority.ALWAYS);
            msgBox.getChildren().add(messageLabel);

            HBox buttonBox = new HBox();
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            buttonBox.getChildren().add(closeButton);

            rootBox = new VBox(15);
            rootBox.getChildren().addAll(msgBox, resultsTable, buttonBox);
            rootBox.setPadding(new Insets(25));

            rootBox.setPrefSize(700,400);

            setScene(new Scene(rootBox));

            closeButton.setOnAction(event -> {
                hide();
            });
        }

        private void setupColumns(TableView<WebLink> table){
            List<TableColumn<WebLink, ?>> columns = new ArrayList<>();

            // The # column numbers the rows, and the URL column shows each WebLink's address
            // property.
            TableColumn<WebLink, Integer> indexColumn = FxUtils.createIndexColumn(table, "#");
            indexColumn.setMinWidth(30);
            indexColumn.setPrefWidth(40);
            columns.add(indexColumn);

            TableColumn<WebLink, String> linkColumn = FxUtils.createPropertyColumn("URL/Link", "address");
            linkColumn.setMinWidth(380);
            linkColumn.setPrefWidth(570);
            columns.add(linkColumn);

            table.getColumns().setAll(columns);
        }

        /**
         * Clears the table first so repeated tests do not pile up rows. showAndWait keeps runTest
         * waiting until the window is closed.
         */
        private void showResults(String message, Collection<WebLink> links){
            messageLabel.setText(message);
            resultsTable.getItems().clear();

            if(links != null){
                resultsTable.getItems().addAll(links);
            }

            showAndWait();
        }
    }
}
