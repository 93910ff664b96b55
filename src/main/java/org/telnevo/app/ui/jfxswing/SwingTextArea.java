/*
 * Wraps a scrollable Swing JTextArea in a JavaFX SwingNode, exposing the area plus simple text and
 * margin helpers.
 */
package org.telnevo.app.ui.jfxswing;

import java.awt.BorderLayout;
import java.awt.Insets;

import javafx.embed.swing.SwingNode;
import javafx.event.EventType;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SwingTextArea extends SwingNode{
	
	private JTextArea textArea;
	private JScrollPane scrollPane;
	private JPanel panel;
	
	public SwingTextArea() {
		initialize();
	}
	
	private void initialize()
	{
		textArea = new JTextArea();
		scrollPane = new JScrollPane(textArea);
		panel = new JPanel(new BorderLayout());
		panel.add(scrollPane);

		// setContent is queued on the Swing event thread, so the panel appears only once that task
		// runs.
		SwingUtilities.invokeLater(() -> {
		
			setContent(panel);
			
		});
		
		// Consuming every event of the ROOT type in the bubbling phase stops JavaFX events on this
		// node from reaching handlers on its parents.
		addEventHandler(EventType.ROOT, event -> {

			event.consume();
		});
	}
	
	public JTextArea getTextArea()
	{
		return textArea;
	}
	
	public String getText() {
		return textArea.getText();
	}
	
	public void setText(String text) {
		textArea.setText(text);
	}
	
	public void clear() {
		textArea.setText(null);
	}
	
	public void setMargin(int top, int left, int bottom, int right) {
		textArea.setMargin(new Insets(top, left, bottom, right));
	}
}
