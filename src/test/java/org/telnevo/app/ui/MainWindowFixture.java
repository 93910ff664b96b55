package org.telnevo.app.ui;

import javafx.stage.Stage;

import org.telnevo.app.FxTestSupport;
import org.telnevo.app.TelneVoApp;

/** Starts the program's main window once per test JVM, the way TelneVoApp.start does. */
final class MainWindowFixture {

    private MainWindowFixture() {
    }

    static synchronized WFMainUI mainUi() throws Exception {
        if (TelneVoApp.getMainUi() == null) {
            FxTestSupport.onFx(() -> {
                new TelneVoApp().start(new Stage());
                return null;
            });
        }
        return TelneVoApp.getMainUi();
    }
}
