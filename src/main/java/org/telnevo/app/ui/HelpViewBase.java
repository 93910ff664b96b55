/*
 * Base pane for help views: one web view anchored at zero on all four sides, so it fills the 700
 * by 550 preferred pane, with its right-click menu turned off.
 */
package org.telnevo.app.ui;

import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;

public abstract class HelpViewBase extends AnchorPane {

    protected final WebView webView = new WebView();

    public HelpViewBase() {

        super();

        setId("AnchorPane");
        setPrefHeight(550.0);
        setPrefWidth(700.0);

        AnchorPane.setBottomAnchor(webView, 0.0);
        AnchorPane.setLeftAnchor(webView, 0.0);
        AnchorPane.setRightAnchor(webView, 0.0);
        AnchorPane.setTopAnchor(webView, 0.0);
        webView.setContextMenuEnabled(false);
        webView.setDisable(false);
        webView.setPrefHeight(200.0);
        webView.setPrefWidth(200.0);

        getChildren().add(webView);

    }

}
