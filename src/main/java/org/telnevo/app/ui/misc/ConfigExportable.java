package org.telnevo.app.ui.misc;

import org.telnevo.app.config.ConfigExport;

/**
 * represents that this type is able to export configurations of type {@link T}
 */
public interface ConfigExportable<T> extends ConfigSaveable<T> {

    /**
     * @return arbitrary configuration/ config export type, just hints that the
     * file being imported from can be successfully imported into current
     * software, nothing more
     */
    public String getType();

    /**
     * @return the file extension, including the fullstop (.)
     */
    public String getFileExtension();

    /**
     * A brief description of what this extension represents
     */
    public String getFilterDescription();

    /**
     * ConfigImportBox also uses the runtime class of the returned object as the target class when
     * parsing import files.
     */
    public ConfigExport<T> newExport();
}
