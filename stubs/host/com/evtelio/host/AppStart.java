// The app's start on its host: starts the stub backend, starts the app from its manifest's launcher
// intent, runs the main looper until it settles, saves a PNG of each screen it showed under
// target/screens and prints which activities were shown. Run it with the README's start command.
package com.evtelio.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("AppStart: stub backend at " + AppHost.server().baseUrl());
        host.screens = new File("target/screens");
        host.startApp();
        host.settle(10000);
        host.saveScreens();
        System.out.println("AppStart: on screen now " + host.top().getClass().getName());
    }
}
