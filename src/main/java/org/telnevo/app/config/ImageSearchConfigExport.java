package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * This class will just act as the root element for the export operation
 */
@ConfigBean
public class ImageSearchConfigExport extends ConfigExport<ImageSearchConfig>
{

}
