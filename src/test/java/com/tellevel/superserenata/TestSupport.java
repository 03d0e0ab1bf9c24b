package com.tellevel.superserenata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.tellevel.superserenata.util.SessionAppManager;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import songservice.SongService;

/** Starts the song service stand-in once, and waits for the app's background work. */
final class TestSupport {
    private static int usuarios = 0;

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

    /** Signs a new user in through the service, as Intro does, and answers the id. */
    static String signIn(String tipologin) throws Exception {
        String email = "usuario" + (++usuarios) + "." + System.nanoTime() + "@correo.example";
        HttpPost post = new HttpPost("http://songs.example/services2/?metodo=registrarusuario");
        post.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(java.util.List.of(
                new org.apache.http.message.BasicNameValuePair("nombre", "Prueba"),
                new org.apache.http.message.BasicNameValuePair("email", email),
                new org.apache.http.message.BasicNameValuePair("tipologin", tipologin)), "utf-8"));
        String id = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("idusuario");
        new SessionAppManager(context()).Login(id, "Prueba", email, tipologin, "");
        return id;
    }

    /** The device's storage is mounted, and the fake media player knows the downloaded track. */
    static void mountStorageWithTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File track = new File(context().getExternalFilesDir(null), "serenata_pista.ogg");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAbsolutePath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.fromFile(track)), info);
    }

    /** Creates a song for the user as PreviewSongActivity asks for one; answers its checking URL. */
    static String createSong(String idusuario) throws Exception {
        java.net.URL url = new java.net.URL("http://songs.example/services2/?metodo=crearcancion&idusuario=" + idusuario
                + "&nombrehombre=&nombremujer=Ana&estrofa1=1112&estrofa2=1121");
        try (java.io.InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("urlchecking");
        }
    }
}
