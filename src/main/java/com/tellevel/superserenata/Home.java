/*
 * Shows four fixed song categories in a grid and a navigation list whose badges and credit text
 * come from SessionAppManager. Every onResume redraws that data and, while the session is not
 * marked synchronised, starts a background request for the user's lists. On success the task
 * writes the credits, both JSON lists and their lengths into the session, marks it synchronised
 * and redraws, so later resumes skip the request. A category tap opens ChooseSongActivity with the
 * category's title and id, and a navigation tap opens the activity the item names, clearing the
 * session first for sign-out.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.superserenata.util.HomeNavigationItem;
import com.tellevel.superserenata.util.SessionAppManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The song categories, the navigation with the session's counters, and the sync of the session
 * lists while the session is not synchronised.
 */
public class Home extends Activity {

	/**
	 * Created in onCreate and read both by the screen and by the sync task's onPostExecute.
	 */
	public SessionAppManager session;
	private ArrayList<GameEntity> categorias;
	/**
	 * Rebuilt on every ShowSessionData call; the list's click listener reads this field, so a tap
	 * position maps to the rows last drawn.
	 */
	private ArrayList<HomeNavigationItem> navegacion;
	private TextView txtRestantes;
	private ListView listNavegacion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		session = new SessionAppManager(this);
		txtRestantes = (TextView) findViewById(R.id.home_restantes);

		categorias = new ArrayList<GameEntity>();
		categorias.add(new GameEntity("1", R.drawable.corazon_cut_960_png, "Romantica"));
		categorias.add(new GameEntity("2", R.drawable.haha_cut_960_png, "Comica"));
		categorias.add(new GameEntity("3", R.drawable.playa_cut_960_png, "Playera"));
		categorias.add(new GameEntity("4", R.drawable.cumple_cut_960_png, "Cumplea\u00f1os"));

