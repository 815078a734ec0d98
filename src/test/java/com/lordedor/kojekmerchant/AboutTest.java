/*
 * Drives the path from Home's side menu to About against a running test backend. Home is set up,
 * menu entry 4 is clicked, and the recorded intent is then used to build About and check its title
 * and back button.
 */
package com.lordedor.kojekmerchant;

import static com.lordedor.kojekmerchant.TestBackend.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sideMenuOpensAboutAndItsBackButtonClosesIt() throws Exception {
        server = HomeTest.startBackend(app);
        Home home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup().get();
        // Home's name view fills only after the backend answers, so waiting for it keeps the menu
        // click from racing the load.
        waitFor(() -> home.nameView.length() > 0);
        Intent opened = HomeTest.clickMenuItem(home, 4);
        // clickMenuItem returns the intent Home started, and its component names the screen that
        // would open.
        assertEquals(About.class.getName(), opened.getComponent().getClassName());

        About about = Robolectric.buildActivity(About.class, opened).setup().get();
        assertEquals(app.getString(R.string.SM4), ((TextView) about.findViewById(R.id.TVJudul)).getText().toString());
        about.findViewById(R.id.BTBack).performClick();
        // Under Robolectric, finish() leaves the activity alive but marked as finishing, which
        // isFinishing reports.
        assertTrue(about.isFinishing());
    }
}
