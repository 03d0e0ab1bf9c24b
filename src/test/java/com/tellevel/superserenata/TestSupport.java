package com.tellevel.superserenata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.tellevel.superserenata.util.SessionAppManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import songservice.SongService;

/** Starts the song service stand-in once, and waits for the app's background work. */
final class TestSupport {
    static void startSongService() {
        try {
            SongService.start(80, new File("stubs/catalogo.txt"));
        } catch (IOException alreadyRunning) {
            // Another test sandbox started it: it answers on the same port.
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits (real time, up to 15 s) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        if (!waitFor(condition, 15000)) throw new AssertionError("condition not reached");
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The device's storage is mounted, and the fake media player knows the downloaded track. */
    static void mountStorageWithTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File track = new File(context().getExternalFilesDir(null), "serenata_pista.ogg");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAbsolutePath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.fromFile(track)), info);
    }

    /** Signs a new user in through Intro's form and answers the id the service gave. */
    static String signIn(String tipologin) {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        ((EditText) intro.findViewById(R.id.intro_nombre)).setText("Prueba");
        ((EditText) intro.findViewById(R.id.intro_email)).setText("usuario" + System.nanoTime() + "@correo.example");
        intro.findViewById(tipologin.equals("Facebook") ? R.id.intro_facebook : R.id.intro_entrar).performClick();
        waitUntil(() -> nextStartedActivity() != null);
        return new SessionAppManager(context()).getUserIden();
    }

    /** Creates a song for the user as PreviewSongActivity asks for one; answers its id. */
    static String createSong(String idusuario) throws Exception {
        URL url = new URL("http://songs.example/services2/?metodo=crearcancion&idusuario=" + idusuario
                + "&nombrehombre=&nombremujer=Ana&estrofa1=1112&estrofa2=1121");
        try (InputStream in = url.openStream()) {
            String checking = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("urlchecking");
            return checking.substring(checking.indexOf("idcancion=") + "idcancion=".length());
        }
    }

    /** Sends the user's song with a free credit, as PreviewSongActivity obtains it. */
    static void sendSong(String idusuario, String idcancion) throws Exception {
        HttpPost post = new HttpPost("http://songs.example/services2/?metodo=enviarcanciongratis");
        post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("idusuario", idusuario),
                new BasicNameValuePair("idcancion", idcancion)), "utf-8"));
        new DefaultHttpClient().execute(post).getEntity().consumeContent();
    }

    /** Waits until the service's songs are ready, then lets Home sync the session lists. */
    static void syncSession() throws InterruptedException {
        Thread.sleep(1100);
        Robolectric.buildActivity(Home.class).setup();
        waitUntil(new SessionAppManager(context())::isSynchronized);
    }
}
