/*
 * Abstract JavaFX box that lets a user run a link crawl from a start URL and manage named crawl
 * settings of type T. The constructor builds the icon buttons, then binds their actions, then sets
 * tooltips. Subclasses supply the stored settings list (getItems2), applyItem, saveCrawlConfig and
 * the CrawlTask for a URL. createSearchTask wraps that CrawlTask in SearchTaskImpl. Its listener
 * reports status messages and posts each found link to the JavaFX thread as a LinkItem. Status and
 * progress reach the UI only while that task is currentSearchTask.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.ui.manualsearch.LinkItem;
import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.app.ui.misc.ConfigExportBox;
import org.telnevo.app.ui.misc.ConfigExportable;
import org.telnevo.app.ui.misc.ConfigImportBox;
import org.telnevo.app.ui.misc.LoadCrawlConfigBox;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.CrawlSession;
import org.telnevo.app.utils.FilterUtils;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.task.CrawlTask;
import org.telnevo.lib.linkfetcher.crawl.ScopeLinkFilter;

public abstract class BatchAddForCrawlerBoxBase<T> extends BatchAddManualSearchBox implements ConfigExportable<T> {

  /**
   * Case-insensitive, and matched against the end of a URL: a dot-word segment such as a host
   * suffix, then one of the listed page names, an optional html/htm/php/asp/aspx/jsp extension and
   * an optional slash. A URL ending in ".org/login.php" matches. One ending in ".org/docs/login"
   * does not, because the page name must follow the dotted segment directly.
   */
  protected static final String excludedPagePattern = "(?i)\\.\\w+/(register|about|login|logout|contact|privacy)(\\.(html?|php|aspx?|jsp))?/?$";

  protected Button saveCrawlButton;
  protected Button loadCrawlButton;
  protected Button exportCrawlButton;
  protected Button importCrawlButton;
  protected Button extraButton;
  protected Button fileSizeFilterButton;

  protected SizeConstraint sizeConstraint;
  protected SizeFilterBox sizeFilterBox;
  protected CrawlSession progressTracker;

  private LoadCrawlConfigBox<T> loadCrawlConfigBox;
  private ConfigExportBox<T> exportConfigBox;
  private ConfigImportBox<T> importConfigBox;

  /**
   * initLayout, bindActions and initTooltips run inside this constructor, so an override of them
   * runs before the subclass's own field initializers have run.
   */
  protected BatchAddForCrawlerBoxBase() {
    super();
    init();
  }

  /**
   * The order matters: initLayout creates the buttons that bindActions and initTooltips
   * dereference, so running either first would throw a NullPointerException.
   */
  private void init() {
    initLayout();
    bindActions();
    initTooltips();
  }

  protected void initLayout() {
    // Depends on linkCache being set by the superclass constructor.
    progressTracker = new CrawlSession(this.linkCache);

    loadCrawlConfigBox = new LoadCrawlConfigBox<T>(this);
    exportConfigBox = new ConfigExportBox<T>(this);
    importConfigBox = new ConfigImportBox<T>(this);

    // Preferred, minimum and maximum sizes are all set to this value, so each icon button stays 32
    // by 32 pixels whatever its layout container offers.
    int buttonSize = 32;
    saveCrawlButton = new Button();
    saveCrawlButton.setPrefSize(buttonSize, buttonSize);
    saveCrawlButton.setMinSize(buttonSize, buttonSize);
    saveCrawlButton.setMaxSize(buttonSize, buttonSize);
    saveCrawlButton.setGraphic(new ImageView(WFUIConstants.SAVE_ICON));

    loadCrawlButton = new Button();
    loadCrawlButton.setPrefSize(buttonSize, buttonSize);
    loadCrawlButton.setMinSize(buttonSize, buttonSize);
    loadCrawlButton.setMaxSize(buttonSize, buttonSize);
    loadCrawlButton.setGraphic(new ImageView(WFUIConstants.OPEN_ICON));

    extraButton = createLoginButton();

    exportCrawlButton = new Button();
    exportCrawlButton.setPrefSize(buttonSize, buttonSize);
    exportCrawlButton.setMinSize(buttonSize, buttonSize);
    exportCrawlButton.setMaxSize(buttonSize, buttonSize);
    exportCrawlButton.setGraphic(new ImageView(WFUIConstants.EXPORT_ICON));

    importCrawlButton = new Button();
    importCrawlButton.setPrefSize(buttonSize, buttonSize);
    importCrawlButton.setMinSize(buttonSize, buttonSize);
    importCrawlButton.setMaxSize(buttonSize, buttonSize);
    importCrawlButton.setGraphic(new ImageView(WFUIConstants.IMPORT_ICON));

    fileSizeFilterButton = new Button("File size filter");
    sizeFilterBox = new SizeFilterBox();

  }

  protected void bindActions() {
    saveCrawlButton.setOnAction(e -> saveCrawlConfig());

    loadCrawlButton.setOnAction(e -> loadCrawlConfig());

    exportCrawlButton.setOnAction(e -> exportCrawlConfig());

    importCrawlButton.setOnAction(e -> importCrawlConfig());

    fileSizeFilterButton.setOnAction(e -> {
      // Created lazily and edited in place by the size filter box, so settings persist between
      // openings. A copy is edited, because a saved or loaded setting may hold the same object.
      if (sizeConstraint == null) {
        sizeConstraint = new SizeConstraint();
      } else {
        sizeConstraint = sizeConstraint.copy();
      }
      this.sizeFilterBox.showFor(this, "File size filter", sizeConstraint);
    });
  }

  protected void initTooltips() {
    saveCrawlButton.setTooltip(new Tooltip("Save current crawl setting so that it can be reused later"));
    loadCrawlButton.setTooltip(new Tooltip("Load a previously saved crawl setting"));
    exportCrawlButton.setTooltip(new Tooltip("Export setting so that you can share with others"));
    importCrawlButton.setTooltip(new Tooltip("Import settings from a file"));
    fileSizeFilterButton.setTooltip(new Tooltip("Allows filtering the links by file size"));
  }

  /**
   * Normalises a constraint with nothing set to null, and clears the field as well. Callers
   * therefore see only null or a constraint that really filters, for example after the user opens
   * the size box and sets nothing.
   */
  protected SizeConstraint getSizeConstraint() {
    if (sizeConstraint != null && !sizeConstraint.hasConstraintSet()) {
      sizeConstraint = null;
    }
    return sizeConstraint;
  }

  public void addLinkItem(LinkItem lit) {
    this.linkItems.add(lit);
  }

  @Override
  public MessageDialogBox getMessageBox() {
    return super.getMessageBox();
  }

  /**
   * A null mode or "ALL_LINKS" adds no filter. Any string other than the two scoped mode names
   * throws, so stored mode strings must be one of these three values.
   */
  protected static void addLinkFilter(String linkFilterMode, String linkFilterPattern, List<org.telnevo.lib.linkfetcher.LinkFilter> ulist) {
    if (linkFilterMode != null && !"ALL_LINKS".equals(linkFilterMode)) {
      ScopeLinkFilter.LinkFilterMode mode;
      if ("EXTERNAL_LINKS_ONLY".equals(linkFilterMode)) {
        mode = ScopeLinkFilter.LinkFilterMode.EXTERNAL_LINKS_ONLY;
      } else if ("SITE_LINKS_ONLY".equals(linkFilterMode)) {
        mode = ScopeLinkFilter.LinkFilterMode.SITE_LINKS_ONLY;
      } else {
        throw new RuntimeException("Unknow mode: " + linkFilterMode);
      }
      ulist.add(new ScopeLinkFilter(linkFilterPattern, mode));
    }
  }

  @Override
  public Window getWindow() {
    // The box itself is the Window that the config dialogs open over.
    return this;
  }

  @Override
  public abstract void applyItem(T item);

  @Override
  public abstract List<T> getItems2();

  protected abstract void saveCrawlConfig();

  /**
   * Asks for a name and URL pattern, then stores the setting that build makes from them in
   * getItems2(), replacing settings of the same name when the user agrees.
   *
   * @param build gives null when the form is invalid, and then nothing is stored
   * @return the stored setting, null when nothing was stored
   */
  protected T saveNamedSetting(SaveConfigBox saveBox, String kind, SaveConfigData data, Function<T, String> nameOf, Function<SaveConfigData, T> build) {
    // Blocks until the dialog closes. An unsettled dialog means the user backed out, and then
    // nothing is looked up or changed.
    saveBox.showAndWaitFor(this, "Save " + kind + " setting.", data);
    if (!saveBox.isSettled()) {
      return null;
    }
    // The list from getItems2() is modified in place, so it must be the live, mutable list that
    // holds the settings.
    List<T> items = getItems2();
    List<T> sameName = items.stream()
        .filter(c -> data.getName().equals(nameOf.apply(c)))
        .collect(Collectors.toList());
    if (!sameName.isEmpty()) {
      // Any answer other than yes stops here, before build runs, so a declined overwrite leaves
      // the list untouched.
      if (getMessageBox().showConfirm("Duplicate name detected", "A " + kind + " setting with the same name already exists. Do you want to overwrite?") != MessageDialogBox.RESULT_YES) {
        return null;
      }
    }
    // Old settings with the same name are removed only when build succeeds, and the new one is
    // appended at the end. For example, if two "daily" settings exist and the user agrees, both go
    // and one new "daily" is added. If build gives null, both stay.
    T conf = build.apply(data);
    if (conf != null) {
      items.removeAll(sameName);
      items.add(conf);
    }
    return conf;
  }

  protected void loadCrawlConfig() {
    this.loadCrawlConfigBox.showWithItems(getItems2());
  }

  protected void exportCrawlConfig() {
    this.exportConfigBox.show(getItems2());
  }

  protected void importCrawlConfig() {
    this.importConfigBox.show();
  }

  public ConfigImportBox<T> getConfigImporter() {
    return this.importConfigBox;
  }

  @Override
  public String getItemClass() {
    return "Crawl setting";
  }

  /**
   * Runs a single fetchLinks call for one URL. crawlState is the abort handle shared by this task
   * and the crawler, so cancelling the task can stop a crawl in progress.
   */
  static class SearchTaskImpl extends SearchTask {

    private final BatchAddForCrawlerBoxBase owner;
    private final String url;
    private final CrawlState crawlState;
    private final CrawlTask linkFetcher;
    private LinkFindListener linkListener;

    public SearchTaskImpl(final BatchAddForCrawlerBoxBase owner, final String url, final CrawlTask linkFetcher) {
      this.owner = owner;
      this.url = url;
      this.linkFetcher = linkFetcher;
      this.crawlState = new CrawlState();
      initListener();
    }

    protected List<WebLink> searchLinks() {
      // The listener is attached before fetching so that no event is missed. The cancel check
      // avoids starting a crawl for a task cancelled before it ran.
      this.linkFetcher.setLinkFindListener(linkListener);
      throwIfCancelled();
      Collection<WebLink> wset = this.linkFetcher.fetchLinks(url, crawlState);
      // Copies the crawler's collection into a new list, so the task result does not share the
      // collection fetchLinks returned.
      ArrayList<WebLink> webLinks = new ArrayList<>(wset);
      return webLinks;
    }

    @Override
    public CrawlState getAbortHandle() {
      return this.crawlState;
    }

    @Override
    protected void throwIfCancelled() {
      // Aborts the crawler before the superclass check runs, so a cancelled task also stops
      // crawling and not just its own work.
      if (isCancelled() && crawlState != null) {
        crawlState.abort();
      }
      super.throwIfCancelled();
    }

    @Override
    protected void cancelled() {
      //Abort the Crawler
      crawlState.abort();
      super.cancelled();
    }

    private void initListener() {
      this.linkListener = new LinkFindListenerImpl(this);
    }

    @Override
    public void updateMessage(String message) {
      super.updateMessage(message);
    }

    protected List<WebLink> call() {
      return this.searchLinks();
    }

    /**
     * Receives the crawler's events on the crawler's thread and turns them into task messages and
     * LinkItems.
     */
    private static class LinkFindListenerImpl implements LinkFindListener {

      private final SearchTaskImpl owner;
      /**
       * Counts every link reported, including those dropped while paused or cancelled, because the
       * increment comes before the check.
       */
      private int linkCount = 0;

      private LinkFindListenerImpl(SearchTaskImpl owner) {
        super();
        this.owner = owner;
      }

      @Override
      public void onSearchStarted(String pageUrl) {
        if (!isSearchCancelled()) {
          updateMessage("Started search");
        }
      }

      @Override
      public void onError(Exception e) {
      }

      @Override
      public void onPageCrawled(WebLink pageLink) {
        if (!isSearchCancelled()) {
          updateMessage("Crawled " + pageLink);
        }
      }

      /**
       * Synchronized so that concurrent reports do not lose increments. Adding the item is posted
       * to the JavaFX application thread rather than done on the crawler's thread.
       */
      @Override
      public synchronized void onLinkFound(WebLink pageLink) {
        linkCount++;
        if (!isSearchCancelled()) {
          updateMessage(linkCount + " links found");
          Platform.runLater(() -> {
            owner.owner.addLinkItem(new LinkItem(pageLink));
          });
        }
      }

      @Override
      public void onSearchComplete(String username, boolean success, Exception e) {
        if (!isSearchCancelled()) {
          updateMessage("Search complete - " + linkCount + " links found");
        }
      }

      @Override
      public void onPageFinished(String pageUrl) {
      }

      private void updateMessage(String msg) {
        owner.updateMessage(msg);
      }

      /**
       * Paused counts as cancelled here: messages and new items are suppressed, but crawling
       * itself goes on. After a cancel, links the crawler still reports are dropped too.
       */
      private boolean isSearchCancelled() {
        return owner.isPaused() || owner.isCancelled();
      }
    }
  }

  protected abstract CrawlTask createLinkFetcher(String url);

  @Override
  protected SearchTask createSearchTask(String url) {
    // Each listener compares against currentSearchTask, so an older task that keeps reporting
    // after a new search has started cannot overwrite the status label or the progress bar.
    SearchTaskImpl st = new SearchTaskImpl(this, url, createLinkFetcher(url));
    st.messageProperty().addListener((ObservableValue<? extends String> prop, String oval, String nval) -> {
      if (currentSearchTask == st) {
        statusLabel.setText(nval);
      }
    });
    st.progressProperty().addListener((ObservableValue<? extends Number> prop, Number oval, Number nval) -> {
      if (currentSearchTask == st) {
        progressBar.setProgress(nval.doubleValue());
      }
    });
    return st;
  }

  protected static void addUrlFilter(CustomUrlFilter urlFilter, List<org.telnevo.lib.linkfetcher.LinkFilter> ulist) {
    // Delegates to FilterUtils, which adds the filters derived from urlFilter to ulist.
    FilterUtils.applyUrlFilter(urlFilter, ulist);
  }
}
