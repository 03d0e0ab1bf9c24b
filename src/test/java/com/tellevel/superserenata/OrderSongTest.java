/*
 * Walks through ordering a song screen by screen: choosing from a category, picking the name and
 * verses, previewing, obtaining or discarding the song, sharing it, and buying with the purchase
 * helper. Each test starts a screen from an Intent built here, drives its views and checks the
 * next started activity, the latest toast or the latest alert dialog. Dialog buttons are clicked
 * and the main looper is then idled, so the work they post runs before the next check.
 */
package com.tellevel.superserenata;

import static com.tellevel.superserenata.TestSupport.context;
import static com.tellevel.superserenata.TestSupport.nextStartedActivity;
import static com.tellevel.superserenata.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.tellevel.superserenata.util.IabHelper;
import com.tellevel.superserenata.util.SessionAppManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderSongTest {

    @Before
    public void startService() {
        TestSupport.startSongService();
    }

    /**
     * Builds an explicit intent for the screen carrying one string extra.
     */
    private static Intent intent(Class<?> screen, String key, String value) {
        return new Intent(context(), screen).putExtra(key, value);
    }

    private static AlertDialog waitForDialog(String title) {
        // Waits for a dialog with this exact title, since an earlier dialog with another title may
        // still be the latest.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickDialog(String title, int button) {
        waitForDialog(title).getButton(button).performClick();
        // Runs what the click posted to the main thread before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooseSongListsTheCategorysSongsAndOpensThePickedOne() {
        Intent start = intent(ChooseSongActivity.class, ChooseSongActivity.EXTRA_IDSONG, "Romantica").putExtra("IDCATEGORY", "1");
        ChooseSongActivity choose = Robolectric.buildActivity(ChooseSongActivity.class, start).setup().get();
        Spinner spinner = (Spinner) choose.findViewById(R.id.category_spinner);
        // The spinner gets its adapter only after the category's songs have loaded.
        waitUntil(() -> spinner.getAdapter() != null);
        // Two entries for this category, with the song to pick at position 1.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Contigo siempre", spinner.getAdapter().getItem(1));
        ImageView image = (ImageView) choose.findViewById(R.id.imagecategory);
        assertEquals(R.drawable.corazon_cut_960_png, shadowOf(image.getDrawable()).getCreatedFromResId());

        spinner.setSelection(1);
        // Idling lets the selection reach its listener before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        choose.findViewById(R.id.button1).performClick();
        Intent next = nextStartedActivity();
        assertEquals(ConfigSongActivity.class.getName(), next.getComponent().getClassName());
        // The chosen song reaches ConfigSongActivity as "12".
        assertEquals("12", next.getStringExtra(ConfigSongActivity.EXTRA_MESSAGE));
    }

    @Test
    public void chooseSongToastsAnUnknownCategory() {
        // The id is valid but "Nocturna" is no category title.
        Intent start = intent(ChooseSongActivity.class, ChooseSongActivity.EXTRA_IDSONG, "Nocturna").putExtra("IDCATEGORY", "1");
        ChooseSongActivity choose = Robolectric.buildActivity(ChooseSongActivity.class, start).setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast joins the invalidcategory text and the title with one space.
        assertEquals(choose.getString(R.string.invalidcategory) + " Nocturna", ShadowToast.getTextOfLatestToast());
        // No adapter is set for an unknown category.
        assertNull(((Spinner) choose.findViewById(R.id.category_spinner)).getAdapter());
    }

    @Test
    public void configSongChecksThePicksAndBuildsTheConfigAndPurchaseStrings() {
        ConfigSongActivity config = Robolectric.buildActivity(ConfigSongActivity.class,
                intent(ConfigSongActivity.class, ConfigSongActivity.EXTRA_MESSAGE, "11")).setup().get();
        Spinner nombres = (Spinner) config.findViewById(R.id.spinner_nombres);
        Spinner estrofa1 = (Spinner) config.findViewById(R.id.spinner_estrofa1);
        Spinner estrofa2 = (Spinner) config.findViewById(R.id.spinner_estrofa2);
        waitUntil(() -> estrofa2.getAdapter() != null);
        // For song "11" this layout stays hidden.
        assertEquals(View.GONE, config.findViewById(R.id.RelativeLayout3).getVisibility());
        Button button = (Button) config.findViewById(R.id.button1);

        // Nothing picked yet: the name is checked first.
        button.performClick();
        assertEquals("Por favor, elige el nombre", ShadowToast.getTextOfLatestToast());
        nombres.setSelection(2);
        estrofa1.setSelection(2);
        button.performClick();
        // A name and the first verse are not enough; every spinner needs a pick.
        assertEquals("Por favor, selecciona en todas las opciones", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());

        estrofa2.setSelection(1);
        button.performClick();
        Intent preview = nextStartedActivity();
        assertEquals(PreviewSongActivity.class.getName(), preview.getComponent().getClassName());
        // A woman's name is sent as nombremujer and goes after the first dash of the purchase
        // string, leaving the first slot empty: "-María-1112-1121".
        assertEquals("nombremujer=María&estrofa1=1112&estrofa2=1121", preview.getStringExtra(ConfigSongActivity.EXTRA_MESSAGE));
        assertEquals("-María-1112-1121", preview.getStringExtra("configCompra"));

        RadioGroup genero = (RadioGroup) config.findViewById(R.id.radioGroup);
        // Checking the second radio button swaps the name list to men's names.
        genero.check(genero.getChildAt(1).getId());
        assertEquals("Luis", nombres.getAdapter().getItem(1));
        nombres.setSelection(1);
        button.performClick();
        preview = nextStartedActivity();
        assertEquals("nombrehombre=Luis&estrofa1=1112&estrofa2=1121", preview.getStringExtra(ConfigSongActivity.EXTRA_MESSAGE));
        // A man's name is sent as nombrehombre and goes before the first dash: "Luis--1112-1121".
        assertEquals("Luis--1112-1121", preview.getStringExtra("configCompra"));
    }

    @Test
    public void previewCreatesPlaysObtainsAndDiscardsTheSong() throws Exception {
        TestSupport.signIn("Email");
        TestSupport.mountStorageWithTrack();
        // Three spaces and a letter that repeats: every one of them is encoded in the request.
        String config = "nombremujer=María de la Luz Díaz&estrofa1=1112&estrofa2=1121";
        String compra = "-María de la Luz Díaz-1112-1121";
        PreviewSongActivity preview = Robolectric.buildActivity(PreviewSongActivity.class,
                intent(PreviewSongActivity.class, PreviewSongActivity.EXTRA_MESSAGE, config)
                        .putExtra("configCompra", compra)).setup().get();
        Button play = (Button) preview.findViewById(R.id.btnPlay);
        // The song is ready after the service's short wait; the preview polls it every 5 s.
        Thread.sleep(2000);
        // Advancing the main looper five seconds lets one poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> play.getVisibility() == View.VISIBLE);
        File track = new File(preview.getExternalFilesDir(null), "serenata_pista.ogg");
        // The track is written under the app's external files directory and must have exactly this
        // length.
        assertEquals(8044, track.length());
        // Playback starts on its own once the song is ready, so the button already offers Stop.
        assertEquals(preview.getString(R.string.titleStop), play.getText().toString());
        // Each click toggles between Stop and Play.
        play.performClick();
        assertEquals(preview.getString(R.string.titlePlay), play.getText().toString());
        play.performClick();
        assertEquals(preview.getString(R.string.titleStop), play.getText().toString());
        // The one-second track ends: the button is back on Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(preview.getString(R.string.titlePlay), play.getText().toString());

        preview.findViewById(R.id.btnContinue).performClick();
        // The neutral choice leads to BuySongActivity with the purchase string unchanged.
        clickDialog("Obtener canción", DialogInterface.BUTTON_NEUTRAL);
        Intent buy = nextStartedActivity();
        assertEquals(BuySongActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(compra, buy.getStringExtra(BuySongActivity.EXTRA_MESSAGE));

        preview.findViewById(R.id.btnContinue).performClick();
        // The positive choice obtains the song: a "Listo" dialog, then CompleteSongOperation with
        // a share URL.
        clickDialog("Obtener canción", DialogInterface.BUTTON_POSITIVE);
        clickDialog("Listo", DialogInterface.BUTTON_NEUTRAL);
        Intent done = nextStartedActivity();
        assertEquals(CompleteSongOperation.class.getName(), done.getComponent().getClassName());
        assertTrue(done.getStringExtra("urlCompartir").startsWith("http://songs.example/compartir/"));

        // The only free song is used: obtaining again answers that none is left.
        preview.findViewById(R.id.btnContinue).performClick();
        clickDialog("Obtener canción", DialogInterface.BUTTON_POSITIVE);
        clickDialog("Error", DialogInterface.BUTTON_NEUTRAL);
        // The "Error" dialog opens no screen.
        assertNull(nextStartedActivity());

        // This button discards the song: "Listo" with "Canción eliminada", then Home with
        // CLEAR_TOP while the preview finishes.
        preview.findViewById(R.id.btnCompartir).performClick();
        AlertDialog eliminada = waitForDialog("Listo");
        assertEquals("Canción eliminada", shadowOf(eliminada).getMessage().toString());
        clickDialog("Listo", DialogInterface.BUTTON_NEUTRAL);
        Intent home = nextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewWithoutItsConfigurationSaysSoAndDoesNotPoll() {
        // Started with no extras at all.
        PreviewSongActivity preview = Robolectric.buildActivity(PreviewSongActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Lo sentimos hubo un error. Por favor intente mas tarde", ShadowToast.getTextOfLatestToast());
        // Fifteen seconds spans three poll periods; the Play button staying hidden shows that no
        // song was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, preview.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void completeSongOperationSharesTheUrlAndReturnsHome() {
        // Marked synchronised first, so the later check shows that opening this screen clears the
        // flag.
        new SessionAppManager(context()).SetSincronizado(true);
        CompleteSongOperation done = Robolectric.buildActivity(CompleteSongOperation.class,
                intent(CompleteSongOperation.class, "urlCompartir", "http://songs.example/compartir/9")).setup().get();
        // The share starts on its own as a chooser wrapping an intent whose text is the URL.
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://songs.example/compartir/9", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(new SessionAppManager(context()).isSynchronized());

        // OK returns to Home with CLEAR_TOP.
        done.findViewById(R.id.complete_song_btn_ok).performClick();
        Intent home = nextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void buySongChecksItsFieldsAndOnlyAPaidPurchaseSendsTheSong() {
        BuySongActivity buy = Robolectric.buildActivity(BuySongActivity.class,
                intent(BuySongActivity.class, BuySongActivity.EXTRA_MESSAGE, "nombremujer=Ana&estrofa1=1112")).setup().get();
        Button comprar = (Button) buy.findViewById(R.id.buttonCompra);
        // Each row is name, sender email, recipient email, message and the expected toast; the
        // rows fail one check after another in order, and a message of a single space counts as
        // empty.
        String[][] pasos = {
                {"", "", "", "", buy.getString(R.string.errorName)},
                {"Ana", "", "", "", buy.getString(R.string.errorEmail1)},
                {"Ana", "ana.correo", "", "", buy.getString(R.string.errorEmailInvalid)},
                {"Ana", "ana@correo.example", "", "", buy.getString(R.string.errorEmail2)},
                {"Ana", "ana@correo.example", "luis@correo.example", " ", buy.getString(R.string.errorMessage)}};
        // Field order matches the first four columns of each row.
        int[] campos = {R.id.txtNombre, R.id.txtEmail, R.id.txtEmailDestino, R.id.txtMensaje};
        for (String[] paso : pasos) {
            for (int i = 0; i < campos.length; i++) ((EditText) buy.findViewById(campos[i])).setText(paso[i]);
            comprar.performClick();
            assertEquals(paso[4], ShadowToast.getTextOfLatestToast());
        }

        ((EditText) buy.findViewById(R.id.txtMensaje)).setText("Con cariño");
        // Every field is valid but no paid answer is queued, so no screen opens.
        comprar.performClick();
        assertNull(nextStartedActivity());

        // Makes the next purchase attempt report payment, so only this click opens
        // CompraRealizadaActivity.
        IabHelper.answerNextPurchasePaid();
        comprar.performClick();
        Intent compra = nextStartedActivity();
        assertEquals(CompraRealizadaActivity.class.getName(), compra.getComponent().getClassName());

        CompraRealizadaActivity realizada = Robolectric.buildActivity(CompraRealizadaActivity.class, compra).setup().get();
        // Back from the confirmation goes to Home with CLEAR_TOP.
        realizada.onBackPressed();
        Intent home = nextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
