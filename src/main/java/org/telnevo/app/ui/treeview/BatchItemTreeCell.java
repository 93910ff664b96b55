/*
 * Shows a download batch in a tree with a 16x16 status icon and the batch's toString text. Each
 * cell owns one listener. On every update that listener is removed from the batch the cell showed
 * before and added to the new batch, so only the visible batch drives the cell. Start, finish and
 * update events refresh the icon. The change is moved onto the JavaFX thread when an event arrives
 * on another thread. Null and root batches get no listener and a blank icon.
 */
package org.telnevo.app.ui.treeview;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.misc.WFUIUtils;

public class BatchItemTreeCell extends TreeCell<WFDownloadBatch> {

    private static final boolean DEBUG_FLAG = false;

    private static final Image iconRunning = new Image("/app_icons/boxes-green-16x16.png", false);
    private static final Image iconStopped = new Image("/app_icons/boxes-red-16x16.png", false);
    private static final Image iconIdle = new Image("/app_icons/boxes-16x16.png", false);
	/**
	 * The 48x48 animation appears at 16x16 because the constructor fixes the image view's fit
	 * size.
	 */
	private static final Image iconBusy = new Image("/app_icons/box_anim-48x48.gif", false); 

	private ImageView imageView = new ImageView();
	/**
	 * One instance is reused for every batch the cell shows, so removeListener gets the same
	 * object that was added.
	 */
	private WFDownloadBatch.BatchListener batchListener;

	public BatchItemTreeCell() {
		this.imageView.setFitWidth(16);
		this.imageView.setFitHeight(16);

		setGraphic(this.imageView);
        createListener();
	}

	public void refreshItem(WFDownloadBatch batch, boolean empty) {
	    // This must run before super.updateItem, while getItem() still returns the old batch.
	    // Otherwise the old batch would keep this cell's listener.
	    detachListener();
	    attachListener(batch, empty);

	    super.updateItem(batch, empty);
	    if (!empty && batch != null) {

	        setText(batch.toString());

	    } else {
	        setText(null);
	    }
	}

	private void createListener() {
	    this.batchListener = new WFDownloadBatch.BatchListener() {

	        @Override public void onUpdateStarted(WFDownloadBatch batch) { refreshIcon(batch);}
	        @Override public void onUpdateFinished(WFDownloadBatch batch) { refreshIcon(batch); }
	        @Override public void onStarted(WFDownloadBatch batch, int i) { refreshIcon(batch); }
	        @Override public void onFinished(WFDownloadBatch batch, int i, int j, int k) { refreshIcon(batch); }
	        @Override public void onProgress(WFDownloadBatch batch, int i, int j, int k) { }
	        @Override public void onItemsRemoved(WFDownloadBatch batch, List<WFDownloadItem> items) { }
	        @Override public void onItemsAdded(WFDownloadBatch batch, List<WFDownloadItem> items) { }
	        @Override public void onItemsCleared(WFDownloadBatch batch) { }
	        @Override public void onConcurrencyChanged(WFDownloadBatch batch, int i, int j) { }

	    };
	}

	private void detachListener() {
	    WFDownloadBatch m = getItem();

	    if (!WFUIUtils.isNullOrRoot(m)) {
	        m.removeListener(this.batchListener);
	    }
	}

	private void attachListener(WFDownloadBatch batch, boolean empty) {
	    if (!empty && !WFUIUtils.isNullOrRoot(batch)) {
	        // The if-absent add keeps repeated updates for the same batch from registering the
	        // listener twice.
	        batch.addListenerIfAbsent(batchListener);
	    }

	    // The icon is refreshed even for empty or null items, and applyIcon then clears it.
	    refreshIcon(batch);
	}

    private void refreshIcon(WFDownloadBatch batch) {
        // Batch events can arrive on worker threads, but the image view may only be changed on the
        // FX thread.
        if (Platform.isFxApplicationThread()) {
        
            applyIcon(batch);
        
        } else {
        
            Platform.runLater(() -> applyIcon(batch));
        }
    }

    private void applyIcon(WFDownloadBatch batch) {
        if (WFUIUtils.isNullOrRoot(batch)) {
        
            this.imageView.setImage(null);
        
            return;
        }

        // Suspended is checked before running, so a batch that reports both shows the busy
        // animation.
        if (batch.isSuspended()) {
            this.imageView.setImage(iconBusy);
        } else if (batch.isRunning()) {
            this.imageView.setImage(iconRunning);
        } else {
            this.imageView.setImage(iconIdle);
        }
    }

    @Override
	public void updateItem(final WFDownloadBatch item, final boolean empty) {
	    refreshItem(item, empty);
	}
}
