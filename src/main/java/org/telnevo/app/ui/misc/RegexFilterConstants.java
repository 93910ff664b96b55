/*
 * Holds regular-expression source strings for classifying links: image file URLs, image host
 * pages, thumbnail URLs, and social, search or forum instance pages. Each multi-pattern constant
 * joins its alternatives with "|" into one expression, so a single match test covers every listed
 * host. The constants are plain strings; none is compiled in this class.
 */
package org.telnevo.app.ui.misc;

import java.util.Arrays;

public final class RegexFilterConstants {
    /**
     * Case-insensitive image extension that must be followed by the end of the text, a "#" or a
     * "?", so "photo.PNG?size=2" matches while "photo.png.html" does not.
     */
    public static final String IMAGE_FILE_PATTERN =
        "(?i)\\.(jpg|jpeg|gif|png|bmp|webp)($|#|\\?)";

    /**
     * Each alternative matches one host-specific path shape; escaped dots and slashes are literal,
     * while unescaped dots still match any character.
     */
    public static final String IMAGE_HOST_PATTERN = String.join("|", Arrays.asList(
        "\\.imagevenue\\.\\w+\\/img.php\\?image=[\\w_-]+\\.\\w+",
        "imagevenue.com\\/view\\/o\\/",
        "\\/\\/imagetwist\\.\\w+\\/\\w+\\/.+?\\.\\w+",
        "pixhost.to\\/show\\/"
    ));

    /**
     * Several alternatives require "_t", "th_", ".th." or ".md." before the extension or a thumbs
     * path segment, and those ending in "$" only match when the extension ends the text.
     */
    public static final String THUMBNAIL_HOST_PATTERN = String.join("|", Arrays.asList(
        "\\/thumbs(\\d+)?\\.imgbox",
        "t\\.imgbox\\.\\w+\\/",
        "\\w+\\/pimpandhost.+_s\\.\\w+$",
        "\\.imagetwist\\.\\w+\\/th\\/",
        "\\.vipr\\.im\\/th\\/",
        "thumbnails(\\d+)?\\.imagebam.\\w+",
        "\\.imagevenue\\.\\w+\\/\\w+\\/th_[\\w_-]+\\.\\w+",
        "free\\.cdn\\.to\\/[\\w_-]+\\/_\\w+\\.\\w+$",
        "\\.pixhost.to\\/thumbs\\/",
        "imagezilla\\.\\w+\\/thumbs",
        "image-bugs.com/images/\\d+/.+\\.th\\.\\w+$",
        "imgshare.io/images/\\d+/.+\\.(th|md)\\.\\w+$",
        "imagehosting.biz/images/\\d+/.+\\.(th|md)\\.\\w+$",
        "imgrpost.com/images/\\d+/.+\\.(th|md)\\.\\w+$",
        "imgpile\\.com\\/images.+?\\.(th|md)\\.\\w+$",
        "t\\.imx\\.to\\/t|imx.to\\/u\\/t",
        "imageshack\\.\\w+\\/v2\\/[^\\/]+\\/c\\/.+",
        "imageshack\\.\\w+/scaled/(medium|small)/",
        "/i\\.beeimg\\.\\w+/images/thumb/",
        "cdn\\.imgchest.com/files/thumb/.+\\.\\w+$",
        "i\\.itsosticky\\.com/[^/]+_t\\.\\w+$",
        "\\w+\\.turboimg\\.net/t/.+?\\.\\w+$",
        "\\w+.imgspice\\.com/i/\\d+/[^/]+_t\\.\\w+$"
    ));

    public static final String SOCIAL_SITE_PATTERN = String.join("|", Arrays.asList(

        // Profiles on twitter, instagram, facebook and pinterest

        "https?://(\\w+\\.)?(twitter|instagram|facebook|pinterest)\\.\\w+/[^/]+(/|#|\\?)*?$",

        // Instagram channel, reels and follow pages

         "https?://(\\w+\\.)?instagram\\.\\w+/[^/]+/(channel|reels|follow)",

        // Reddit subreddits and user pages

        "https?://(\\w+\\.)?(reddit)\\.\\w+/(r|u|user)/[^/]+(/|#|\\?)*?$",

        // Tumblr blog roots

        "https?://([\\w-_]+\\.)(tumblr)\\.\\w+(/|#|\\?)*?$",

        // Pinterest share links

        "https?://(\\w+\\.)?(pinterest)\\.\\w+/pin/create/button/",

        // VK share links

        "https://vk.com/share.php",

        // Tumblr share links

        "https://www.tumblr.com/share/link",

        //search engine

        "https?://(\\w+\\.)?(google|bing|yandex|duckduckgo|yahoo)\\.\\w+",

        // YouTube channel pages

        "https?://(www.)?youtube.[^/]+/(c(hannel)?/.+|@)",

        // Bluesky pages other than posts

        "https?://bsky.(app|social)/(.(?!/post/))+$",

        // Mastodon instances

        (
            //instance host prefix
            "https?://"

            //list of instances
            + "mastodon.social|mstdn.social|mastodon.world|mastodon.online|mas.to|mastodonapp.uk|universeodon.com|social.vivaldi.net|"
            + "c.im|mstdn.party|det.social|ohai.social|toot.community|masto.nu|nerdculture.de|ieji.de|toot.io|mstdn.plus|"
            + "persiansmastodon.com|stranger.social|cupoftea.social|famichiki.jp|fairy.id|convo.casa|expressional.social|"
            + "toot.funami.tech|opalstack.social|cr8r.gg|sself.co|sakurajima.moe|mstdn.dk|wehavecookies.social|tooters.org|beekeeping.ninja|mstdn.business|"
            + "mastodon.com.pl|opencoaster.net|birdon.social|squawk.mytransponder.com|mastodon-uk.net|masto.yttrx.com|"
            + "hear-me.social|planetearth.social|fairmove.net|mastodon.sdf.org|masto.ai|mindly.social|theblower.au|geekdom.social|blorbo.social|lor.sh|"
            + "fandom.ink|mas.town|libretooth.gr|toot.site|norcal.social|is.nota.live|social.bau-ha.us|friendsofdesoto.social|esq.social|lounge.town|"
            + "mountains.social|maly.io|toots.nu|raphus.social|mastodon.cipherbliss.com|x0r.be|mastodon.africa|cwb.social|cultur.social|camp.smolnet.org|"
            + "paktodon.asia|tictoc.social|growers.social|mastodon.babb.no|computerfairi.es|learningdisability.social|wobbl.xyz"

            //excluded paths
            + "/(.(?!/\\d{16}))+$"
        ),

        // Lemmy instances

        (
            //list of instances
            "https?://lemmy.world|lemmy.today|lemmy.ml|lemmy.dbzer0.com|beehaw.org|lemmy.ca|lemmy.eco.br|lemmy.ca|lemmy.cafe|lemm.ee|lemmy.org|"
            + "lemmy.pizza|lemmy.tf|lemmy.wtf|lemmy.nz|lemmy.ca|lemmy.kya.moe|lemmy.ca|lemmy.film|lemmy.onlylans.io"

            //excluded paths
            + "/(?!post/).+"
        )

    ));
}
