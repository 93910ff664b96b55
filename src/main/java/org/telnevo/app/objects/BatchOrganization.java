/*
 * Turns the JavaFX batch tree into a plain nested list of categories and batches that can be
 * stored. fromTree takes the first child of the root whose type is PARENT_BATCH and walks its
 * children in tree order. Category nodes become Category entries with id and name, and
 * addItemsToCategory recurses into their children to any depth. Batch nodes become Batch entries
 * holding only the id. Any other node type below the parent aborts the whole conversion with an
 * exception, so no partial result is returned.
 */
package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;
import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class BatchOrganization {

    private List<Entry> entries;
    

    public static BatchOrganization fromTree(TreeView<WFTreeNode> treeView) {
        TreeItem<WFTreeNode> rootNode = treeView.getRoot();
        ObservableList<TreeItem<WFTreeNode>> rootChildren = rootNode.getChildren();
        
        
        // Other root children of any type are skipped, and only the first PARENT_BATCH child is
        // used; later ones are ignored.
        TreeItem<WFTreeNode> parentNode = null;
        for(TreeItem<WFTreeNode> itemn : rootChildren) {
            if( itemn.getValue().getType() == WFTreeNodeType.PARENT_BATCH ) {
                parentNode = itemn;
                break;
            }
        }
        
        // A root with no children, or with no PARENT_BATCH child, can't be converted at all.
        if( parentNode == null ) {
            throw new IllegalArgumentException("Could not find the batch parent that holds all batches in the tree");
        }
        
        ObservableList<TreeItem<WFTreeNode>> batchChildren = parentNode.getChildren();
        BatchOrganization bo = new BatchOrganization();
        List<Entry> botl = new ArrayList<>();
        
        for(TreeItem<WFTreeNode> itemn : batchChildren) {
            WFTreeNode wftn = itemn.getValue();
            WFTreeNodeType type = wftn.getType();
            
            // The top level and each category level use the same two-branch rule, so a tree shaped
            // root > parent > category A > batch 7 gives entries [Category A with entries [Batch
            // 7]].
            if( type == WFTreeNodeType.CATEGORY ) {
                Category c = new Category();
                c.setId(wftn.getId());
                c.setName(wftn.getName());
                botl.add(c);
                
                ObservableList<TreeItem<WFTreeNode>> categoryNodeChildren = itemn.getChildren();
                // Only addItemsToCategory sets a category's entries, so a category with no child
                // nodes keeps a null entries list rather than an empty one.
                if( categoryNodeChildren != null && !categoryNodeChildren.isEmpty() ) {
                    addItemsToCategory(c, categoryNodeChildren);
                }
                
            } else if( type == WFTreeNodeType.BATCH ) {
                Batch b = new Batch();
                b.setId(wftn.getId());
                botl.add(b);
                
            } else {
                // Throwing here discards the entries built so far, because bo only receives its
                // list after the loop finishes.
                throw new UnsupportedOperationException("Unsupported node type encountered = " + type);
            }
        }
        
        bo.setEntries(botl);
        
        return bo;
    }
    
    /**
     * Replaces the category's entries with a new list before filling it, and recurses once per
     * level of nested categories, so recursion depth equals nesting depth.
     */
    private static void addItemsToCategory(Category parentCategory, ObservableList<TreeItem<WFTreeNode>> categoryNodeChildren) {
        parentCategory.setEntries(new ArrayList<BatchOrganization.Entry>());
        List<Entry> es = parentCategory.getEntries();
        
        for(TreeItem<WFTreeNode> itemn : categoryNodeChildren) {
            WFTreeNode wftn = itemn.getValue();
            WFTreeNodeType type = wftn.getType();
            
            if( type == WFTreeNodeType.CATEGORY ) {
                Category c = new Category();
                c.setId(wftn.getId());
                c.setName(wftn.getName());
                es.add(c);
                
                ObservableList<TreeItem<WFTreeNode>> categoryNodeChildren2 = itemn.getChildren();
                if( categoryNodeChildren2 != null && !categoryNodeChildren2.isEmpty() ) {
                    addItemsToCategory(c, categoryNodeChildren2);
                }
                
            } else if( type == WFTreeNodeType.BATCH ) {
                Batch b = new Batch();
                b.setId(wftn.getId());
                es.add(b);
                
            } else {
                throw new UnsupportedOperationException("Unsupported node type encountered = " + type);
            }
        }
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }
    
    

    /**
     * Each Entry implementation returns one fixed constant, so readers can tell a category from a
     * batch without instanceof.
     */
    public static enum EntryType {
        CATEGORY,
        BATCH;
    }

    
    @ConfigBean
    public static interface Entry {
        
        public EntryType getType();
    }
    
    
    @ConfigBean
    public static class Category implements Entry {

        private long id;
        private String name;
        /**
         * Null when the category had no child nodes in the tree, as explained in fromTree.
         */
        private List<Entry> entries;

        @Override
        public EntryType getType() {
            return EntryType.CATEGORY;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public void setEntries(List<Entry> entries) {
            this.entries = entries;
        }
        
        

    }

    
    
    @ConfigBean
    public static class Batch implements Entry {

        private long id;

        @Override
        public EntryType getType() {
            return EntryType.BATCH;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        
        
    }

}
