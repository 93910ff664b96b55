/*
 * JavaFX entry point that sets up process-wide networking, registers the link-fetch handlers and
 * hooks, and then shows the main window. Most state is kept in static fields so other classes can
 * reach it through static getters: the lazily loaded app config, the merged crawl config, the
 * windows, the proxy selector and the authenticator. The start method must configure logging,
 * system properties, the cookie handler and networking before it builds the stage. Every config,
 * lfd and batch path is prefixed with basePrefix, which detectAppFolder sets inside initNetwork
 * before the first config read. Exiting and resetting both clear the caches and write the config
 * back to disk.
 */
package org.telnevo.app;

import com.sun.webkit.network.CookieManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.telnevo.app.fetch.MergedLfdConfig;
import org.telnevo.app.fetch.CrawlerHandler;
import org.telnevo.app.fetch.ExtendedLfdConfig;
import org.telnevo.app.fetch.ImageHandler;
import org.telnevo.app.fetch.LfdConfig;
import org.telnevo.app.config.ProxyInfo;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.config.WFProxyConfig;
import org.telnevo.app.config.WFProxySelector;
import org.telnevo.app.ui.HelpView;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.app.ui.captcha.CaptchaDisplayer;
import org.telnevo.app.utils.WFAPICredentialAuthorizer;
import org.telnevo.app.utils.WFAuthenticator;
import org.telnevo.app.utils.WFDownloadHook;
import org.telnevo.app.utils.WFHttpHook;
import org.telnevo.app.utils.CookieManager2;
import org.telnevo.app.utils.YoutubeFetchHandler;
import org.telnevo.lib.hooks.CredentialRegistry;
import org.telnevo.lib.hooks.DownloadHookRegistry;
import org.telnevo.lib.hooks.HttpHookRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.impl.InfiniteScrollHandler;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.core.HttpsCipherConfig;
import org.telnevo.lib.utils.TextUtils;
import org.telnevo.lib.utils.LibrarySetup;

/**
 * The window, authenticator and proxy selector getters return null until start has run, because
 * those fields are only assigned during startup.
 */
public class TelneVoApp extends Application {
	
	private static final Logger LOGGER = Logger.getLogger(TelneVoApp.class.getName());
        private static boolean debugMode = false;
        /**
         * Holds the result of HttpsCipherConfig.enableRequiredCiphers from initNetwork, and stays
         * false until that call has run.
         */
        private static boolean httpsCiphersSet;
	/**
	 * Stays -1 until setLoadedVersion is called; nothing in this class changes it otherwise.
	 */
	private static int loadedVersion = -1;
        
        /**
         * A stored lfd file whose version is below this value is rejected and deleted by
         * loadLfdFile, and default and test lfds are stamped with it.
         */
        public static final int lfdVersion = 173;
        
        public static final int buildNumber = 89;
	public static final int patchVersion = 5;
        public static final String appVersion = "Beta-0.89";
        public static final String appTitle = "TelneVo App";
        public static final String uiResourcePath = "/org/telnevo/app/ui";
        public static final String helpResourcePath = "/org/telnevo/app/help";
        public static final String helpImagesPath = "/org/telnevo/app/help/images";
        
        private static final String helpPageFile = "wfdownloaderapp_help.html";
        /**
         * Joined with basePrefix by getAppConfigPath, giving either "wf/appConfig" or
         * "app/wf/appConfig" relative to the working directory.
         */
        private static final String appConfigPath = "wf/" + "appConfig";
	private static final String batchesFilePath = "wf/batchesFolder/_wffile.wfdb";
	private static final String lfdFilePath = "wf/app.lfd";
        
	public static final String websiteUrl = "http://app-vendor.example";
	public static final String updateCheckUrl = websiteUrl + "/update/check"; // path for checking new app versions
        public static final String contactUrl =  websiteUrl + "/contact"; //for reporting problems
        
