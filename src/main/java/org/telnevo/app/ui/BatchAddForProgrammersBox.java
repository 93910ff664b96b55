/*
 * Provides a programmable link-search panel: the user types link-fetch code into a code editor and
 * runs it against the address field, and the found links fill the inherited link table. Run,
 * Search and the example menu all feed the same path: createSearchTask snapshots the editor text
 * into a SearchTaskImpl. That task checks the grammar, crawls through a PLFLinkFetcher, and
 * reports progress and each found link back to this panel through a nested listener. Saved
 * settings are PLFCodeConfig entries kept in a list inside the application config, and getItems2
 * creates that list on first use. reset attaches a log handler to the root logger, and onClose
 * removes it.
 */
package org.telnevo.app.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import lombok.SneakyThrows;
import mikosh.ui.text.util.CaretStyler;

import org.fxmisc.richtext.model.TwoDimensional;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.logging.LogHandler;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.PLFCodeConfigExport;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.ui.jfxswing.SwingTextArea;
import org.telnevo.app.ui.jfxswing.SwingTextPane;
import org.telnevo.app.ui.manualsearch.LinkItem;
import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.app.ui.misc.CodeEditorHighlighter;
import org.telnevo.app.ui.misc.ConfigExportBox;
import org.telnevo.app.ui.misc.ConfigExportable;
import org.telnevo.app.ui.misc.ConfigImportBox;
import org.telnevo.app.ui.misc.LoadCrawlConfigBox;
import org.telnevo.app.ui.misc.WFCodeEditor;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.ui.misc.WebBrowserDialogBox;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.plf.PLFLinkFetcher;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.utils.TextUtils;

/**
 * The panel works with inherited controls and fields such as searchButton, addressField,
 * linkTable, linkItems, spacerBox and inputBox. It also serves as the ConfigExportable source for
 * its load, export and import boxes.
 */
