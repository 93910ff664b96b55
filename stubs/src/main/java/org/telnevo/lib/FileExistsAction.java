// Stand-in for the outside library org.telnevo.lib (not served by any registry): what a download does when
// its target file already exists.
package org.telnevo.lib;

public enum FileExistsAction {
    /** Continue the existing file from its end (a Range request). */
    APPEND_TO_EXISTING_FILE,
    /** Ask the batch listener (DownloadListener.onFileExists); a numbered name when it leaves no answer. */
    ASK_WHAT_TO_DO,
    /** Save under "name (1).ext", "name (2).ext", ... */
    CREATE_NUMBERED_FILENAME,
    /** The download fails. */
    FAIL,
    /** Replace the file. */
    OVERWRITE_EXISTING_FILE
}
