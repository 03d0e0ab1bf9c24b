/*
 * Robolectric tests follow the first-run path: Splash, the seven-page Tutorial, and the stored
 * tutorial key that later runs check. The key is written through PersistentInfo and a login
 * through SessionAppManager, each changing where Splash or Tutorial's back key leads; started
 * activities are read from the application's queue, polling where the next screen is started
 * later.
 */
package com.tellevel.superserenata;

import static com.tellevel.superserenata.TestSupport.context;
import static com.tellevel.superserenata.TestSupport.nextStartedActivity;
import static com.tellevel.superserenata.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.tellevel.superserenata.util.PersistentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTutorialTest {
    /**
     * A one-element holder lets the polling lambda keep the intent it found.
     */
    private Intent[] started = new Intent[1];

    private Intent waitForStart() {
        waitUntil(() -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void splashOpensTutorialFirstThenIntroOnceTheKeyIsStored() {
        Robolectric.buildActivity(Splash.class).setup();
        // With no key stored, Splash goes to Tutorial.
        assertEquals(Tutorial.class.getName(), waitForStart().getComponent().getClassName());

        new PersistentInfo().SetKey("tutorial", "yes", context());
        // Once the key exists, a new Splash skips the tutorial and opens Intro.
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(Intro.class.getName(), waitForStart().getComponent().getClassName());
    }

    @Test
    public void tutorialPagesThroughAndStoresTheKeyOnTheLastPage() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        ViewFlipper flipper = tutorial.findViewById(R.id.oviewFlipper);
        Button next = tutorial.findViewById(R.id.btn_next);
        Button back = tutorial.findViewById(R.id.btnAnterior);
        assertEquals(7, flipper.getChildCount());
        // The back button is hidden on the first page and shown from the second.
        assertEquals(View.INVISIBLE, back.getVisibility());

        next.performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Six more clicks from page 0 reach page 6, the last of the seven.
        for (int i = 0; i < 6; i++) next.performClick();
        assertEquals(6, flipper.getDisplayedChild());
        assertTrue(!new PersistentInfo().isKeyExists("tutorial", context()));
        // Next on the last page stores the key, opens Intro and finishes the tutorial; the key
        // check above shows it is not written earlier.
        next.performClick();
        assertTrue(new PersistentInfo().isKeyExists("tutorial", context()));
        assertEquals(Intro.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialBackKeyLeavesOnAFirstRunOrOpensSplashOrHomeWhenLoggedIn() throws Exception {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        tutorial.onBackPressed();
        // Splash would only open the tutorial again: back leaves the app.
        assertNull(nextStartedActivity());
        assertTrue(tutorial.isFinishing());

        // With the key stored, back opens Splash, which would now go to Intro.
        new PersistentInfo().SetKey("tutorial", "yes", context());
        tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        tutorial.onBackPressed();
        assertEquals(Splash.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A stored login makes back open Home instead.
        new com.tellevel.superserenata.util.SessionAppManager(context()).Login("1", "Ana", "a@b.c", "Email", "");
        tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        tutorial.onBackPressed();
        assertEquals(Home.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