@SuppressWarnings({"unchecked", "UnusedParameters"})
public class BatchAddForProgrammersBox extends BatchAddManualSearchBox
        implements ConfigExportable {
    // Used by createCodeFont to note when it falls back to a monospaced font.
    private static final Logger LOGGER = Logger.getLogger(BatchAddForProgrammersBox.class.getName());
    // Holds the link-fetch code. It is read when a search task is created, when a setting is saved
    // or validated, and when an example or config is loaded.
    WFCodeEditor codeEditor;
    // Optional syntax highlighter. The Run handler refreshes it only when this field is non-null.
    private CodeEditorHighlighter codeHighlighter;
    private Button runButton;
    private Button loginButton;
    private Button viewHtmlButton;
    private Button helpButton;
    private ToggleButton logToggle;
    private ToggleButton expandToggle;
    private Button saveButton;
    private Button loadButton;
    private Button exportButton;
    private Button importButton;
    private MenuButton examplesButton;
    private Label grammarInfoLabel;
    private Label caretLabel;
    private WebBrowserDialogBox webBrowserDialog;

    // Bridges java.util.logging records into the log viewer's list. reset attaches it to the root
    // logger, and detachLogHandler removes it.
    private Handler logHandler;
    private LogViewerBox logViewer;
    private SaveConfigBox saveConfigBox;

    private LoadCrawlConfigBox<org.telnevo.app.config.PLFCodeConfig> loadConfigBox;

    private ConfigExportBox<org.telnevo.app.config.PLFCodeConfig> configExportBox;

    private ConfigImportBox<org.telnevo.app.config.PLFCodeConfig> configImportBox;
    private CaretStyler caretStyler;
    // Name of the setting last loaded or saved. saveSetting uses it to prefill the save dialog,
    // and reset clears it.
    private String configName;
    // URL pattern of the setting last loaded or saved. Like configName, it prefills the save
    // dialog and is cleared on reset.
    private String urlPattern;

    public BatchAddForProgrammersBox() {
        initComponents();
    }

    // The order matters. initLayout creates every button and the editor, and the later steps
    // dereference them, so running any of those steps first would hit null fields.
    private void initComponents() {
        initLayout();
        bindActionHandlers();
        initTooltips();
        populateExamples();
        initContextMenu();
    }

    private void initLayout() {
        infoLabel.setText("Enter the link address of the target web page, save folder, link fetch code/algorithm "
                + "and then click 'Search'.");

        // The handler is built on the viewer's own list, so each record it receives shows up in
        // that viewer.
        logViewer = new LogViewerBox(null);
        logHandler = new LogHandler(logViewer.getLogList());

        saveConfigBox = new SaveConfigBox();

        // Each dialog box receives this panel, which implements ConfigExportable, as its owner.
        loadConfigBox = new LoadCrawlConfigBox<>(this);
        configExportBox = new ConfigExportBox<>(this);

        configImportBox = new ConfigImportBox<>(this);


        final int SPACE_BETWEEN_CONTROLS = 5;
        final int REGULAR_SPACING = 8;
        final int SPACING_BETWEEN_CODE_AREA_AND_BUTTONS = 20;

        grammarInfoLabel = new Label("Grammar Info Area");

        VBox codeAreaAndButtonBox = new VBox(REGULAR_SPACING);
        HBox codeInfoBox = new HBox();
        codeInfoBox.getChildren().add(grammarInfoLabel);
        HBox buttonBox = new HBox(SPACE_BETWEEN_CONTROLS);

        // code editor row
        HBox codeBox = new HBox(SPACE_BETWEEN_CONTROLS);


        final int CODE_AREA_MIN_HEIGHT = 5;
        codeEditor = new WFCodeEditor();
        // The listener is attached right after construction, so the caret label tracks every move
        // from the first keystroke.
        addCaretPositionListener(codeEditor);
        HBox.setHgrow(codeEditor, Priority.ALWAYS);
        codeBox.getChildren().add(codeEditor);
        // A fixed minimum height keeps a usable editor visible even when the table below takes
        // most of the space.
        codeBox.setMinHeight(150.0);

        runButton = new Button("Run");
        // Run only fires the inherited Search button. Binding its disabled state means Run can
        // never be pressed while Search is disabled.
        runButton.disableProperty().bind(searchButton.disableProperty());

        logToggle = new ToggleButton("Log");
        // createLoginButton comes from the superclass. Only the caption is replaced here.
        loginButton = createLoginButton();
        loginButton.setText("Login");
        viewHtmlButton = new Button("View Html");
        examplesButton = new MenuButton("Examples");
        helpButton = new Button("??");
        expandToggle = new ToggleButton("[...]");

        // Right padding of 10 keeps the caret label off the right edge of the row.
        caretLabel = new Label();// caret position
        // keep the caret label off the right edge
        caretLabel.setPadding(new Insets(0, 10, 0, 0));

        // This spacer takes all spare width, which pushes caretLabel to the far right of the
        // button row.
        final HBox buttonSpacer = new HBox();
        HBox.setHgrow(buttonSpacer, Priority.ALWAYS);

        buttonBox.getChildren().addAll(runButton, logToggle, loginButton, viewHtmlButton, examplesButton,
                helpButton, expandToggle, buttonSpacer, caretLabel);

        codeAreaAndButtonBox.getChildren().addAll(codeInfoBox, codeBox, buttonBox);
        // Inside the editor column, the editor row takes the extra height, while the info label
        // and button row keep their preferred heights.
        VBox.setVgrow(codeBox, Priority.ALWAYS);

        VBox actionButtonsBox = new VBox(REGULAR_SPACING);
        // Setting preferred, minimum and maximum size to the same 32 pixels keeps each icon button
        // square. Without this, the VBox could stretch them.
        final int BUTTON_WIDTH = 32;
        saveButton = new Button();
        saveButton.setPrefSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        saveButton.setMinSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        saveButton.setMaxSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        saveButton.setGraphic(new ImageView(WFUIConstants.SAVE_ICON));
        loadButton = new Button();
        loadButton.setPrefSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        loadButton.setMinSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        loadButton.setMaxSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        loadButton.setGraphic(new ImageView(WFUIConstants.OPEN_ICON));

        exportButton = new Button();
        exportButton.setPrefSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        exportButton.setMinSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        exportButton.setMaxSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        exportButton.setGraphic(new ImageView(WFUIConstants.EXPORT_ICON));
        importButton = new Button();
        importButton.setPrefSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        importButton.setMinSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        importButton.setMaxSize(BUTTON_WIDTH, BUTTON_WIDTH); // width, height
        importButton.setGraphic(new ImageView(WFUIConstants.IMPORT_ICON));

        actionButtonsBox.getChildren().addAll(saveButton, loadButton, exportButton, importButton);

        // The editor column grows horizontally, and the icon column on its right keeps its width.
        HBox codeAreaPlusButtonsBox = new HBox(SPACING_BETWEEN_CODE_AREA_AND_BUTTONS);
        HBox.setHgrow(codeAreaAndButtonBox, Priority.ALWAYS);
        codeAreaPlusButtonsBox.getChildren().addAll(codeAreaAndButtonBox, actionButtonsBox);

        VBox.setVgrow(codeAreaAndButtonBox, Priority.ALWAYS); // ensure vertical resize

        VBox.setVgrow(codeAreaPlusButtonsBox, Priority.ALWAYS); // ensure vertical resize


        // The collapsible pane lets the user hide the editor to give the table more room. The
        // large maximum height gives the Vgrow settings room to stretch it.
        final TitledPane codePanePlaceholder = new TitledPane("Hide Code Area", codeAreaPlusButtonsBox);
        codePanePlaceholder.setMaxHeight(100000);
        HBox.setHgrow(codePanePlaceholder, Priority.ALWAYS);
        VBox.setVgrow(codePanePlaceholder, Priority.ALWAYS);
        // spacerBox is an inherited container. The code area is placed into it rather than into a
        // new window.
        spacerBox.getChildren().add(codePanePlaceholder);

        spacerBox.setMaxHeight(100000);
        VBox.setVgrow(spacerBox, Priority.ALWAYS);


        // The pane's title is kept in step with its state, so it always names the action a click
        // will take.
        codePanePlaceholder.expandedProperty().addListener((prop, oldVal, newVal) -> {
            if (newVal) {
                codePanePlaceholder.setText("Hide Code Area");
            } else {
                codePanePlaceholder.setText("Show Code Area");
            }
        });
    }

    // Checks the installed AWT font families for an exact match. For example, if the family is
    // present the result is an 11-point plain font of that family; otherwise it is 12-point
    // "Monospaced".
    private static Font createCodeFont() {
        String fontName = "Lucida Console";
        boolean lucidaFontPresent = Stream.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
                .anyMatch(name -> name.equals(fontName));

        if (!lucidaFontPresent) LOGGER.info("No Lucida Console font, will try Monospaced");

        return lucidaFontPresent ?
                new Font(fontName, Font.PLAIN, 11) :
                new Font("Monospaced", Font.PLAIN, 12);
    }

    // Wires each control to its action. All handlers run on the JavaFX thread.
    private void bindActionHandlers() {
        logToggle.setOnAction(e -> setLogVisible(logToggle.isSelected()));
        expandToggle.setOnAction(e -> setCodePanelExpanded(expandToggle.isSelected()));

        // validateUrl throws on a bad address. That exception is caught so an invalid address
        // stops the save before saveSetting runs.
        saveButton.setOnAction(e -> {
            try {
                validateUrl(addressField, addressLabel);
                saveSetting();
            } catch (EditorDialog.InvalidInputException e1) {
                // ignore
            }
        });
        loadButton.setOnAction(e -> showLoadDialog());
        exportButton.setOnAction(e -> showExportDialog());
        importButton.setOnAction(e -> showImportDialog());

        // Highlighting is refreshed first, so the colours match the code that the search task is
        // about to snapshot.
        runButton.setOnAction(e -> {
            if (codeHighlighter != null) codeHighlighter.refreshHighlight();
            searchButton.fire();
        });
        viewHtmlButton.setOnAction(e -> getMessageBox().showMessage("To do, sorry",
                "Looks like there wasn't enough time to implement this. Hopefully it's available next release."));
        helpButton.setOnAction(e -> showQuickHelp());
    }

    protected void initTooltips() {
        runButton.setTooltip(new Tooltip("run the code. It's the same as clicking the \"Search\" button"));
        saveButton.setTooltip(new Tooltip("Save current crawl setting so that it can be reused later"));

        loadButton.setTooltip(new Tooltip("Load a previously saved crawl setting"));


        exportButton.setTooltip(new Tooltip("Export setting so that you can share with others"));
        importButton.setTooltip(new Tooltip("Import settings from a file"));

        logToggle.setTooltip(new Tooltip("View the log showing what transpired after the code is run"));
        loginButton.setTooltip(new Tooltip("Login for password protected sites via inbuilt browser. Useful if you haven't imported cookies."));
        examplesButton.setTooltip(new Tooltip("See some code examples"));
        helpButton.setTooltip(new Tooltip("Quick help guide"));
        expandToggle.setTooltip(new Tooltip("Expand or contract the code editor"));
    }

    // Builds the Examples menu. Each example pairs a code snippet with a page address that the
    // snippet works on.
    private void populateExamples() {
        final List<PLFCodeExample> examples = new ArrayList<>();
        examples.add(new PLFCodeExample("Image fetch", "https://a-z-animals.com/animals/jackal/pictures/",
                "fetch all images;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. Notice that the link address has been replaced in order to let you test the code.\n" +
                        "2. The above command fetches all visible images on the web page the link address\n" +
                        "points to.\n" +
                        "3. Notice that the above code ends with a semi-colon. Without it, you'll get an error.\n" +
                        "4. Click \"Search\" and notice the links that are extracted into the table below. You can\n" +
                        "click on \"Hide Code Area\" to increase the table view.\n" +
                        "5. If you like, you can replace the link address with another page that contains images.\n*/"
        ));
        examples.add(new PLFCodeExample("Image fetch with filter", "https://a-z-animals.com/animals/jackal/pictures/",
                "fetch all images matching #jackal#;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. In the previous example - fetch all images; you'll notice all sorts of image\n" +
                        "links were returned. The above code will ensure that only links that have the \n" +
                        "word jackal are extracted. Click \"Search\" to see results.\n" +
                        "2. TelneVo App accepts regular expressions inbetween the two hash symbols.\n" +
                        "3. If you want to collect links that do not contain the word jackal, use this code\n" +
                        "fetch all images not matching #jackal#;\n" +
                        "To do that, copy the above code and replace the one at the top.\n*/"
        ));
        examples.add(new PLFCodeExample("Hyperlinks fetch",
                "https://kingauthor.net/books/Agatha%20Christie/The%20Secret%20Of%20Chimneys/",
                "fetch all hyperlinks;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. The link address has been changed. You might want to open it in a web browser\n" +
                        "to see how it looks or what it's about.\n" +
                        "2. The above code will fetch all clickable links on the above page.\n" +
                        "3. Normally you'd add a filter to remove irrelevant links for example:\n" +
                        "fetch all hyperlinks matching #pdf#;\n" +
                        "If you try the above modified code, only 1 link remains.\n*/"
        ));
        examples.add(new PLFCodeExample("Thumbnail images fetch", "http://carblog.example/search/label/Burnelli",
                "fetch all thumbnail images;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. The link address has changed, you might want to view it in a browser to help your understanding.\n" +
                        "2. The above code is useful in a situation where the images you want are thumbnails.\n" +
                        "3. Sometimes, the thumbnails are small while clicking them opens their full sizes. If so, use\n" +
                        "fetch all thumbnail links;\n" +
                        "4. If you want both the thumbnail images and the links they point to when clicked, use the code below:\n" +
                        "fetch all thumbnail images, thumbnail links;\n" +
                        "5. You might want to download the result by clicking \"Confirm\" to go over what was download.\n" +
                        "*/"
        ));
        examples.add(new PLFCodeExample("Selective fetch via HTML",
                "https://wallpaperjam.com/view/water-rocks-arches-national-park-sunlight-reflections-51222",
                "goto 'div.view-image-container' fetch all img_src;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. Knowledge of HTML and CSS selectors is required here otherwise it's not for you.\n" +
                        "2. The link address has changed, you might want to view it in a browser to help your understanding.\n" +
                        "3. The above code illustrates one of the powerful features of TelneVo App which involves\n" +
                        "navigating a document to get the exact link you want. The 'goto' accepts a css selector in quotes, \n" +
                        "while the target links fetched consist of a html element and the target attribute you want separated \n" +
                        "by an underscore. Other examples are: a_href, iframe_src, video_src.\n" +
                        "You can fetch from more than one element type and even the goto part is optional for example to\n" +
                        "fetch all images and videos on a page use the code below:\n" +
                        "fetch all img_src, video_src;\n*/"
        ));

        examples.add(new PLFCodeExample("Fetching link with strategy based on URL pattern",
                "https://www.listal.com/viewimage/10019101",
                "@label [id=1, label='View image page', urlregex=#/viewimage/\\d+#]\n" +
                        "goto 'img.pure-img' fetch .attribute_src;\n" +
                        "or \n" +
                        "@label [id=2, label='View video page', urlregex=#/video/\\d+#]\n" +
                        "goto 'video' fetch .attribute_src else goto 'iframe' fetch .attribute_src programmatically;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. Knowledge of HTML and CSS selectors is required here otherwise it's not for you.\n" +
                        "2. The link address has changed, you might want to view it in a browser to help your understanding.\n" +
                        "3. You might want to click the [...] button to expand the view. Note that the table will be hidden\n" +
                        "until you click it again. It might be necessary if you want to see the links extracted.\n" +
                        "4. TelneVo App can be programmed to use different link fetch strategies based on the pattern\n" +
                        "of the url. For example consider the two Listal.com links below:\n" +
                        "Image Page: https://www.listal.com/viewimage/10019101\n" +
                        "Video Page: https://www.listal.com/video/10768970\n" +
                        "An image page always has /viewimage/ in its url, while a video page /video/ each followed by numbers.\n" +
                        "I've used the above info to create two link fetch strategies so that when either of those urls are\n" +
                        "inputed, TelneVo App will grab the right links.\n"+
                        "5. Each strategy/directive is started with a label and contains its id, description label, and a \n" +
                        "url regex to match. The next line will contain how to fetch the desired links.\n" +
                        "6. Use 'or' to separate different link strategies. Also notice the ';' at the end of each strategy.\n" +
                        "7. Try each link and click \"Search\" to see the links that were extracted.\n" +
                        "8. If you can't be bothered to match urls, another way is to try different strategies until one works.\n\n" +

                        "goto 'img.pure-img' fetch .attribute_src \n" +
                        "else goto 'video' fetch .attribute_src \n" +
                        "else goto 'iframe' fetch .attribute_src programmatically;\n\n" +
                        "Notice no url pattern was specified. TelneVo App will try each strategy for any url until one works.\n" +
                        "Therefore, the modified code above will also work for both image and video listal pages.\n" +
                        "*/"
        ));
        examples.add(new PLFCodeExample("Advanced example 1",
                "http://wallpapers.net/wallpapers/browse?search=fox",
                "@label [id=1, label=\"Category/Search Page\", urlregex=#\\.net/wallpaper-\\w+|\\?search=#]\n" +
                        "goto '.paper-title' fetch all a_href indirectly, nextpage location '.pagination' {via label 2};  \n" +
                        "or \n" +
                        "@label [id=2, label=\"Wallpaper Page\", urlregex=#-hd-wallpaper$#]\n" +
                        "goto '.details-stats' fetch all a_href indirectly, only links matching #/\\d+x\\d+# {via label 3};\n" +
                        "or \n" +
                        "@label [id=3, label=\"Download page\", urlregex=#/\\d+x\\d+#] \n" +
                        "goto '.wallpaper-preview-buttons a' fetch .attribute_href;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. Knowledge of HTML and CSS selectors is required here otherwise it's not for you.\n" +
                        "2. You might want to click the [...] button to expand the view. Note that the table will be hidden\n" +
                        "until you click it again. It might be necessary if you want to see the links extracted.\n" +
                        "3. This example demonstrates recursive link fetch and handling of galleries split into pages.\n" +
                        "It also shows link filtering via 'only links matching...' construct that takes a regular expression.\n" +
                        "4. The site is wallpapers.net. You can try any of these links below:\n" +
                        "Search page: http://wallpapers.net/wallpapers/browse?search=fox\n" +
                        "Wallpaper page: http://wallpapers.net/fennec-fox-hd-wallpaper\n" +
                        "Download page: http://wallpapers.net/fennec-fox-hd-wallpaper/1920x1080\n" +
                        "*/"
        ));

        examples.add(new PLFCodeExample("Advanced example 2",
                "https://anime-pictures.net/pictures/view_post/745010?lang=en",
                "@directive[\n"+
                        "    @id: 'anime-pictures.net'  \n" +
                        "    @site: https://anime-pictures.net/  \n" +
                        "    @pagination: {" + "    \n" +
                        "        mode: allPages editable  " + "   \n" +
                        "        filterRegex: #(/view_posts/(\\d+))#  \n" +
                        "    }\n" +
                        "] \n" +
                        "@onlyMatchingUrlsAllowed \n" +
                        "@label [id=2, label=\"Tag/Search page\", urlregex=#/pictures/view_posts/#] \n" +
                        "goto '.img_block_big > a' fetch .attribute_href indirectly,\n" +
                        "nextpage location '.numeric_pages' followNextPagesOfNextPages {via label 1};  \n" +
                        "or\n" +
                        "@label [id=1, label=\"View Page\", urlregex=#/pictures/view_post/\\d+#] \n" +
                        "goto 'a.download_icon' fetch .attribute_href;\n\n" +
                        "/* THIS ENTIIRE SECTION STARTING FROM THIS LINE IS A COMMENT AND CAN BE DELETED\n" +
                        "1. Knowledge of HTML and CSS selectors is required here otherwise it's not for you.\n" +
                        "2. You might want to click the [...] button to expand the view. Note that the table will be hidden\n" +
                        "until you click it again. It might be necessary if you want to see the links extracted.\n" +
                        "3. The site is anime-pictures.net. This is just another example showing what you can do. You can \n" +
                        "try testing various urls on the website. More info about coding is on the telnevo website.\n" +
                        "*/"
        ));


        // The same key is used to store each example on its menu item and to read it back in the
        // shared handler.
        final String key = "wf.pce";
        // One handler serves every menu item and finds its example through the clicked item's
        // properties map.
        EventHandler<ActionEvent> exampleGetter = e -> {
            MenuItem mnu = (MenuItem) e.getSource();
            PLFCodeExample pce = (PLFCodeExample) mnu.getProperties().get(key);
            codeEditor.setText(pce.getCode());
            String address = pce.getUrl();
            // The code is always replaced. The address is replaced only when the example has a
            // non-empty URL, so a null or empty URL keeps what the user typed.
            if (address != null && !address.isEmpty()) addressField.setText(address);
        };

        // Menu items appear in the order the examples were added to the list.
        for (PLFCodeExample pce : examples) {
            MenuItem mnu = new MenuItem(pce.getTitle());
            mnu.getProperties().put(key, pce);
            mnu.setOnAction(exampleGetter);
            examplesButton.getItems().add(mnu);
        }
    }

    // Restores a blank state: base reset, cleared fetch listener, a single fresh log registration,
    // an empty log, and no remembered name or pattern. It also empties the editor and hides the
    // log.
    @Override
    protected void reset() {
        super.reset();
        // The cast on the null literal chooses the CrawlStatusListener overload of setLfdConfig.
        TelneVoApp.setLfdConfig((CrawlStatusListener) null);
        // Detaching before attaching guarantees exactly one registration of the handler on the
        // root logger.
        detachLogHandler();
        attachLogHandler();
        clearLog();

        setConfigName(null);
        setUrlPattern(null);
        codeEditor.setText(null);
        logToggle.setSelected(false);
        setLogVisible(false);
        showStatus("Enter link fetch code below or click Examples to get started.", Color.BROWN);
    }

    // reset re-attaches the log handler, so it is detached again afterward. This way a closed
    // panel no longer receives root-logger records.
    @Override
    protected void onClose() {
        reset();
        detachLogHandler();
        clearLog();
    }

    // Each run starts with an empty log, so the viewer shows only records from that run.
    @Override
    protected void onBeforeSearch() {
        clearLog();
    }

    // Uses the root logger so records from every logger that propagates upward reach the viewer.
    // addHandler does not skip a handler that is already registered, so the handler is removed
    // first.
    private void attachLogHandler() {
        final Logger wfLogger = Logger.getLogger("");
        wfLogger.removeHandler(logHandler); // avoid duplicate entries
        wfLogger.addHandler(logHandler);
    }

    private void detachLogHandler() {
        final Logger wfLogger = Logger.getLogger("");
        wfLogger.removeHandler(logHandler);
    }

    @SuppressWarnings("unchecked")
    private void clearLog() {
        logViewer.getLogList().getItems().clear(); // clears the items of the listview
    }

    private void setLogVisible(boolean shown) {
        if (shown) logViewer.show();
        else logViewer.hide();
    }

    private void showGrammarStatus(final String error) {
        if (error == null || error.trim().isEmpty()) {
            showStatus("Link fetch grammar is okay.", Color.GREEN);
            return;
        }

        showStatus(error, Color.RED);

        final Matcher m = Pattern.compile("line\\s+(\\d+):(\\d+)").matcher(error);
        if (m.find()) {
            final int lineNo = Integer.parseInt(m.group(1));
            final int columnNo = Integer.parseInt(m.group(2));
        }
    }

    // Label updates are posted to the JavaFX application thread. This lets callers on any thread,
    // including the search task, report status.
    private void showStatus(final String message, final Color color) {
        Platform.runLater(() -> {
            grammarInfoLabel.setTextFill(color);
            grammarInfoLabel.setText(message);
        });
    }

    /**
     * Stores the current crawl setting in the app config for later reuse.
     */
    private void saveSetting() {

        // The dialog is prefilled with the remembered name and pattern and the current address.
        final SaveConfigData data = new SaveConfigData();
        data.setName(getConfigName());
        data.setSourceUrl(addressField.getText());
        data.setUrlPattern(getUrlPattern());

        // ask for the name and if any source links or url pattern to save
        saveConfigBox.showAndWaitFor(this, "Save", data);
        // Nothing is saved if the user cancels or closes the dialog without settling it.
        if (!saveConfigBox.isSettled()) return;

        // The code is checked only after the dialog closes. validateCode shows its own message for
        // a blank editor, and this line adds a general save-failed notice.
        if (!validateCode()) {
            getMessageBox().showMessage("Save failed", "Failed to save setting due to invalid settings made.");
            return;
        }

        // ensure user agrees to overwrite any existing setting
        List<PLFCodeConfig> allItems = getItems2();
        // Matching is by exact name. For example, two stored entries both named "Gallery" are both
        // collected and later both replaced by the one new entry.
        List<PLFCodeConfig> same = allItems.stream()
                .filter(s -> data.getName().equals(s.getName()))
                .collect(Collectors.toList());

        if (!same.isEmpty()) {
            int choice = getMessageBox().showConfirm("Duplicate name detected", "A setting with the same name already exists. Do you want to overwrite?");
            // Only a choice of RESULT_YES goes on to overwrite. Any other answer leaves the existing
            // settings untouched.
            if (choice != MessageDialogBox.RESULT_YES) return;
            allItems.removeAll(same); // remove all entries with the same name
        }

        PLFCodeConfig config = new PLFCodeConfig();
        config.setName(data.getName());
        config.setCode(codeEditor.getText());
        config.setUrlPattern(data.getUrlPattern());

        // This is the live list inside the app config, so adding to it changes the stored settings
        // directly.
        List<PLFCodeConfig> items = allItems;
        items.add(config);

        // Loading the saved config makes its name and pattern the remembered ones, so a later save
        // prefills them.
        loadConfig(config);
    }

    // load a previously saved setting
    protected void showLoadDialog() {
        // The dialog is given the live list of saved settings from the app config.
        loadConfigBox.showWithItems(getItems2());
    }


    protected void showExportDialog() {
        configExportBox.show(getItems2());
    }

    // import settings from a file
    protected void showImportDialog() {
        configImportBox.show();
    }

    public ConfigImportBox<org.telnevo.app.config.PLFCodeConfig> getConfigImporter() {
        return configImportBox;
    }

    // Public entry point for applying a chosen setting to the editor and remembered fields.
    public void applyConfig(PLFCodeConfig config) {
        loadConfig(config);
    }

    // A null config is replaced by a fresh PLFCodeConfig. The fields then take whatever that new
    // object holds rather than staying as they were.
    private void loadConfig(PLFCodeConfig config) {
        if (config == null) config = new PLFCodeConfig();
        setConfigName(config.getName());
        setUrlPattern(config.getUrlPattern());
        codeEditor.setText(config.getCode());
    }

    @Override
    public String getItemClass() {
        return "PLF setting";
    }

    // The panel is itself a Window through its superclass, so it serves as the owner window for
    // the config dialogs.
    @Override
    public Window getWindow() {
        return this;
    }

    // This changes the list behind the link table, so it is only reached through Platform.runLater
    // from the search listener.
    private void addLinkItem(LinkItem l) {
        linkItems.add(l);
    }

    // A new fetcher is created per search, and the editor text is copied at this moment. Edits
    // made during a running search do not change what that search executes.
    @Override
    protected SearchTask createSearchTask(final String address) {
        final PLFLinkFetcher linkFetcher = DefaultLinkFetcher.newLinkFetcher();
        return new SearchTaskImpl(this, address, codeEditor.getText(), linkFetcher);
    }

    // Returns the live, mutable list stored in the app config. A missing user-defined section or
    // missing list is created and stored, so callers never get null.
    @Override
    public List<PLFCodeConfig> getItems2() {
        WFAppConfig config = TelneVoApp.getAppConfig();
        UserDefinedConfig udc = config.getUserDefinedConfig();
        if (udc == null) {
            udc = new UserDefinedConfig();
            config.setUserDefinedConfig(udc);
        }
        List<PLFCodeConfig> items = udc.getPlfCodeConfigs();
        if (items == null) {
            items = new ArrayList<>();
            udc.setPlfCodeConfigs(items);
        }
        return items;
    }

    // Returns true only for non-blank code that PLFLinkFetcher accepts. A blank editor returns
    // false after validateInput shows its message, and any other exception is reported with its
    // message and also yields false.
    private boolean validateCode() {
        try {
            validateInput(codeEditor, "You haven't entered the link fetch code");
            if (!PLFLinkFetcher.isValidCode(codeEditor.getText())) {
                getMessageBox().showMessage("Link Fetch Code error", "There is an error in the code you're try to save. Please revise.");
                return false; // has errors
            }

            return true; // no errors
        } catch (EditorDialog.InvalidInputException e) {
            // ignore
        } catch (Exception e) {
            getMessageBox().showMessage("Unexpected error occurred", "Reason: " + e.getMessage());
        }
        return false;
    }

    // The three overloads share one rule for different editor types. Null or whitespace-only text
    // shows the message, moves focus to the editor, and throws.
    protected void validateInput(SwingTextArea editor, String message) throws EditorDialog.InvalidInputException {
        final String input = editor.getText();
        if (input == null || input.trim().isEmpty()) {
            messageBox.showMessage("Input Validation Error", message);
            editor.requestFocus();
            throw new EditorDialog.InvalidInputException(editor);
        }
    }

    protected void validateInput(WFCodeEditor editor, String message) throws EditorDialog.InvalidInputException {
        final String input = editor.getText();
        if (input == null || input.trim().isEmpty()) {
            messageBox.showMessage("Input Validation Error", message);
            editor.requestFocus();
            throw new EditorDialog.InvalidInputException(editor);
        }
    }

    protected void validateInput(SwingTextPane editor, String message) throws EditorDialog.InvalidInputException {
        final String input = editor.getText();
        if (input == null || input.trim().isEmpty()) {
            messageBox.showMessage("Input Validation Error", message);
            editor.requestFocus();
            throw new EditorDialog.InvalidInputException(editor);
        }
    }

    // Assumes inputBox sits directly in a VBox. Expanding lets the input area take all height and
    // removes the progress, filter and table rows. Collapsing first removes bottomBar and then
    // re-adds all four, so the order ends as progress, filter, table, bottomBar, with the bottom
    // bar last.
    private void setCodePanelExpanded(boolean expanded) {
        final VBox outerVBox = (VBox) inputBox.getParent();
        if (expanded) {
            VBox.setVgrow(inputBox, Priority.ALWAYS);
            outerVBox.getChildren().removeAll(progressBox, filterBar, tableBox);
        } else {
            VBox.setVgrow(inputBox, Priority.NEVER);
            outerVBox.getChildren().remove(bottomBar);
            outerVBox.getChildren().addAll(progressBox, filterBar, tableBox, bottomBar);
        }
    }

    /**
     * Shows the caret position of a Swing text pane
     */
    private void addCaretListener2(SwingTextPane editor) {
        // Swing delivers caret events on its event thread. The computed text is passed to the
        // JavaFX thread before touching the label.
        editor.getTextPane().addCaretListener((CaretEvent e) -> {
            final int dotValue = e.getDot();
            final int line = mikosh.ui.text.util.TextPositions.getLine(dotValue, (JTextComponent) e.getSource());
            final int column = mikosh.ui.text.util.TextPositions.getColumn(dotValue, (JTextComponent) e.getSource());
            Platform.runLater(() -> {
                caretLabel.setText(line + ":" + column);
            });
        });
    }

    /**
     * Shows the caret position of the code editor
     */
    private void addCaretPositionListener(WFCodeEditor editor) {
        // Listener callbacks run on the JavaFX thread, and the label update is still posted
        // through runLater.
        editor.caretPositionProperty().addListener((prop, oldVal, newVal) -> {
            TwoDimensional.Position pos = editor.toPosition(newVal);
            int line = pos.getMajor() + 1;
            int column = pos.getMinor() + 1;
            Platform.runLater(() -> {
                caretLabel.setText(line + ":" + column);
            });
        });
    }

    // Shows a fixed help text in the shared message box.
    private void showQuickHelp() {
        getMessageBox().showMessage("Quick Help", "The programmable mode allows users to program TelneVo App via the code " +
                "editor to download specific links. It can be used to download images, videos, hyperlinks, documents, " +
                "or any kind of file. For example, you can program it to download the links to the original images " +
                "while excluding links to thumbnails. Over 90 percent of the supported sites in the application were " +
                "programmed in the same way you're about to, so the TelneVo Scripting/Coding language is quite capable.\n" +
                "\n" +
                "" +
                "In general, you write the code and test it against various URLs/links to confirm that it's " +
                "downloading what you want. After that, you save the code and attach it to a website URL or URL " +
                "pattern. After doing this, you no longer need to use this editor for that site. Just go to the main " +
                "TelneVo App window, click the big blue \"Add\" button, and TelneVo App will automatically use your " +
                "code to download from the site! In other words, TelneVo App now treats the site as a supported " +
                "one. You can also export the code to share with your friends so that they'll also be able to " +
                "download with the code you've written. All they will have to do is drag and drop your exported file " +
                "onto the main window of the application.\n" +
                "\n" +
                "" +
                "To get started, click the \"Examples\" button to see a few code examples. Note that the URL in the " +
                "link address text field will be changed to a link that the example code is compatible with. Click " +
                "the \"Search\" button and notice what sort of links are extracted. It's advisable you open the " +
                "demo URL/link in your browser to see how the page looks like as it will help your understanding on what the code is doing.\n" +
                "" +
                "\nThis is just a brief introduction. For a more detailed guide, visit the TelneVo website " +
                "https://www.app-website.example.");
    }

    // Adds one entry to the inherited context menu of the link table and then turns that menu on.
    private void initContextMenu() {
        // create context menu options
        final ContextMenu contextMenu = getContextMenu();

        MenuItem mnuRawLinkProperties = new MenuItem("View raw link properties");
        mnuRawLinkProperties.setOnAction(e -> {
            // With several rows selected, only the first selected link is shown.
            List<LinkItem> selectedItems = linkTable.getSelectionModel().getSelectedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
                getMessageBox().showMessage("No link selected", "You need to select a link");
            } else {
                // The link's properties are rendered as text by TextUtils and shown in a message
                // box.
                final String rawLinkProperties = TextUtils.toPropertiesString(selectedItems.get(0).getWebLink());
                getMessageBox().showMessage("Selected link properties", rawLinkProperties);
            }
        });

        contextMenu.getItems().add(mnuRawLinkProperties);
        setContextMenuEnabled(true);
    }

    private String getUrlPattern() {
        return urlPattern;
    }

    private void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    private String getConfigName() {
        return configName;
    }

    private void setConfigName(String configName) {
        this.configName = configName;
    }

    // The ConfigExportable overrides below describe the export format that the export and import
    // boxes use: a type name, the file extension, a file-filter label, and a factory for empty
    // export objects.
    @Override
    public String getType() {
        return "PLFCodeExport";
    }

    @Override
    public String getFileExtension() {
        return ".wfxp";
    }

    @Override
    public String getFilterDescription() {
        return "TelneVo export file";
    }

    @Override
    public ConfigExport<PLFCodeConfig> newExport() {
        return new PLFCodeConfigExport();
    }

    // Casts without checking, so any item that is not a PLFCodeConfig makes the cast throw
    // ClassCastException.
    @Override
    public void applyItem(Object item) {
        applyConfig((PLFCodeConfig) item);
    }


    // Mutable holder for one menu example: title for the menu text, page address, and code for the
    // editor.
    public static class PLFCodeExample {
        private String title;
        private String url;
        private String code;

        public PLFCodeExample(String title, String url, String code) {
            this.title = title;
            this.url = url;
            this.code = code;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    // Colours a Swing text pane. Each insert or remove in its document schedules a full pass that
    // resets all text to black 11-point Lucida Console. The pass then turns matches red: the word
    // "fetch", text between two hash signs, and underscore-joined words. For example, in "fetch
    // all img_src;" both "fetch" and "img_src" turn red.
    private static class CodeHighlighter {
        private SwingTextPane editorPane;
        /**
         * Set while a highlighting pass is in progress, so a nested call returns at once instead
         * of starting a second pass.
         */
        private boolean hl = false;

        public CodeHighlighter(SwingTextPane tp) {
            this.editorPane = tp;
            attachListener(tp);
        }

        private void attachListener(final SwingTextPane tp) {
            final JTextPane po = tp.getTextPane();
            po.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // Swing does not allow a document to be changed from inside its own listener
                    // callback. The restyling is therefore deferred through invokeLater.
                    scheduleHighlight(po);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    scheduleHighlight(po);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    // Plain text components do not fire these events
                }
            });
        }

        private void highlightSyntax(JTextPane pane) {
            if (hl) return;
            hl = true; // guard against re-entrant highlighting

            // Reading from 0 to the current length covers the whole document.
            int length = pane.getDocument().getLength();
            final String srcCode;
            try {
                srcCode = pane.getDocument().getText(0, length);
            } catch (BadLocationException e) {
                throw new RuntimeException(e);
            }

            final StyleContext cont = StyleContext.getDefaultStyleContext();
            AttributeSet attr0 = cont.addAttribute(cont.getEmptySet(), StyleConstants.FontFamily, "Lucida Console");
            attr0 = cont.addAttribute(attr0, StyleConstants.FontSize, 11);
            attr0 = cont.addAttribute(attr0, StyleConstants.Foreground, java.awt.Color.BLACK);
            // The highlight style is the base style with only the foreground changed to red.
            AttributeSet attr = cont.addAttribute(attr0, StyleConstants.Foreground, java.awt.Color.RED);
            Matcher m = Pattern.compile("\\b(fetch|#.+?#|\\w+_\\w+)\\b").matcher(srcCode);

            // Resetting everything to the base style first clears red from text that no longer
            // matches.
            pane.getStyledDocument().setCharacterAttributes(0, pane.getText().length(), attr0, false);

            while (m.find()) {
                pane.getStyledDocument().setCharacterAttributes(m.start(), (m.end() - m.start()), attr, false);
            }

            hl = false; // reset
        }

        /**
         * Posts the pass to the Swing event thread to run after the current document notification
         * finishes.
         */
        private void scheduleHighlight(JTextPane pane) {
            SwingUtilities.invokeLater(() -> {
                highlightSyntax(pane);
            });
        }
    }


    /**
     * Link search task implementation
     */
    private static class SearchTaskImpl extends SearchTask {
        /**
         * The owning panel, used to show grammar status and to add found links.
         */
        private final BatchAddForProgrammersBox owner;
        private final String url;
        private final String plfCode;
        /**
         * Per-task crawl state. It is passed to the fetcher and doubles as the handle used to
         * abort the crawl.
         */
        private final CrawlState fetchContext;
        private final PLFLinkFetcher linkFetcher;
        private LinkFindListener findListener;
        /**
         * Set by the listener's onComplete. fetchLinks rethrows it after the fetch returns, so an
         * error reported only through the callback still fails the task.
         */
        private Exception searchError;

        private SearchTaskImpl(BatchAddForProgrammersBox owner, String url, String plfCode, final PLFLinkFetcher linkFetcher) {
            this.owner = owner;
            this.url = url;
            this.plfCode = plfCode;
            this.linkFetcher = linkFetcher;
            this.fetchContext = new CrawlState();
            createListener();
        }

        /**
         * Lombok's SneakyThrows lets this method throw checked exceptions without declaring them.
         * If the grammar has errors, the first one is shown and the task fails before any network
         * work. Otherwise the status is cleared to "okay", the listener is installed, cancellation
         * is checked, and the crawl runs. The result is copied into a new ArrayList.
         */
        @SneakyThrows
        protected List<WebLink> fetchLinks() {
            // ensure code is valid before proceeding
            List<String> errors = PLFLinkFetcher.getGrammarErrors(plfCode);
            if (!errors.isEmpty()) {
                owner.showGrammarStatus(errors.get(0));
                throw new Exception("Invalid grammar");
            }

            owner.showGrammarStatus(null);

            linkFetcher.setLinkFindListener(findListener);
            // A cancel that arrives before the crawl starts is caught here, so no fetch begins.
            throwIfCancelled();
            final Collection<WebLink> webLinks = linkFetcher.fetch(url, plfCode, fetchContext);
            if (searchError != null) throw searchError;
            return new ArrayList<>(webLinks);
        }

        @Override
        public CrawlState getAbortHandle() {
            return fetchContext;
        }

        /**
         * Aborts the crawl state before the superclass check throws. Any crawl sharing this state
         * is told to stop as well as the task.
         */
        @Override
        protected void throwIfCancelled() {
            if (isCancelled() && fetchContext != null) fetchContext.abort();
            super.throwIfCancelled();
        }

        /**
         * Cancelling the task also aborts the crawl, so a fetch that is already running is told to
         * stop.
         */
        @Override
        protected void cancelled() {
            fetchContext.abort(); // ensure crawling stops
            super.cancelled();
        }

        private void createListener() {
            findListener = new LinkFindListenerImpl(this);
        }

        /**
         * Public override that delegates unchanged to the superclass.
         */
        @Override
        public void updateMessage(String message) {
            super.updateMessage(message);
        }

        /**
         * The task's work method simply runs fetchLinks, whose result becomes the task value.
         */
        @Override
        protected List<WebLink> call() throws Exception {
            return fetchLinks();
        }

        /**
         * Callback listener to be notified when link search activity are taking place. These may include
         * status update after search completes, error notification, new link found, link scrapped and so forth.
         */
        private static class LinkFindListenerImpl implements LinkFindListener {
            private final SearchTaskImpl searchTask;
            /**
             * Counts every link reported. The count is raised before the cancellation check, so it
             * also includes links found after a cancel.
             */
            private int linkCount = 0;

            private LinkFindListenerImpl(SearchTaskImpl searchTask) {
                this.searchTask = searchTask;
            }

            @Override
            public void onStatus(String message) {
            }

            @Override
            public void onSearchStarted(String searchUrl) {
                if (!isSearchCancelled()) updateMessage("Started search");
            }

            @Override
            public void onError(Exception error) {
            }

            @Override
            public void onComplete(String url, boolean success, Exception e) {
                // A completion after cancellation is ignored, so its error is not recorded. On
                // success the exception passed in is expected to be null, which leaves searchError
                // null.
                if (isSearchCancelled()) return;
                searchTask.searchError = e; // read by fetchLinks after the fetch returns
                updateMessage("Search complete - " + linkCount + " links found");
            }

            @Override
            public void onLinkCrawled(WebLink webLink) {
                if (isSearchCancelled()) return;
                final String msg = "Crawled " + webLink;
                updateMessage(msg);
            }

            @Override
            public synchronized void onLinkFound(final WebLink webLink) {
                linkCount++;
                if (isSearchCancelled()) return;
                final String msg = linkCount + " links found";
                updateMessage(msg);
                // The table's backing list may only be changed on the JavaFX thread, so each new
                // row is posted there.
                Platform.runLater(() -> searchTask.owner.addLinkItem(new LinkItem(webLink)));
            }

            private void updateMessage(String message) {
                searchTask.updateMessage(message);
            }

            private boolean isSearchCancelled() {
                return searchTask.isCancelled();
            }
        }
    }
}
