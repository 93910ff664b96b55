/*
 * Runs two recurring background jobs on one java.util.Timer: a refresh of the main UI's update
 * manager, and a check of the Java runtime and HTTPS cipher setup. The tasks are built in the
 * constructor but start only when schedule() is called. Both run on the timer's own thread. The
 * check therefore passes its notification to the JavaFX thread through Platform.runLater, whereas
 * the refresh calls the update manager directly from the timer thread.
 */
package org.telnevo.app.ui.misc;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.app.utils.TextUtils;

public class WFScheduledTasks
{
    private final WFMainUI mainUI;
    private final Timer timer;
    private final TimerTask refreshTask;
    private final TimerTask javaCheckTask;

    public WFScheduledTasks(WFMainUI mainUI)
    {
        this.mainUI = mainUI;
        this.timer = new Timer("wf scheduled tasks timer");
        this.refreshTask = createRefreshTask();
        this.javaCheckTask = createJavaCheckTask();
    }

    private TimerTask createRefreshTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                mainUI.getUpdateManager().refresh();
            }
        };
    }

    private TimerTask createJavaCheckTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                boolean javaVersionIssue = TextUtils.isJavaOutdated();
                // True when the HTTPS cipher setup is reported as not set.
                boolean cipherSuiteIssue = !TelneVoApp.isHttpsCiphersSet();

                if (javaVersionIssue || cipherSuiteIssue)
                {
                    // Either problem leads to the same message, shown with a duration argument of
                    // 360,000.
                    Platform.runLater(() -> mainUI.getNotifier().show(
                        "The JAVA you are running this x-platform edition of TelneVo App on is outdated. Please update it or you may encounter problems downloading from some sites.",
                        360_000));
                }
            }
        };
    }

    public void schedule()
    {
        // The first runs come after 30 s and 60 s, then repeat every 43,200,000 ms (12 h) and
        // 86,400,000 ms (24 h). The L suffix keeps the arithmetic in long. Calling schedule() twice
        // throws IllegalStateException because the tasks are already scheduled.
        timer.scheduleAtFixedRate(refreshTask, 30_000, 12L * 60 * 60 * 1_000);
        timer.scheduleAtFixedRate(javaCheckTask, 60_000, 24L * 60 * 60 * 1_000);
    }
}
