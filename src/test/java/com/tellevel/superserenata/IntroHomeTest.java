/*
 * Checks Intro and Home against the service that TestSupport starts before each test: sign-in with
 * its stored session, the field checks, the skip for an existing login, the sync that fills the
 * session lists and badges, and the screens Home opens. Started activities are taken from
 * TestSupport one at a time and compared by class name and extras.
 */
package com.tellevel.superserenata;

import static com.tellevel.superserenata.TestSupport.context;
import static com.tellevel.superserenata.TestSupport.nextStartedActivity;
import static com.tellevel.superserenata.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.superserenata.util.SessionAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroHomeTest {
    /**
     * A one-element array so the lambda in waitForStart can store the intent it finds.
     */
    private final Intent[] started = new Intent[1];

    @Before
    public void startService() {
        TestSupport.startSongService();
    }

    private Intent waitForStart() {
        // Keeps polling because the sign-in answer arrives from a background task.
        waitUntil(() -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void signInStoresTheSessionAndOpensHome() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        ((EditText) intro.findViewById(R.id.intro_nombre)).setText("Lucía");
        ((EditText) intro.findViewById(R.id.intro_email)).setText("lucia." + System.nanoTime() + "@correo.example");
        // The Facebook button is used, so the stored login type must read "Facebook".
        intro.findViewById(R.id.intro_facebook).performClick();

        assertEquals(Home.class.getName(), waitForStart().getComponent().getClassName());
        SessionAppManager session = new SessionAppManager(context());
        assertTrue(session.isLogin());
        assertEquals("Lucía", session.getUserName());
        assertEquals("Facebook", session.getTypeLogin());
        int stored = context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getInt("idUsuario", 0);
        // The id saved in preferences must equal the session's id parsed as a number.
        assertEquals(Integer.parseInt(session.getUserIden()), stored);
    }

    @Test
    public void signInChecksItsFieldsBeforeCallingTheService() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // Both fields empty: the name check fails first.
        intro.findViewById(R.id.intro_entrar).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(intro.getString(R.string.errorName), ShadowToast.getTextOfLatestToast());

        ((EditText) intro.findViewById(R.id.intro_nombre)).setText("Ana");
        ((EditText) intro.findViewById(R.id.intro_email)).setText("ana.correo.example");
        // An address without "@" passes the empty checks and fails the "@" check.
        intro.findViewById(R.id.intro_entrar).performClick();
        waitUntil(() -> intro.getString(R.string.errorEmailInvalid).equals(ShadowToast.getTextOfLatestToast()));
        // No screen opens and no session is stored.
        assertNull(nextStartedActivity());
        assertFalse(new SessionAppManager(context()).isLogin());
    }

    @Test
    public void aLoggedInStartSkipsTheForm() {
        // A stored login makes Intro forward at once.
        new SessionAppManager(context()).Login("7", "Ana", "ana@correo.example", "Email", "");
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertEquals(Home.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The form was never inflated, so its fields are absent.
        assertNull(intro.findViewById(R.id.intro_nombre));
    }

    @Test
    public void homeSyncFillsTheSessionListsCreditsAndBadges() throws Exception {
        String id = TestSupport.signIn("Email");
        // With one created song the sync must store one pending, none sent and one remaining.
        TestSupport.createSong(id);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        SessionAppManager session = new SessionAppManager(context());
        // Waits for the sync task's onPostExecute to set the flag.
        waitUntil(session::isSynchronized);

        assertEquals(1, session.getTotalPendientes());
        assertEquals(0, session.getTotalEnviadas());
        assertEquals(1, session.getRestantes());
        assertTrue(session.getCancionesPendientes().contains("Eres mi sol para Ana"));
        assertEquals("Canciones disponibles: 1", ((TextView) home.findViewById(R.id.home_restantes)).getText().toString());
        ListView navegacion = home.findViewById(R.id.home_navegacion);
        // Row 0 is "Mis canciones" with its badge; row 2, "Compradas", has its badge hidden.
        View misCanciones = navegacion.getAdapter().getView(0, null, navegacion);
        assertEquals("1", ((TextView) misCanciones.findViewById(R.id.item_home_numero)).getText().toString());
        View compradas = navegacion.getAdapter().getView(2, null, navegacion);
        assertEquals(View.GONE, compradas.findViewById(R.id.item_home_numero).getVisibility());
    }

    @Test
    public void homeOpensACategoryAndTheNavigationsScreensAndSignsOut() throws Exception {
        TestSupport.signIn("Email");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        GridView categorias = home.findViewById(R.id.home_categorias);
        // Position 3 is the fourth category, so the extras are its title and the id "4".
        categorias.performItemClick(null, 3, 3);
        Intent intent = nextStartedActivity();
        assertEquals(ChooseSongActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cumpleaños", intent.getStringExtra(ChooseSongActivity.EXTRA_IDSONG));
        assertEquals("4", intent.getStringExtra("IDCATEGORY"));

        ListView navegacion = home.findViewById(R.id.home_navegacion);
        // Row 1 opens Enviados by its class name; row 4 signs out, opens Intro and finishes Home.
        navegacion.performItemClick(null, 1, 1);
        assertEquals(Enviados.class.getName(), nextStartedActivity().getComponent().getClassName());
        navegacion.performItemClick(null, 4, 4);
        assertEquals(Intro.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionAppManager(context()).isLogin());
        assertTrue(home.isFinishing());
    }
}