        /**
         * A space-separated host list that is passed unchanged to setBadSites on the default and
         * test lfds.
         */
        private static final String badSites = "exashare.com idowatch.net mp4engine.com uploadc.com vodlocker.com vodlocker.city allvid.ch filenuke.com yourvideohost.com zstream.to letwatch.us movshare.net videoweed.es nowvideo.sx vidgg.to cloudtime.to divxstage.to wholecloud.net auroravid.to novamov.com arkvid.tv bestream.tv videonest.net uploadcrazy.net auengine.com auengine.io animeuploader.com vidcdn.pro bakavideo.tv speedvid.net streamango.com openload.co rapidvideo.com verystream.com vidto.me plutonium.gorillavid.in vidstreaming.io/download";
	private static final String heavyRateLimitRegex = "https?://([^/]+\\.)?(twitter.com|instagram.com|pinterest\\.\\w+|googleusercontent.com)/";
	private static final boolean defaultEnabled = true;
        
        private static WFAppConfig appConfig;
	/**
	 * Caches the merged config built by getLfdConfig. It is replaced through setLfdConfig, and
	 * setting it to null makes the next getLfdConfig call rebuild it.
	 */
	private static CrawlStatusListener lfdConfig;
        private static Window primaryWindow;
	private static Stage helpStage;
	/**
	 * Assigned only through setBrowserStage and shown and hidden by startBrowserSplash.
	 */
	private static Stage browserStage;
	private static WFProxySelector proxySelector;
	private static WFAuthenticator authenticator;
	private static WFMainUI mainUi;

	@Override
	public void start(Stage primaryStage) {
		// Raises the JDK HttpURLConnection logger to ALL so that connection traffic reaches the
		// logging set up below.
		System.setProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
		// the built-in browser then asks the current default cookie handler on each request (which
		// clearCookies replaces), so its cookies reach the link searches
		System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
		// Lets HttpURLConnection send headers such as Host or Origin, which it drops from requests
		// by default.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true"); //allow restricted headers
                // Lets the JDK fetch missing intermediate certificates from the Authority
                // Information Access extension, so servers that send incomplete chains can still
                // be verified.
                System.setProperty("com.sun.security.enableAIAcaIssuers", "true");// allow enable AIAcaIssuers (its a java property)
        	
		// The LogManager is reset and reconfigured before the library setup runs, so the library's
		// log output already follows the loaded configuration.
		configureLogging();
                LibrarySetup.initSystemProperties();//set required system properties
                LibrarySetup.loadProperties(getClass().getResourceAsStream("/org/telnevo/app/props/wfdownloaderapp.properties"));
		// A fresh cookie handler is installed before networking and the UI start, so every
		// connection opened afterwards stores cookies in it.
		CookieHandler.setDefault(new CookieManager());
		// Runs before the stage is built because it sets basePrefix and reads the app config from
		// the path that prefix selects.
		initNetwork();
                checkDebugMode(); 
		
		// The scene is attached before the stage is shown, and the Windows-only browser splash
		// starts only after the main window is visible.
		initPrimaryStage(primaryStage);
                initStageHook(primaryStage);
		showStage(primaryStage);
		startBrowserSplash();
	}
	
	private void initPrimaryStage(Stage primaryStage) {
            TelneVoApp.primaryWindow = primaryStage;
            mainUi = new WFMainUI();
            Scene s = new Scene(mainUi);
            setAppIcon(primaryStage);
            primaryStage.setTitle("TelneVo App");
            primaryStage.setScene(s);

            // If confirmExit returns false, the event is consumed and the window stays open;
            // otherwise exitApp ends the process.
            primaryStage.setOnCloseRequest(e -> {
                    if (mainUi.confirmExit()) // exit only if the main UI allows closing
                    exitApp();
                    else e.consume();
            });
        }
        
        private void initStageHook(Stage primaryStage) {}
        private void showStage(Stage primaryStage) {
            primaryStage.show();
        }
        
