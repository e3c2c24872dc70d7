package com.jalderel.animation;

import com.gluonhq.charm.glisten.application.MobileApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import server.AnimationServer;

/**
 * Starts the server stand-in on a free port and the program as its launcher does, once per test class.
 */
public abstract class AppTestBase extends FxRobot {

    protected static AnimationServer server;
    protected static Stage stage;

    @BeforeAll
    static void startProgram() throws Exception {
        // Port 0 lets the server take any free port. Each test class starts with an empty
        // temporary store.
        server = AnimationServer.start(0, Files.createTempDirectory("animation-server").toFile());
        // Must be set before the program makes its first request, because ServerUrls reads it on
        // each call.
        System.setProperty("animation.server.url", "http://localhost:" + server.getPort() + "/");
        // Registered before setup, so the program runs in this stage and the tests can read its
        // title.
        stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(AnimationApplication.class);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterAll
    static void stopProgram() throws Exception {
        // The program is closed before the server, so nothing is still calling the server while it
        // stops.
        FxToolkit.cleanupApplication(MobileApplication.getInstance());
        server.stop();
    }

    protected static MobileApplication app() {
        return MobileApplication.getInstance();
    }

    protected static File rootDir() {
        return AnimationApplication.getRootDir();
    }

    /** Runs the call on the JavaFX thread and returns its result. */
    protected static <T> T fx(Callable<T> call) throws Exception {
        // Waits up to 10 s. An exception thrown by the call comes back wrapped in an
        // ExecutionException.
        T result = WaitForAsyncUtils.asyncFx(call).get(10, TimeUnit.SECONDS);
        // Lets events caused by the call settle before the test goes on.
        WaitForAsyncUtils.waitForFxEvents();
        return result;
    }

    protected static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /** Runs the action later on the JavaFX thread, for actions that block there (a dialog's showAndWait). */
    protected static void fxLater(Runnable run) {
        // Does not wait for run to finish, since it may block in showAndWait. Only events already
        // queued are awaited.
        Platform.runLater(run);
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        // Throws a TimeoutException if the condition is still false after 15 s.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition::getAsBoolean);
        WaitForAsyncUtils.waitForFxEvents();
    }
}
