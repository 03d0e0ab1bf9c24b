/*
 * Signs the user in. A start with a logged-in session goes straight to Home; otherwise a form is
 * shown whose two buttons differ only in the login type they send. Entrar checks the fields, keeps
 * them where the background task reads them, shows a blocking progress dialog and posts the form
 * to the service. A "correcto" status starts the session with the answered id, also saves that id
 * as an int in shared preferences, and opens Home; any other outcome shows a toast and leaves the
 * form in place.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tellevel.superserenata.util.SessionAppManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in. A logged-in user goes straight on to Home; otherwise the name and email are registered
 * with the service and the answered user id starts the session.
 */
public class Intro extends Activity {

	private EditText txtNombre;
	private EditText txtEmail;
	private ProgressDialog progressDialog;

	private String nombre;
	private String email;
	private String tipologin;
	private String idusuario;
	private String status;

	SessionAppManager session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session = new SessionAppManager(this);
		// The check runs before setContentView, so a logged-in start never inflates the form and
		// returns before any listener is set.
		if (session.isLogin()) {
			invokeHome();
			return;
		}

		setContentView(R.layout.activity_intro);

		txtNombre = (EditText) findViewById(R.id.intro_nombre);
		txtEmail = (EditText) findViewById(R.id.intro_email);

		Button btnEntrar = (Button) findViewById(R.id.intro_entrar);
		btnEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Entrar("Email");
			}
		});

		Button btnFacebook = (Button) findViewById(R.id.intro_facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Entrar("Facebook");
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: empty name, empty email, then an email
	 * without "@"; e.g. "ana.correo.example" passes the second check and fails the third.
	 */
	private void Entrar(String tipo) {
		nombre = txtNombre.getText().toString().trim();
		email = txtEmail.getText().toString().trim();
		if (nombre.equals("")) {
			Trace(getResources().getString(R.string.errorName));
			return;
		}
		if (email.equals("")) {
			Trace(getResources().getString(R.string.errorEmail1));
			return;
		}
		if (!email.contains("@")) {
			Trace(getResources().getString(R.string.errorEmailInvalid));
			return;
		}
		// These fields are set on the UI thread before execute, and the task reads them when it
		// builds the request.
		tipologin = tipo;

		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it on
		// every outcome.
		progressDialog = ProgressDialog.show(Intro.this, "Cargando..", "Espere un momento", true, false);
		new JSONAsyncTaskLogin().execute(getResources().getString(R.string.webservice) + "services2/?metodo=registrarusuario");
	}

	private void invokeHome() {
		Intent intent = new Intent(this, Home.class);
		startActivity(intent);
		finish();
	}

	private void Trace(final String err) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Intro.this, err, Toast.LENGTH_LONG).show();
			}
		});
	}

	public class JSONAsyncTaskLogin extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("nombre", nombre));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("tipologin", tipologin));

				HttpPost httppost = new HttpPost(urls[0]);
				httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) {
					String data = EntityUtils.toString(response.getEntity());
					JSONObject jsono = new JSONObject(data.substring(data.indexOf("{"), data.length()));

					status = jsono.getString("status");
					idusuario = jsono.getString("idusuario");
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
			progressDialog.dismiss();
			// result is tested first, so status is never read after a failed request, when it may
			// still be null.
			if (result && status.equals("correcto")) {
				session.Login(idusuario, nombre, email, tipologin, "");

				// Mi_lista_Compradas_Activity reads the user id from these preferences.
				SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
				// parseInt needs idusuario to be decimal digits, e.g. "7" is stored as 7.
				prefs.edit().putInt("idUsuario", Integer.parseInt(idusuario)).commit();

				invokeHome();
			} else {
				Trace("Lo sentimos hubo un error. Por favor intente mas tarde");
			}
		}
	}
}
