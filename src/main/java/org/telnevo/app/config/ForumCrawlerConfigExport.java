package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * This class will just act as the root element for the exported forum crawler configs
 */
@ConfigBean
public class ForumCrawlerConfigExport extends ConfigExport<ForumCrawlerConfig>
{

}
