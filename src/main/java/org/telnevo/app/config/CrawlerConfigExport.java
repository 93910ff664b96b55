package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * Root element for the exported crawler configs
 */
@ConfigBean
public class CrawlerConfigExport extends ConfigExport<CrawlerConfig>
{

}
