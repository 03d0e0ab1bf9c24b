/*
 * Robolectric tests drive the song lists, the music player and the push service against the song
 * service that TestSupport starts before each test. Most tests sign a fresh user in through Intro,
 * create or send songs over HTTP, and let Home sync the session. They then build an activity and
 * click its rows, buttons or dialog items, checking the intents it starts, the dialogs it shows
 * and which views are visible. Where the app answers from background work, checks poll with
 * waitUntil, which idles the main looper between tries.
 */
package com.tellevel.superserenata;

import static com.tellevel.superserenata.TestSupport.context;
import static com.tellevel.superserenata.TestSupport.nextStartedActivity;
import static com.tellevel.superserenata.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.superserenata.util.SessionAppManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SongListsTest {

    /**
     * Runs before every test so each one finds the service up; if it is already listening, the
     * IOException from starting it again is swallowed and the running one answers.
     */
    @Before
    public void startService() {
        TestSupport.startSongService();
    }

    /**
     * Builds the row through the adapter with no recycled view, so a row can be read and clicked
     * though the ListView was never laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Polls until the newest dialog carries exactly this text; the null check comes first because
     * the service's answer, and so the dialog, may not have arrived yet.
     */
    private static void waitForMessage(String text) {
        waitUntil(() -> latestDialog() != null && text.equals(message(latestDialog())));
    }

    /**
     * A share goes through a chooser: the action is checked, then the text is read from the intent
     * the chooser wraps.
     */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void mysongsListsThePendingSongsPlaysAndSendsThem() throws Exception {
        String usuario = TestSupport.signIn("Email");
        String primera = TestSupport.createSong(usuario);
        String segunda = TestSupport.createSong(usuario);
        // Mysongs shows what the session holds, so the sync runs first; the count of 2 below is
        // the two songs just created.
        TestSupport.syncSession();
        Mysongs mysongs = Robolectric.buildActivity(Mysongs.class).setup().get();
        ListView list = mysongs.findViewById(R.id.list_mysongs);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Eres mi sol para Ana", ((TextView) row(list, 0).findViewById(R.id.itemsong_songname)).getText());

        // Play opens the player on the song's id, with from naming the pending list it came from.
        row(list, 0).findViewById(R.id.itemsong_btnplay).performClick();
        Intent player = nextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(primera, player.getStringExtra("idcancion"));
        assertEquals("pendientes", player.getStringExtra("from"));

        row(list, 1).findViewById(R.id.itemsong_btnsend).performClick();
        // A one-element array lets the lambda store the intent it found; sending goes through the
        // service, so the intent comes later and is polled for.
        Intent[] done = new Intent[1];
        waitUntil(() -> (done[0] = nextStartedActivity()) != null);
        assertEquals(CompleteSongOperation.class.getName(), done[0].getComponent().getClassName());
        assertEquals("http://songs.example/compartir/" + segunda, done[0].getStringExtra("urlCompartir"));

        // The one free song is used: sending the other answers the service's message.
        row(list, 0).findViewById(R.id.itemsong_btnsend).performClick();
        waitForMessage("No te quedan canciones disponibles");

        mysongs.onBackPressed();
        assertEquals(Home.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enviadosListsTheSentSongsPlaysAndSharesThem() throws Exception {
        String usuario = TestSupport.signIn("Facebook");
        String cancion = TestSupport.createSong(usuario);
        // TestSupport.sendSong spends the free credit on the song, so after the sync it is listed
        // as sent.
        TestSupport.sendSong(usuario, cancion);
        TestSupport.syncSession();
        Enviados enviados = Robolectric.buildActivity(Enviados.class).setup().get();
        ListView list = enviados.findViewById(R.id.list_mysongssended);
        assertEquals(1, list.getAdapter().getCount());
        Button send = row(list, 0).findViewById(R.id.itemsong_btnsend);
        // In the sent list the row's send button reads COMPARTIR and opens the share panel instead
        // of sending.
        assertEquals("COMPARTIR", send.getText());

        row(list, 0).findViewById(R.id.itemsong_btnplay).performClick();
        Intent player = nextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(cancion, player.getStringExtra("idcancion"));
        assertEquals("enviadas", player.getStringExtra("from"));

        View modal = enviados.findViewById(R.id.enviado_sharemodal);
        assertEquals(View.INVISIBLE, modal.getVisibility());
        send.performClick();
        assertEquals(View.VISIBLE, modal.getVisibility());
        // The plain share puts the song's share URL into a chooser.
        enviados.findViewById(R.id.enviado_normalshare).performClick();
        String url = "http://songs.example/compartir/" + cancion;
        assertEquals(url, sharedText(nextStartedActivity()));

        // The Facebook option is visible here; clicking it shows an AlertDialog whose message, the
        // invite's app link, is the same share URL.
        View facebook = enviados.findViewById(R.id.enviado_sharefacebook);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        assertEquals(url, message(latestDialog()));

        enviados.findViewById(R.id.enviado_shareclose).performClick();
        assertEquals(View.INVISIBLE, modal.getVisibility());
        enviados.onBackPressed();
        assertEquals(Home.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musicPlayerDownloadsAndPlaysTheSessionsSong() throws Exception {
        String usuario = TestSupport.signIn("Email");
        String cancion = TestSupport.createSong(usuario);
        TestSupport.syncSession();
        // The track must be mounted and registered before the player starts: TestSupport gives it
        // a one-second length in the fake media player.
        TestSupport.mountStorageWithTrack();
        Intent start = new Intent(context(), MusicPlayer.class).putExtra("idcancion", cancion).putExtra("from", "pendientes");
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, start).setup().get();
        assertEquals("http://songs.example/services2/?metodo=checarcancion&idcancion=" + cancion, player.url);
        // The download runs in the background, so this polls until the button is shown and
        // playback has started.
        waitUntil(() -> player.btnplay.getVisibility() == View.VISIBLE && player.isPlaying);
        assertEquals(8044, player.file_pista.length());
        // While playing, the button offers Stop; one click stops and it offers Play again.
        assertEquals(player.getString(R.string.titleStop), player.btnplay.getText().toString());
        player.btnplay.performClick();
        assertEquals(player.getString(R.string.titlePlay), player.btnplay.getText().toString());
        // The stopped player is kept so the next play can be checked to have released it.
        MediaPlayer detenido = player.mp1;
        player.btnplay.performClick();
        assertTrue(player.isPlaying);
        // Each play builds a new player and releases the one before it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(detenido).getState());
        // The one-second track ends: the button is back on Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(player.getString(R.string.titlePlay), player.btnplay.getText().toString());

        // Back while the song plays stops it: its player is released.
        player.btnplay.performClick();
        player.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mp1).getState());
    }

    @Test
    public void musicPlayerShowsItsAlertForASongNotInTheListOrNotPlayable() throws Exception {
        // One song exists for this user, so 999 names a song that is not in the synced list.
        String cancion = TestSupport.createSong(TestSupport.signIn("Email"));
        TestSupport.syncSession();
        Intent start = new Intent(context(), MusicPlayer.class).putExtra("idcancion", "999").putExtra("from", "enviadas");
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, start).setup().get();
        // A song that is not listed gets the alert during setup itself, with no waiting, and the
        // play button stays hidden.
        assertEquals("La cancion no puede ser reproducida", message(latestDialog()));
        assertEquals(View.INVISIBLE, player.btnplay.getVisibility());

        // A song in the list whose downloaded track is not playable audio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File track = new File(context().getExternalFilesDir(null), "serenata_pista.ogg");
        // Any player given this file's URI as data source throws IOException from setDataSource.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context(), Uri.fromFile(track)), new IOException("no es audio"));
        start = new Intent(context(), MusicPlayer.class).putExtra("idcancion", cancion).putExtra("from", "pendientes");
        // The earlier dialog is kept so the wait below can tell when a new one appears; this alert
        // comes from background work.
        AlertDialog first = latestDialog();
        MusicPlayer unplayable = Robolectric.buildActivity(MusicPlayer.class, start).setup().get();
        waitUntil(() -> latestDialog() != first);
        assertEquals("La cancion no puede ser reproducida", message(latestDialog()));
        assertEquals(View.INVISIBLE, unplayable.btnplay.getVisibility());
    }

    @Test
    public void boughtListPlaysSharesAndDeletesASong() throws Exception {
        String usuario = TestSupport.signIn("Email");
        String cancion = TestSupport.createSong(usuario);
        TestSupport.sendSong(usuario, cancion);
        // The same pause as syncSession, so the service's sent song is ready; this screen loads
        // its list itself, without Home's sync.
        Thread.sleep(1100);
        TestSupport.mountStorageWithTrack();
        Mi_lista_Compradas_Activity compradas = Robolectric.buildActivity(Mi_lista_Compradas_Activity.class).setup().get();
        // The adapter is set only once the list has loaded in the background.
        waitUntil(() -> compradas.listView.getAdapter() != null);
        assertEquals(1, compradas.list.size());
        assertEquals("Eres mi sol para Ana", compradas.list.get(0).getTitulo());

        // Each item click opens an options dialog; items 0, 1 and 2 are play, share and delete.
        compradas.listView.performItemClick(null, 0, 0);
        shadowOf(latestDialog()).clickOnItem(0);
        waitUntil(() -> compradas.isPlaying);
        assertEquals("si", compradas.list.get(0).getReproduciendo());

        // Clicking the row while it plays stops playback at once, before the dialog is answered.
        compradas.listView.performItemClick(null, 0, 0);
        assertTrue(!compradas.isPlaying);
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals("http://songs.example/compartir/" + cancion, sharedText(nextStartedActivity()));

        compradas.listView.performItemClick(null, 0, 0);
        shadowOf(latestDialog()).clickOnItem(2);
        // Delete asks for confirmation first; the looper is then idled and the wait polls for the
        // service's answer.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForMessage("Canción eliminada");
        // Dismissing the answer with its neutral button leaves the list empty, which shows the
        // no-songs view.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> compradas.llNoCanciones.getVisibility() == View.VISIBLE);
        assertEquals(0, compradas.list.size());
    }

    @Test
    public void aPushMessagePostsTheNotificationThatOpensSplash() {
        // The extras are the push message: the GcmListenerService here hands them to
        // onMessageReceived, with from read from the same bundle.
        Intent message = new Intent(context(), GCMService.class).putExtra("from", "123").putExtra("message", "lista");
        Robolectric.buildService(GCMService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(GCMService.MESSAGE_NOTIFICATION_ID);
        assertEquals("Su canción esta lista", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), opens.getComponent().getClassName());
    }
}
