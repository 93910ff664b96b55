package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * Root element for the exported PLF code configs
 */
@ConfigBean
public class PLFCodeConfigExport extends ConfigExport<PLFCodeConfig>
{

}