        /**
         * The window is hidden first so it disappears at once, then the caches are cleared and the
         * config is saved, and finally System.exit(0) stops the JVM whatever other threads are
         * still running.
         */
        public static void exitApp() {
            getPrimaryWindow().hide(); // remove app from view
            clearAppCache();
            saveAppConfig();
            System.exit(0);
        }
        
	/**
	 * Paths are relative to the working directory. "wf" is deleted as a whole, while "app/wf" and
	 * "telneVo/docCacheDir" are only emptied, so those two folders remain. Each step has its own
	 * try, so a failure in one step does not skip the steps after it. The method returns true only
	 * when no step threw, which includes the case where a folder was absent and its step was
	 * skipped.
	 */
	public static boolean resetApplicationData() {
            clearAppCache();
            File folder = new File("wf");
            
            // Each variable keeps the failure of one folder step so the return value can report it
            // after all the remaining steps have run.
            Exception ex2 = null;
            Exception ex3 = null;
            Exception ex4 = null;
            
            if(folder.exists() && folder.isDirectory()) // reset wf folder
                try{
                   FileUtils.deleteDirectory(folder);
                }catch(Exception ex) {
                    ex2 = ex;
                    LOGGER.log(Level.SEVERE, null, ex);
                }
             
            folder = new File("app/wf");
            if(folder.exists() && folder.isDirectory()) // reset app/wf folder if any
                try{
                   FileUtils.cleanDirectory(folder);
                }catch(Exception ex) {
                    ex3 = ex;
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            
            folder = new File("telneVo/docCacheDir");
            if(folder.exists() && folder.isDirectory()) // reset doc cache folder if any
                try{
                   FileUtils.cleanDirectory(folder);
                }catch(Exception ex) {
                    ex4 = ex;
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            
            // The prefix is detected again, so the reload below uses "app/wf/appConfig" when
            // "app/wf" still exists and "wf/appConfig" otherwise. If no file is found there, a
            // default config is written and its folder is created again.
            basePrefix = new File("app/wf").isDirectory() ? "app/" : "";
            reloadAppConfig(); // reset in memory data
            
            // The singleton's state is reset before clearCookies, which installs a new default
            // handler and, outside legacy mode, clears the singleton's cookies again.
            CookieManager2.getInstance().reset();
            clearCookies();
            return ex2 == null && ex3 == null && ex4 == null;
        }
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
            // "--debug" may appear anywhere among the arguments. It is read before launch so that
            // checkDebugMode inside start sees it, and the full array is still passed on to
            // launch.
            for (String arg : args) {
                if ("--debug".equals(arg)) {
                    setDebugMode(true);
                }
            }


            // launch blocks until the application exits; an exception thrown from start is
            // rethrown by launch as a RuntimeException and caught below.
            try{
                launch(args);
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "A severe startup error occurred", ex);
                
                // The message and stack trace are built in a StringWriter so the complete text can
                // be shown in a read-only, word-wrapped text area that the user can select and
                // copy.
                StringWriter sw = new StringWriter();
                sw.append("An unexpected error occurred starting " + appTitle + " " + appVersion + ". Do not panic. To get this resolved, please copy this whole error message and contact us at https://www.app-vendor.example/contact or send an email with this error message to support@app-vendor.example. If you do not know how to copy this error, click and drag your mouse to highlight/select the text and after that, press Ctrl + C to copy the text to your clipboard. Thanks.\n\nRaw Error:\n");
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                
                JTextArea ta = new JTextArea(sw.toString());
                ta.setEditable(false);
                ta.setLineWrap(true);
                ta.setWrapStyleWord(true);
                JScrollPane jsp = new JScrollPane(ta);
                
                JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());
                panel.add(jsp);
                // Sets an 800 by 500 pixel area, and the scroll pane inside it handles long stack
                // traces.
                panel.setPreferredSize(new Dimension(800, 500));
                
                JOptionPane.showMessageDialog(null, panel, "An Error occurred (copy message below)", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
                
            }
	}

