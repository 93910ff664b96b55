// Stand-in for the outside library org.telnevo.lib (not served by any registry): the listeners of one fetcher.
// Each event is passed on under every name LinkFindListener has for it. A Relay is the listener a
// fetcher hands to a fetcher it runs inside its own search: it passes links, statuses, visits and
// errors back (each once, however many names the inner fetcher calls) and keeps the inner end
// error, so the outer fetcher reports one start and one end of its own.
package org.telnevo.lib.linkfetcher.fetch;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;

public class ListenerHub {

    private final List<LinkFindListener> listeners = new CopyOnWriteArrayList<>();

    public void add(LinkFindListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Replaces all listeners by this one (none for null). */
    public void set(LinkFindListener listener) {
        listeners.clear();
        add(listener);
    }

    public void started(String url) {
        for (LinkFindListener l : listeners) {
            l.onStart(url);
            l.onSearchStarted(url);
        }
    }

    public void found(WebLink link) {
        for (LinkFindListener l : listeners) {
            l.onLinkFound(link);
            l.onLinkCollected(link);
            l.onLinkText(link.getAddress());
        }
    }

    public void visited(WebLink page) {
        for (LinkFindListener l : listeners) {
            l.onLinkVisited(page);
            l.onLinkCrawled(page);
            l.onPageCrawled(page);
            l.onLinkChecked(page);
        }
    }

    public void pageFinished(String pageUrl) {
        for (LinkFindListener l : listeners) {
            l.onPageFinished(pageUrl);
        }
    }

    public void skipped(WebLink link) {
        for (LinkFindListener l : listeners) {
            l.onLinkSkipped(link);
        }
    }

    public void status(String message) {
        for (LinkFindListener l : listeners) {
            l.onStatus(message);
            l.onMessage(message);
        }
    }

    public void scroll(String update) {
        for (LinkFindListener l : listeners) {
            l.onScrollEvent(update);
        }
    }

    public void error(Exception e) {
        for (LinkFindListener l : listeners) {
            l.onError(e);
            l.onException(e);
        }
    }

    /** success false comes with the error that ended the search. */
    public void ended(String url, boolean success, Exception e) {
        for (LinkFindListener l : listeners) {
            l.onFinish(url, success, e);
            l.onComplete(url, success, e);
            l.onSearchComplete(url, success, e);
            l.onSearchCompleted(url, success, e);
        }
    }

    /** A listener for an inner fetcher; its links go to linkSink, the rest to this hub. */
    public Relay relay(Consumer<WebLink> linkSink) {
        return new Relay(linkSink);
    }

    public class Relay implements LinkFindListener {

        private final Consumer<WebLink> linkSink;
        private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        private volatile Object lastVisited;
        private volatile String lastStatus;
        private volatile Exception endError;

        private Relay(Consumer<WebLink> linkSink) {
            this.linkSink = linkSink;
        }

        /** The error the inner fetcher ended with, or null. */
        public Exception getEndError() {
            return endError;
        }

        /** True once the link was passed on (links are passed once). */
        public synchronized boolean isSeen(WebLink link) {
            return seen.contains(link);
        }

        private void link(WebLink link) {
            synchronized (this) {
                if (!seen.add(link)) {
                    return;
                }
            }
            linkSink.accept(link);
        }

        private void visit(WebLink page) {
            if (page != lastVisited) {
                lastVisited = page;
                visited(page);
            }
        }

        private void say(String message) {
            if (message != null && !message.equals(lastStatus)) {
                lastStatus = message;
                status(message);
            }
        }

        /** Passes the error on unless it was passed on already. */
        void fail(Exception e) {
            synchronized (this) {
                if (!seen.add(e)) {
                    return;
                }
            }
            error(e);
        }

        private void end(boolean success, Exception e) {
            if (!success || e != null) {
                endError = e;
            }
        }

        @Override
        public void onLinkFound(WebLink link) {
            link(link);
        }

        @Override
        public void onLinkCollected(WebLink link) {
            link(link);
        }

        @Override
        public void onLinkVisited(WebLink link) {
            visit(link);
        }

        @Override
        public void onLinkCrawled(WebLink webLink) {
            visit(webLink);
        }

        @Override
        public void onPageCrawled(WebLink pageLink) {
            visit(pageLink);
        }

        @Override
        public void onLinkChecked(WebLink link) {
            visit(link);
        }

        @Override
        public void onPageFinished(String pageUrl) {
            pageFinished(pageUrl);
        }

        @Override
        public void onLinkSkipped(WebLink link) {
            skipped(link);
        }

        @Override
        public void onStatus(String currentURL) {
            say(currentURL);
        }

        @Override
        public void onMessage(String message) {
            say(message);
        }

        @Override
        public void onScrollEvent(String update) {
            scroll(update);
        }

        @Override
        public void onError(Exception e) {
            fail(e);
        }

        @Override
        public void onException(Exception exception) {
            fail(exception);
        }

        @Override
        public void onFinish(String sourceURL, boolean success, Exception e) {
            end(success, e);
        }

        @Override
        public void onComplete(String url, boolean success, Exception e) {
            end(success, e);
        }

        @Override
        public void onSearchComplete(String url, boolean success, Exception e) {
            end(success, e);
        }

        @Override
        public void onSearchCompleted(String url, boolean completed, Exception err) {
            end(completed, err);
        }
    }
}
