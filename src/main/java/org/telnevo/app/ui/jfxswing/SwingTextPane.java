/*
 * Wraps a Swing JTextPane in a JavaFX SwingNode, optionally turning off line wrapping so long
 * lines scroll horizontally.
 */
package org.telnevo.app.ui.jfxswing;

import java.awt.BorderLayout;
import java.awt.Insets;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.EventType;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class SwingTextPane extends SwingNode{
	
	private JTextPane textPane;
	private JScrollPane scrollPane;
	private JPanel panel;
	private boolean noWrap = false;
	
	public SwingTextPane() {
		initialize();
	}
	
	public SwingTextPane(boolean noWrap) {
		this.noWrap = noWrap;
		initialize();
	}
	
	private void initialize()
	{
		textPane = noWrap ? createTextPane() : new JTextPane();
		scrollPane = new JScrollPane(textPane);
		
		panel = new JPanel(new BorderLayout());
		panel.add(scrollPane);

		SwingUtilities.invokeLater(() -> {
		
			setContent(panel);
			
		});
		
		addEventHandler(EventType.ROOT, event -> {
			
			event.consume();
			
		});
		
		// On Unix-like systems a click first requests JavaFX focus for this node, then Swing focus
		// for the text pane on the event thread.
		if(isLinux()) {
			System.out.println("is linux");
			setOnMouseClicked(e -> {
				Platform.runLater(this::requestFocus);
				SwingUtilities.invokeLater(textPane::requestFocusInWindow);
			});
		}
	}
	
	/**
	 * Matches on the lowercased os.name: "Linux" contains "linux", a name with "Unix" contains
	 * "nix", while "Windows 10" matches none.
	 */
	private boolean isLinux() {
	    String os = System.getProperty("os.name").toLowerCase();
	    return (os.contains("nix") || os.contains("linux") || os.contains("aix"));
	}
	
	public JTextPane getTextPane()
	{
		return textPane;
	}
	
	public String getText() {
		return textPane.getText();
	}
	
	public void setText(String text) {
		textPane.setText(text);
	}
	
	public void setMargin(int top, int left, int bottom, int right) {
		textPane.setMargin(new Insets(top, left, bottom, right));
	}
	
	private JTextPane createTextPane()
	{
		return new JTextPane()
		{
			// Tracks the viewport width, and so wraps, only while the preferred width fits the
			// parent viewport; at 900 px preferred in a 600 px viewport it returns false and the
			// pane scrolls horizontally.
			@Override
		    public boolean getScrollableTracksViewportWidth()
		    {
		        return getUI().getPreferredSize(this).width
		            <= getParent().getSize().width;
		    }
		};
	}
}