	/**
	 * Lazy loader. If the file exists but cannot be parsed, the error is logged and the default
	 * config is written over that file. The result is cached until setAppConfig or reloadAppConfig
	 * clears it.
	 */
	public static WFAppConfig getAppConfig() {
            
            if(appConfig== null) {
                File file = new File(getAppConfigPath());
                if(file.exists())
                    try{
                        appConfig = TextUtils.readFromFile(file,WFAppConfig.class);
                    }catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
            
               if(appConfig == null) {
                    appConfig = WFAppConfig.createDefault();
                    writeAppConfig(appConfig); // write for the first time
               }
           }
           return appConfig;
        }
	
	/**
	 * Dropping the cached instance makes getAppConfig read the file again at the path for the
	 * current basePrefix.
	 */
	public static WFAppConfig reloadAppConfig() {
            setAppConfig((WFAppConfig)null);
            return getAppConfig();
        }
	
	public static void setAppConfig(WFAppConfig config) {
            appConfig = config;
        }
	
	/**
	 * reset removes every existing handler and level, so only the settings from the bundled
	 * logging.properties resource apply afterwards.
	 */
	private void configureLogging() {
            LogManager manager = LogManager.getLogManager();
            manager.reset();
            try{
                manager.readConfiguration(TelneVoApp.class.getResourceAsStream("/org/telnevo/app/props/logging.properties"));
            }catch(IOException | SecurityException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        
	/**
	 * System.gc only requests a collection, so the figures printed afterwards may not show any
	 * memory freed.
	 */
	public static void runGarbageCollection() { // use sparingly
            System.gc();
            System.out.println("System.gc() called");
            printMemoryUsage();
        }
	
	/**
	 * Used memory is total minus free, and each figure is divided by 1024 × 1024; for example, a
	 * total of 268435456 and free of 67108864 give a used figure of 201326592 / 1048576 = 192.0MB.
	 */
	public static void printMemoryUsage() {
            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            long maxMemory = Runtime.getRuntime().maxMemory();
            long usedMemory = totalMemory - freeMemory;
            double umb = 1024.0d * 1024d;
            System.out.println("Used-Memory: " + usedMemory/umb + "MB");
            System.out.println("Free-Memory: " + freeMemory/umb + "MB");
            System.out.println("Total-Memory: " + totalMemory/umb + "MB");
            System.out.println("Max-Memory: " + maxMemory/umb + "MB");
        }

	/**
	 * The help stage is created once and then reused. If createHelpStage throws, this returns null
	 * and the next call tries to create it again.
	 */
	public static Stage getHelpStage() {
            if(helpStage== null)
                try {
                    helpStage =  createHelpStage();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
             return helpStage;
        }

	/**
	 * Builds the stage but does not show it; callers of getHelpStage decide when to show it. Its
	 * title becomes "TelneVo App Quick Help".
	 */
	private static Stage createHelpStage() throws IOException {

            HelpView view = new HelpView();
            // This gives "/org/telnevo/app/help/wfdownloaderapp_help.html".
            final String helpPagePath = helpResourcePath+"/" + helpPageFile;
            view.loadLocalizedPage(helpPagePath, helpImagesPath);
            Scene scene = new Scene(view);
            Stage stage = new Stage();
            setAppIcon(stage);
            stage.setScene(scene);
            stage.setTitle(appTitle + " Quick Help");

            return stage;
        }
        
	/**
	 * Gives "app/wf/appConfig" when the app folder was detected and "wf/appConfig" otherwise,
	 * relative to the working directory.
	 */
	public static String getAppConfigPath() {
            return basePrefix + appConfigPath;
        }

        private static void setAppIcon(Stage primaryStage) {
            // A URL with no scheme is resolved by JavaFX as a classpath resource. Each call
            // creates a new Image and adds it to that stage's icon list.
            Image appIcon = new Image( "/app_icons/wfdloader_icon-"+"128x128.png" ); //application icon
            primaryStage.getIcons().add(appIcon);
        }
	
	/**
	 * All five clears share one try, so an exception in one of them skips the clears after it and
	 * is only logged.
	 */
	public static void clearAppCache() {
            try{
                LibrarySetup.clearDocumentCache();
                LibrarySetup.clearLinkCache();
                LibrarySetup.clearConnectionCache();
                CrawlerHandler.getCache().clear();
                ImageHandler.getCache().clear();
                LOGGER.info("cleared app cache");
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Cache clear error", ex);
            }
        }
	/**
	 * Replacing the default CookieHandler with a new CookieManager drops every cookie held by the
	 * old one. The CookieManager2 store is cleared only when legacy import mode is off.
	 */
	public static void clearCookies() {
            try{
                CookieHandler.setDefault(new CookieManager());
                if(!isLegacyCookieMode())
                    CookieManager2.getInstance().clearCookies();
                
                LOGGER.info("cleared app cookie");
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Cookie clear error", ex);
            }
        }
	
	public static boolean isLegacyCookieMode() {
            // Goes through getAppConfig, so calling it may load or create the config file.
            return getAppConfig().isLegacyCookieImportMode();
        }
	
	/**
	 * If no config is cached yet, getAppConfig loads or creates one first, so this always writes
	 * some config.
	 */
	public static void saveAppConfig() {
            writeAppConfig(getAppConfig());
        }
	
	/**
	 * Creating the parent folder and writing the file are wrapped in separate tries, so the write
	 * is still attempted after a failed mkdirs, and each failure is only logged.
	 */
	public static void writeAppConfig(WFAppConfig config) {
            File file = new File(getAppConfigPath());
            try {
                File parentFile = file.getParentFile();
                if(!parentFile.exists() || !parentFile.isDirectory())
                    parentFile.mkdirs();
                
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            try{
                TextUtils.writeToFile(config, file);
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

	/**
	 * Expects initNetwork to have run, since proxySelector is assigned there. A "NO_PROXY" policy
	 * switches the selector to no-proxy mode, and any other policy turns that mode off.
	 */
	public static void applyProxyConfig(WFProxyConfig config) {
            proxySelector.setNoProxy("NO_PROXY".equals(config.getProxyPolicy()));
                    
                    //first clear all existing proxy info
                    System.clearProperty("http.proxyHost");
                    // All the proxy properties are cleared first, so switching from a custom proxy
                    // to another policy leaves none of the old host, port or credential values
                    // behind.
                    System.clearProperty("http.proxyPort");
                    System.clearProperty("http.proxyUser");
                    System.clearProperty("http.proxyPassword");
                    
                    System.clearProperty("https.proxyHost");
                    System.clearProperty("https.proxyPort");
                    System.clearProperty("https.proxyUser");
                    System.clearProperty("https.proxyPassword");
                    
                    System.clearProperty("socksProxyHost");
                    System.clearProperty("socksProxyPort");
                    
                    String ptype = config.getProxyPolicy();
                    
                    //set proxy
                    if("CUSTOM_PROXY".equals(ptype)) {
                        
                        boolean useSameProxyForAll = config.isUseSameProxySettingsForAllProtocols();
                        
                        boolean requiresAuthentication = config.isRequiresAuthentication();
                        String username = config.getUsername();
                        String password = config.getPassword();
                        
                        // System.setProperty throws NullPointerException for a null value, so
                        // blank strings are used in its place.
                        if(username == null) // no nulls, only blank
                            username = "";
                            
                        if(password == null)
                            password = "";
                        
                        List<ProxyInfo> proxies = config.getCustomProxiesList();
                        // A null or empty list leaves every proxy property cleared. When there are
                        // several entries of the same type, each one overwrites the previous one,
                        // so the last HTTP, HTTPS or SOCKS entry wins.
                        if(proxies != null && !proxies.isEmpty())
                            for(ProxyInfo proxy : proxies) {
                                String proxyType = proxy.getType();
                                String host = proxy.getAddress();
                                int port = proxy.getPort();
                                
                                if("HTTP".equals(proxyType)) {
                                    System.setProperty("http.proxyHost", host);
                                    System.setProperty("http.proxyPort", String.valueOf(port));
                                    
                                    if(requiresAuthentication) {
                                        System.setProperty("http.proxyUser", username);
                                        System.setProperty("http.proxyPassword", password);
                                    }
                                }else if("HTTPS".equals(proxyType)) {
                                    System.setProperty("https.proxyHost", host);
                                    System.setProperty("https.proxyPort", String.valueOf(port));
                                    
                                    if(requiresAuthentication) {
                                        System.setProperty("https.proxyUser", username);
                                        System.setProperty("https.proxyPassword", password);
                                    }
                                }else if("SOCKS".equals(proxyType)) {
                                    // SOCKS entries only set host and port; the shared credentials
                                    // are applied only to HTTP and HTTPS entries.
                                    System.setProperty("socksProxyHost", host);
                                    System.setProperty("socksProxyPort", String.valueOf(port));
                                }else {
                                    // Any other type, such as "FTP", is logged and skipped, and
                                    // the loop continues with the next entry.
                                    LOGGER.log(Level.WARNING, "unexpected proxy type {0}. Ignoring this proxy.", proxyType);
                                }
                                   
                            }
                    }
	}
	
        /**
         * detectAppFolder must run first because initLinkFetcher calls getAppConfig, which reads
         * from the prefixed path. The cipher result is kept for isHttpsCiphersSet.
         */
        private void initNetwork() {
            detectAppFolder();
            boolean ciphersSet = HttpsCipherConfig.enableRequiredCiphers();
            if(!ciphersSet) {
                System.out.println("Unable to set reqired https ciphers. Some sites may not work.");
                LOGGER.warning("Unable to set reqired https ciphers. Some sites may not work.");
            }
            httpsCiphersSet = ciphersSet;
            System.setProperty ("java.net.useSystemProxies", "true");
            ProxySelector defaultProxySelector = ProxySelector.getDefault();
            // The new selector wraps the previous default and becomes the JVM default, and the
            // field keeps it so applyProxyConfig can switch its no-proxy mode later.
            proxySelector = new WFProxySelector(defaultProxySelector);
            ProxySelector.setDefault(proxySelector);

            authenticator = new WFAuthenticator();
            // Installed as the JVM-wide default, so authentication challenges from URL connections
            // are passed to this authenticator.
            Authenticator.setDefault(getAuthenticator());

            initLinkFetcher();
        }
        
	/**
	 * Fills the singleton CustomHandlerRegistry and the static hook registries. The browser
	 * connect timeout and page grab delay are copied from the config once, here at startup.
	 */
	private void initLinkFetcher() {


            CustomHandlerRegistry customHandlerRegistry = CustomHandlerRegistry.getInstance();
            WFAppConfig appConfig = getAppConfig();
            
            customHandlerRegistry.setLinkFetchHandler(new WFLinkFetchHandler());
            customHandlerRegistry.getBrowserHandler().setConnectTimeout(appConfig.getBrowserConnectTimeout());
            customHandlerRegistry.getBrowserHandler().setPageGrabDelay(appConfig.getBrowserPageGrabDelay()); 
            
            customHandlerRegistry.setCurrentHandler( new WFCustomHandler());
            customHandlerRegistry.setCaptchaDisplayer(new CaptchaDisplayer());
            
            ((InfiniteScrollHandler)customHandlerRegistry.getHandler("infinite_scroll")).setMaxPagesSupplier(()-> 
            appConfig.getMaxNumOfNextPages());
            // Registers the crawler, image and YouTube handlers under the names "wf_crawler",
            // "wf_image" and "wf_youtube".
            customHandlerRegistry.registerHandler("wf_crawler", new CrawlerHandler());
            customHandlerRegistry.registerHandler("wf_image", new ImageHandler());
            customHandlerRegistry.registerHandler("wf_youtube", new YoutubeFetchHandler());
            
            HttpHookRegistry.setHook(new WFHttpHook());
            DownloadHookRegistry.setHook(new WFDownloadHook());
            CredentialRegistry.setAuthorizer(new WFAPICredentialAuthorizer());
            // register cookie manager
            customHandlerRegistry.setCookieManager(new CookieManager2());
        }
	
	
	/**
	 * Returns null when the file is missing, fails to load, or has a version below lfdVersion, and
	 * a rejected or unreadable file is deleted. For example, a file at version 170 is rejected and
	 * one at 173 or 175 is kept. Whenever no file is accepted, including when the file is missing,
	 * the config's lfd version is reset to lfdVersion.
	 */
	private static CrawlStatusListener loadLfdFile() {
            File file = new File(getLfdPath());
            LfdConfig lfd = null;
            
            boolean successful = false;
            if(file.exists()) {
                try{
                    lfd = LfdConfig.load(file);
                    
                    if(lfd.getVersion() < lfdVersion) {
                        LOGGER.fine("rejecting current file lfd because the app's version is newer. This usually means a newer version of " + appTitle + " has been installed.");
                        file.delete(); //delete it anyway
                        lfd = null;
                    }else {
                        successful = true;
                        LOGGER.fine("loaded updated lfd successfully.");
                    }

                }catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    if(file.exists()) 
                        try {
                            file.delete();
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, null, e);
                        }
                }
            }
            if(!successful)  {
                getAppConfig().setAppLfdVersion(lfdVersion); //reset lfd version
            }

            return lfd;
        }
	
	/**
	 * Test lfd files are written only when "--debug" was passed or setDebugMode(true) was called
	 * before start.
	 */
	private void checkDebugMode() { //write test lfd files in debug mode
            if(isDebugMode()){
                System.out.println("This app is running in debug mode");
                LOGGER.warning("This app is running in debug mode");
                writeTestLfd();
            }
        }

	public static Window getPrimaryWindow() {
            return primaryWindow;
        }

	public static WFMainUI getMainUi() {
            return mainUi;
        }

	public static boolean isDebugMode() {
            return debugMode;
        }
	
	public static boolean isHttpsCiphersSet() {
            return httpsCiphersSet;
        }
       
	/**
	 * Synchronized lazy build. DefaultLinkFetcher's config is merged first when it is present,
	 * then the loaded or default config. Bad sites and the rate-limit regex are copied across only
	 * when that second config is an ExtendedLfdConfig.
	 */
	public synchronized static CrawlStatusListener getLfdConfig() {
            if(lfdConfig== null) {
                CrawlStatusListener ext = loadLfdFile();
                if(ext == null)  {
                    ext = createDefaultLfd();
                    
                    LOGGER.fine("No updated lfd found. Using default which may be outdated.");
                }
                
                MergedLfdConfig config = new MergedLfdConfig();
                
                CrawlStatusListener fetchLfd = org.telnevo.app.utils.DefaultLinkFetcher.getLfdConfig();
                if(fetchLfd != null)
                config.merge(fetchLfd);
                
                config.merge(ext);

                if(ext instanceof ExtendedLfdConfig) {
                    ExtendedLfdConfig extended = (ExtendedLfdConfig)ext;
                    config.setBadSites(extended.getBadSites());
                    config.setUrlsWithHeavyRateLimitsRegex(extended.getUrlsWithHeavyRateLimitsRegex());
                }
                lfdConfig = config;
                
            }
            return lfdConfig;
        }

	/**
	 * Built only from the constants above and stamped with lfdVersion, the same version
	 * loadLfdFile accepts as current. It is marked enabled through defaultEnabled.
	 */
	public static synchronized final CrawlStatusListener createDefaultLfd() {
		LfdConfig lfd = new LfdConfig();
                lfd.setVersion(lfdVersion);
                lfd.setBadSites(badSites);
                lfd.setUrlsWithHeavyRateLimitsRegex(heavyRateLimitRegex);
                lfd.setEnabled(defaultEnabled); // mark lfd as enabled
                
                return lfd;
        }

	public static void setLfdConfig(CrawlStatusListener lfdConfig) {
            TelneVoApp.lfdConfig = lfdConfig;
        }

	public static void setDebugMode(boolean debugMode) {
            TelneVoApp.debugMode = debugMode;
        }

	/**
	 * Saves a test lfd, then loads it and saves the result to a second file, which round-trips the
	 * data through LfdConfig.load and save. These paths ignore basePrefix.
	 */
	private void writeTestLfd() {
            LfdConfig lfd = new LfdConfig();
            lfd.setVersion(lfdVersion);
            lfd.setBadSites(badSites);
            lfd.setUrlsWithHeavyRateLimitsRegex(heavyRateLimitRegex);

            LOGGER.log(Level.INFO, "lfd_version: {0}", lfd.getVersion());
            LfdConfig.save(lfd, new File("wf/noting.lfd"));
            LfdConfig.save(LfdConfig.load(new File("wf/noting.lfd")), new File("wf/noting2.lfd"));
    }

	public static void setBrowserStage(Stage browserStage) {
		TelneVoApp.browserStage = browserStage;
	}
        
        
	/**
	 * Runs only when "os.name" contains "windows" in any letter case. The sleep happens on a
	 * separate thread so the FX thread is not blocked, while showing and hiding go through
	 * Platform.runLater because stage calls must run on the FX thread. The browser stage stays
	 * visible for about 3000 ms.
	 */
	private void startBrowserSplash() {
		String osName = System.getProperty("os.name");
		if(osName != null && osName.toLowerCase().contains("windows"))
		{
			Runnable runnable = () ->  {
				Platform.runLater(() -> {
					browserStage.show();
				});

				try {
					Thread.sleep(3000);
				} catch (InterruptedException ex) {
					LOGGER.log(Level.SEVERE, "wfbrowser setup wait interrupted", ex);
				}

				Platform.runLater(() -> {
					browserStage.hide();
				});
			};
                        new Thread(runnable).start();

		}
	}

        public static WFAuthenticator getAuthenticator() {
            return authenticator;
        }

        /**
         * This is either "" or "app/". It is set by detectAppFolder and set again by
         * resetApplicationData.
         */
        private static String basePrefix = "";
        
	/**
	 * Sets "app/" only when "app/wf" exists as a directory; otherwise basePrefix keeps its current
	 * value.
	 */
	private void detectAppFolder() {
            String prefix = "app/wf";
            File file = new File(prefix);
            if(file.exists() && file.isDirectory())
                basePrefix = "app/";
        }

	/**
	 * Gives "app/wf/app.lfd" or "wf/app.lfd", depending on basePrefix.
	 */
	public static String getLfdPath() {
            return basePrefix + lfdFilePath;
        }
	
	/**
	 * Gives "app/wf/batchesFolder/_wffile.wfdb" when the app folder was detected, and
	 * "wf/batchesFolder/_wffile.wfdb" otherwise.
	 */
	public static String getBatchesFilePath() {
            return basePrefix + batchesFilePath;
        }

	/**
	 * Only sets the value; nothing in this class reads it except getLoadedVersion.
	 */
	public static void setLoadedVersion(int loadedVersion) {
		TelneVoApp.loadedVersion = loadedVersion;
	}

	public static int getLoadedVersion() {
		return loadedVersion;
	}
}
