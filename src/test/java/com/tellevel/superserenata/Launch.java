package com.tellevel.superserenata;

import static com.tellevel.superserenata.TestSupport.context;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the song service stand-in, then the launcher activity that
 * the manifest names, following each screen it opens and printing it. Not a test: run it with
 * mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        TestSupport.startSongService();
        Intent[] intent = {context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())};
        while (intent[0] != null) {
            Class<? extends Activity> screen = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(screen, intent[0]).setup();
            System.out.println("Pantalla: " + screen.getSimpleName());
            if (!TestSupport.waitFor(() -> (intent[0] = TestSupport.nextStartedActivity()) != null, 4000)) return;
        }
    }
}