		GridView gridCategorias = (GridView) findViewById(R.id.home_categorias);
		gridCategorias.setAdapter(new ArrayAdapter<GameEntity>(this, R.layout.item_home, categorias) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				GameEntity item = getItem(position);
				View view = LayoutInflater.from(getContext()).inflate(R.layout.item_home, null);
				((ImageView) view.findViewById(R.id.item_home_imagen)).setImageResource(item.imageResId);
				((TextView) view.findViewById(R.id.item_home_titulo)).setText(item.title);
				// The same item layout serves the navigation list, so categories hide the number
				// badge while navigation rows hide the image instead.
				view.findViewById(R.id.item_home_numero).setVisibility(View.GONE);
				return view;
			}
		});
		gridCategorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
				invokeChooseSongActivity(categorias.get(i));
			}
		});

		listNavegacion = (ListView) findViewById(R.id.home_navegacion);
		listNavegacion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
				// Position i indexes navegacion, whose fixed order puts sign-out at index 4.
				AbrirActivity(navegacion.get(i));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShowSessionData();
		// A failed sync leaves the flag false, so the next resume tries again; the user id travels
		// in the query string and the POST has no body.
		if (!session.isSynchronized()) {
			new JSONAsyncTaskSincronizar().execute(getResources().getString(R.string.webservice)
					+ "services2/?metodo=miscanciones&idusuario=" + session.getUserIden());
		}
	}

	/**
	 * Called from onResume and after a successful sync; it reads the counts from the session each
	 * time, so they show whatever was last stored.
	 */
	public void ShowSessionData() {
		txtRestantes.setText("Canciones disponibles: " + session.getRestantes());

		navegacion = new ArrayList<HomeNavigationItem>();
		// Only the first two rows show a badge, the stored count as text, e.g. a count of 1 gives
		// "1"; the other rows pass "" with the flag false.
		navegacion.add(new HomeNavigationItem("Mis canciones", "Mysongs", String.valueOf(session.getTotalPendientes()), true));
		navegacion.add(new HomeNavigationItem("Enviadas", "Enviados", String.valueOf(session.getTotalEnviadas()), true));
		navegacion.add(new HomeNavigationItem("Compradas", "Mi_lista_Compradas_Activity", "", false));
		navegacion.add(new HomeNavigationItem("Tutorial", "Tutorial", "", false));
		// The second argument is a simple class name that AbrirActivity resolves in this package,
		// so it must match an activity class exactly.
		navegacion.add(new HomeNavigationItem("Cerrar sesi\u00f3n", "Intro", "", false));

		listNavegacion.setAdapter(new ArrayAdapter<HomeNavigationItem>(this, R.layout.item_home, navegacion) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				HomeNavigationItem item = getItem(position);
				View view = LayoutInflater.from(getContext()).inflate(R.layout.item_home, null);
				view.findViewById(R.id.item_home_imagen).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.item_home_titulo)).setText(item.getTitulo());
				TextView txtNumero = (TextView) view.findViewById(R.id.item_home_numero);
				txtNumero.setText(item.getBatchNumber());
				txtNumero.setVisibility(item.getShowNumber() ? View.VISIBLE : View.GONE);
				return view;
			}
		});
	}

	/**
	 * Example: the fourth cell sends the title "Cumpleaños" under EXTRA_IDSONG and the id "4"
	 * under IDCATEGORY.
	 */
	public void invokeChooseSongActivity(GameEntity categoria) {
		Intent intent = new Intent(this, ChooseSongActivity.class);
		intent.putExtra(ChooseSongActivity.EXTRA_IDSONG, categoria.title);
		intent.putExtra("IDCATEGORY", categoria.id);
		startActivity(intent);
	}

	/**
	 * Opens the activity the item names. Signing out clears the session before Intro opens.
	 */
	public void AbrirActivity(HomeNavigationItem item) {
		// The session is cleared before the class lookup, so sign-out takes effect even if the
		// lookup fails.
		if (item.getActivityname().equals("Intro")) {
			session.ClearSessionData();
		}
		try {
			Class<?> activity = Class.forName(getPackageName() + "." + item.getActivityname());
			startActivity(new Intent(this, activity));
			// Only sign-out finishes Home, so back from Intro does not return to the signed-in
			// screen; other screens keep Home beneath them.
			if (item.getActivityname().equals("Intro")) {
				finish();
			}
		} catch (ClassNotFoundException e) {
			// An unknown name only shows the exception message in a toast.
			Trace(e.getMessage());
		}
	}

	/**
	 * Posting to the UI thread lets this be called from a background thread as well.
	 */
	private void Trace(final String err) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Home.this, err, Toast.LENGTH_LONG).show();
			}
		});
	}

	public class JSONAsyncTaskSincronizar extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step has returned.
		 */
		private int restantes;
		private JSONArray enviadas;
		private JSONArray pendientes;

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				HttpPost httppost = new HttpPost(urls[0]);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httppost);
				// Any status other than 200 falls through to false.
				if (response.getStatusLine().getStatusCode() == 200) {
					String data = EntityUtils.toString(response.getEntity(), "UTF-8");
					// Text before the first "{" is dropped; a body with no "{" makes indexOf
					// return -1, substring throws, and the RuntimeException branch turns that into
					// false.
					JSONObject jsono = new JSONObject(data.substring(data.indexOf("{"), data.length()));

					// A missing key throws JSONException, so the three values are either all read
					// or the call reports failure.
					restantes = jsono.getInt("restantes");
					enviadas = jsono.getJSONArray("enviadas");
					pendientes = jsono.getJSONArray("pendientes");
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				session.SetRestantes(restantes);
				session.SetCancionesEnviadas(enviadas.toString());
				session.SetTotalEnviadas(enviadas.length());
				session.SetCancionesPendientes(pendientes.toString());
				session.SetTotalPendientes(pendientes.length());
				// Set last, after the lists and counts, and the screen is then redrawn from the
				// new values.
				session.SetSincronizado(true);
				ShowSessionData();
			} else {
				// On failure the session is left untouched and only a toast reports it.
				Trace("No se pudo sincronizar");
			}
		}
	}
}
