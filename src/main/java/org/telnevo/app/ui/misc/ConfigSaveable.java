package org.telnevo.app.ui.misc;

import java.util.List;

import javafx.stage.Window;

/**
 * represents that objects of this type type can be listed
 * and items inside it can be enumerated and {@link #applyItem(java.lang.Object) applied}
 * 
 * @param <T> the actual type of items
 */
public interface ConfigSaveable<T> {
	
	public void applyItem(T item);

    /**
     * ConfigImportBox clears and extends this list in place, so it must be mutable.
     */
    public List<T> getItems2();

	public Window getWindow();

    public String getItemClass();
}
