/*
 * Holds an old and a new location as JavaFX string properties, exposed only through plain String
 * getters and setters.
 */
package org.telnevo.app.objects;

import javafx.beans.property.SimpleStringProperty;

import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class LocationPair {

    private SimpleStringProperty oldLocation = new SimpleStringProperty();
    private SimpleStringProperty newLocation;

    /**
     * Delegates with two nulls, so both properties exist but hold null.
     */
    public LocationPair() {
        this(null, null);
    }

    /**
     * Each property is created before it is set, so the setters never run on a null property.
     */
    public LocationPair(String oldLocation, String newLocation) {
        this.oldLocation.set(oldLocation);
        this.newLocation = new SimpleStringProperty();
        this.newLocation.set(newLocation);
    }

    public String getOldLocation() {
        return oldLocation.get();
    }

    public void setOldLocation(String oldLocation) {
        this.oldLocation.set(oldLocation);
    }

    public String getNewLocation() {
        return newLocation.get();
    }

    public void setNewLocation(String newLocation) {
        this.newLocation.set(newLocation);
    }

}
