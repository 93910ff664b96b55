/*
 * Loads a help page from the classpath into the inherited web view and, once loading succeeds,
 * rewrites relative image sources to point into a localized folder. Only one such listener stays
 * attached: each call removes the one added by the previous call before adding its own.
 */
package org.telnevo.app.ui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

public class HelpView extends HelpViewBase {

    private ChangeListener<Worker.State> pageLoadListener;

    public void loadLocalizedPage(String url, String localizeFolder) {
        String staticContentUrl = getClass().getResource(url).toExternalForm();
        // For a URL of the form jar:<archive>!/<path>, the root keeps everything up to and
        // including the last "!"; for a URL without "!" the root is empty.
        final String resourceRoot = staticContentUrl != null && staticContentUrl.contains("!")
                ? staticContentUrl.substring(0, staticContentUrl.lastIndexOf("!") + 1)
                : "";
        
        WebEngine engine = webView.getEngine();
        // prepare to fix resource links if needed
        if (pageLoadListener != null) {
            engine.getLoadWorker().stateProperty().removeListener(pageLoadListener);
        }
        pageLoadListener = new ChangeListener<Worker.State>() {

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
                        if (newState == Worker.State.SUCCEEDED) {                           
                            // Update the image link  
                            org.w3c.dom.NodeList imgNodeList = engine.getDocument().getElementsByTagName("img");

                            for (int i = 0; i < imgNodeList.getLength(); i++) {
                                org.w3c.dom.html.HTMLImageElement node = (org.w3c.dom.html.HTMLImageElement) imgNodeList.item(i);
                                String currentSrc = node.getSrc();
                                
                                if (!currentSrc.startsWith("jar:") && currentSrc.startsWith("images/")) {
                                    // replace swaps every "images/" in the source. Example: with
                                    // an empty root and localizeFolder "en", images/logo.png
                                    // becomes en/logo.png.
                                    node.setSrc(currentSrc.replace("images/", resourceRoot + localizeFolder + "/"));
                                }
                            }
                            
                        }
                    }
                };
        engine.getLoadWorker().stateProperty().addListener(pageLoadListener);

        webView.getEngine().load(staticContentUrl);
    }
}
