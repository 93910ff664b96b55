/*
 * Provides type-to-search over the batch tree. Pressing a letter, digit or whitespace key in the
 * tree reveals a search field, and every text change collects all nodes whose names contain the
 * text, ignoring case, then selects the first one. The match list and the current index are shared
 * state: each text change rebuilds them, Down/Enter and Up step through them with wraparound, and
 * Escape hides and empties the field. The field is shown by placing it into its original parent
 * pane and hidden by emptying that pane.
 */
package org.telnevo.app.ui.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

import org.telnevo.app.ui.WFMainUI;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;

public class WFTreeSearch {
    
    /**
     * findMatches rebuilds this list in place and returns it, so the text listener and the step
     * methods all read the same list.
     */
    private final List<TreeItem<WFTreeNode>> matches = new ArrayList<>();
    
    private final WFMainUI mainUi;
    private final TextField searchField;
    /**
     * -1 means no match is selected yet.
     */
    private int matchIndex = -1;
    private final Pane resultPane;
    
    public WFTreeSearch(WFMainUI owner, TextField tfSearchText){
        
        this.mainUi = owner;
        this.searchField = tfSearchText;
        // The parent must be captured here, before the clearSearch call at the end of the
        // constructor removes the field; after that, getParent would no longer return the pane.
        this.resultPane = (Pane) searchField.getParent();
        
        searchField.textProperty().addListener((ObservableValue<? extends String> ov, 
                    String t, String t1) -> {
            
            // Empty text yields no matches, so the current tree selection is left unchanged.
            List<TreeItem<WFTreeNode>> mList = findMatches(t1);
            if (!mList.isEmpty()) {
                owner.selectTreeItem(mList.get(0));
                matchIndex = 0;
                searchField.requestFocus();
            }
        });
        
        //offer some more key responses
        searchField.setOnKeyPressed(keyEvent -> {
            
            KeyCode keyCode = keyEvent.getCode();
            if (KeyCode.DOWN == keyCode || KeyCode.ENTER == keyCode) {
                selectNextMatch();
            }
            else if (KeyCode.UP == keyCode) {
                selectPreviousMatch();
            }
            else if (KeyCode.ESCAPE == keyCode) {
                clearSearch();
            }
        });
        
        owner.getBatchTreeNodes().setOnKeyPressed(keyEvent -> {
            KeyCode keyCode = keyEvent.getCode();
            if (keyCode.isLetterKey() || keyCode.isDigitKey() || keyCode.isWhitespaceKey()) {
                keyEvent.getCharacter();
                
                // Clearing the pane first leaves the field as its only child, so re-adding it
                // while it is already shown does not duplicate it.
                resultPane.getChildren().clear();
                resultPane.getChildren().add(tfSearchText);
                
                searchField.requestFocus();
            }
            else{
                if (KeyCode.ESCAPE == keyCode) {
                    clearSearch();
                }
            }
        });
        
        // The search starts out hidden and empty.
        clearSearch();
    }
    
    private void clearSearch(){
        resultPane.getChildren().clear();
        // Clearing the text fires the text listener with empty text, which empties the match list.
        searchField.clear();
    }
    
    private void selectNextMatch(){
        if (matches.isEmpty()) {
            return;
        }
        
        int numMatches = matches.size();
        
        // Wraps past the end; with 3 matches, index 2 becomes 3 and then resets to 0.
        matchIndex++;
        
        if (matchIndex >= numMatches) {
            matchIndex = 0;
        }
        
        mainUi.selectTreeItem(matches.get(matchIndex));
        searchField.requestFocus();
    }
    
    private void selectPreviousMatch(){
        if (matches.isEmpty()) {
            return;
        }
        
        int numMatches = matches.size();
        
        // Wraps before the start; with 3 matches, index 0 becomes -1 and then resets to 2.
        matchIndex--;
        
        if (matchIndex < 0) {
            matchIndex = numMatches - 1;
        }
        
        mainUi.selectTreeItem(matches.get(matchIndex));
        searchField.requestFocus();
    }
    
    /**
     * Finds matches and adds them to the matches list. Also this resets the 
     * match index to -1 for the caller to set to 0 `if` necessary.
     */
    private List<TreeItem<WFTreeNode>> findMatches(String txt) {
        matches.clear();
        matchIndex = -1;
        
        TreeItem<WFTreeNode> root = mainUi.getTreeHandle().getParentBatchItem();
        
        collectMatches(txt, root, matches);
                
        return matches;
    }
    
    /**
     * Walks the tree depth-first and adds each node before its descendants; a matching category is
     * still searched inside, and null or empty text adds nothing.
     */
    private void collectMatches(String txt, TreeItem<WFTreeNode> parent, 
                                                List<TreeItem<WFTreeNode>> aList) {
        if (txt == null || txt.isEmpty()) {
            return;
        }
        
        ObservableList<TreeItem<WFTreeNode>> children = parent.getChildren();
        Iterator<TreeItem<WFTreeNode>> itr = children.iterator();
        while (itr.hasNext()) {
            TreeItem<WFTreeNode> child = itr.next();
            WFTreeNode childNode = child.getValue();
            if (childNode != null) {
                String childName = childNode.getName();
                if (childName != null && childName.toLowerCase()
                        .contains(txt.toLowerCase())) {
                    aList.add(child);
                }
                
                // Only CATEGORY nodes are descended into; other nodes are treated as leaves.
                if (childNode.getType() == WFTreeNodeType.CATEGORY) {
                    collectMatches(txt, child, aList);
                }
            }
        }//inner while loop
    }

    /**
     * Selects only the first depth-first match and stops, without touching the match list or the
     * match index.
     */
    private void selectFirstMatch(String txt) {
        if (txt == null) {
            return;
        }
        
        TreeItem<WFTreeNode> root = mainUi.getTreeHandle().getParentBatchItem();
        ObservableList<TreeItem<WFTreeNode>> children = root.getChildren();
        
        Iterator<TreeItem<WFTreeNode>> itr = children.iterator();
        while (itr.hasNext()) {
            TreeItem<WFTreeNode> child = itr.next();
            WFTreeNode childNode = child.getValue();
            if (childNode == null) {
                continue;
            }
            
            String childName = childNode.getName();
            if (childName != null && childName.toLowerCase().contains(txt.toLowerCase())) {
                mainUi.selectTreeItem(child);
                searchField.requestFocus();
                break;
            }
            
            if (childNode.getType() == WFTreeNodeType.CATEGORY) {
                if (selectMatchIn(txt, child)) {
                    break;
                }
            }
        }//outher while loop

    }
    
    /**
     * Returns true as soon as a node is selected, so every caller up the recursion stops; a
     * matching category is selected without its children being searched.
     */
    private boolean selectMatchIn(String txt, TreeItem<WFTreeNode> parent) {
        if (txt == null) {
            return false;
        }
        
        ObservableList<TreeItem<WFTreeNode>> children = parent.getChildren();

        Iterator<TreeItem<WFTreeNode>> itr = children.iterator();
        while(itr.hasNext()){
            TreeItem<WFTreeNode> child = itr.next();
            WFTreeNode childNode = child.getValue();
            if (childNode != null) {
                String childName = childNode.getName();
                if (childName != null && childName.toLowerCase()
                        .contains(txt.toLowerCase())) {
                    mainUi.selectTreeItem(child);
                    searchField.requestFocus();
                    return true;
                } 
                else if (childNode.getType() == WFTreeNodeType.CATEGORY) {
                    if (selectMatchIn(txt, child)) {
                        return true;
                    }
                }
            }
        } //inner while loop
        
        return false;
    }
    
}//--END--
