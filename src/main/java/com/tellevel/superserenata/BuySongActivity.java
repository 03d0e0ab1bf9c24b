/*
 * Collects sender, recipient and message details, registers the order with a web service, then
 * sells one in-app product through Google Play billing and asks the server to deliver the song. A
 * click validates the four fields and posts them with the strophe configuration from the launching
 * intent. On a success status with a nonzero purchase id, it starts the billing purchase flow. The
 * result returns through onActivityResult to the helper and the purchase listener, which calls the
 * delivery endpoint and, on success, consumes the product and opens the confirmation screen.
 */
package com.tellevel.superserenata;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tellevel.superserenata.util.IabHelper;
import com.tellevel.superserenata.util.IabResult;
import com.tellevel.superserenata.util.Inventory;
import com.tellevel.superserenata.util.Purchase;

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

public class BuySongActivity extends ActionBarActivity
{
	/**
	 * Intent extra key for the strophe configuration; its string value is the same one
	 * ChooseSongActivity uses for EXTRA_IDSONG.
	 */
	public final static String EXTRA_MESSAGE = "com.tellevel.superserenata.MESSAGE";
	private EditText txtNombre;
	private EditText txtEmail;
	private EditText txtEmailDestino;
	private EditText txtMensaje;
	private ProgressDialog progressDialog;
	
	/**
	 * Shared by both server calls and rebuilt before each one.
	 */
	String url_request = "";
	
	/**
	 * The four form values are captured in the click handler before getJSON runs, and getJSON
	 * reads them from these fields rather than from the views.
	 */
	private String nombre;
	private String email;
	private String destino;
	private String mensaje;
	
	/**
	 * Set from the server's idcompra reply before the purchase flow starts, and later sent to the
	 * delivery endpoint by the purchase listener.
	 */
	private String idCompra;
	
	/**
	 * Strophe configuration from the launching intent, posted unchanged as the estrofas form
	 * field; it is null when the extra is absent.
	 */
	String strEstrofasConfig = "";
	
	/**
	 * Product id used for the purchase, for consuming a leftover copy on setup, and for consuming
	 * after delivery.
	 */
	static final String ITEM_SKU = "com.tellevel.cancionserenata";
	
	Button btnCompra;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_song);
		
		getSupportActionBar().setTitle("Comprar");
				
		Intent intent = getIntent();
		strEstrofasConfig = intent.getStringExtra(EXTRA_MESSAGE);
		
		txtNombre = (EditText)findViewById(R.id.txtNombre);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		txtEmailDestino = (EditText)findViewById(R.id.txtEmailDestino);
		txtMensaje = (EditText)findViewById(R.id.txtMensaje);
		
		// The helper must exist before startSetup; onDestroy disposes and nulls it, which is why
		// the callbacks check for null.
		mHelper = new IabHelper( getApplicationContext(), getResources().getString(R.string.clavebase64) );
		
		// Setup runs asynchronously; on failure nothing more is done here.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess() || mHelper == null)
                {
                    return;
                }
                else
                {
                    // Once setup succeeds, owned items are queried so a previously bought copy of
                    // ITEM_SKU can be consumed.
                    mHelper.queryInventoryAsync(mReceivedInventoryListener);
                }
            }
        });
		
		btnCompra = (Button)findViewById(R.id.buttonCompra);
		btnCompra.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// Fields are checked in the order name, sender email, recipient email, message.
				// The first failure shows its toast and ends the click, so no request is sent.
				// Each value is stored before its check.
				if (txtNombre != null)
				{
					nombre = txtNombre.getText().toString();
					if (txtNombre.getText().toString().trim().equals(""))
					{
						Trace(getResources().getString(R.string.errorName));
						return;
					}
				}
				if (txtEmail != null)
				{
					email = txtEmail.getText().toString();
					if (txtEmail.getText().toString().trim().equals(""))
					{
						Trace(getResources().getString(R.string.errorEmail1));
						return;
					}
					// Only the presence of an at sign is checked, so "a@" passes while "a.b"
					// fails.
					if (!txtEmail.getText().toString().contains("@"))
					{
						Trace(getResources().getString(R.string.errorEmailInvalid));
						return;
					}
				}
				if (txtEmailDestino != null)
				{
					destino = txtEmailDestino.getText().toString();
					if (txtEmailDestino.getText().toString().trim().equals(""))
					{
						Trace(getResources().getString(R.string.errorEmail2));
						return;
					}
					if (!txtEmailDestino.getText().toString().contains("@"))
					{
						Trace(getResources().getString(R.string.errorEmailInvalid));
						return;
					}
				}
				if (txtMensaje != null)
				{
					mensaje = txtMensaje.getText().toString();
					if (txtMensaje.getText().toString().trim().equals(""))
					{
						Trace(getResources().getString(R.string.errorMessage));
						return;
					}
				}
				// The form travels in the POST body; the trailing question mark adds no query
				// parameters.
				url_request = getResources().getString(R.string.webservice) + "php/formulariopagoapp.php?";
				// Runs synchronously inside the click handler. It returns null on any network
				// failure, and then nothing further happens.
				String data = getJSON(url_request);
				if ( data != null )
				{
					try
					{
						try
						{
							JSONObject json = new JSONObject( data );
							if ( json != null )
							{
								String status = json.getString("status");
								
								if( status.equals("success") )
								{
									// A zero id launches no purchase. A non-numeric id throws
									// NumberFormatException, which the outer RuntimeException
									// handler turns into a toast.
									if(Integer.parseInt(json.getString("idcompra"))==0)
									{
									}
									else 
									{
										idCompra = json.getString("idcompra");
										
										// Request code 10001 identifies this flow; the result
										// arrives in onActivityResult, which hands it to the
										// helper and from there to mPurchaseFinishedListener.
										mHelper.launchPurchaseFlow(BuySongActivity.this, ITEM_SKU, 10001,   
								                mPurchaseFinishedListener, "pruebas de compra");
									}
								}
							}
						}
						catch (JSONException e)
						{
							Trace("Error " + e.getMessage());
						}
					}
					catch ( RuntimeException e )
					{
						Trace("Error " + e.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * Posts the toast to the UI thread so it can be called from any thread, including error paths.
	 */
	private void Trace( final String err )
    {
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				Toast.makeText(BuySongActivity.this, err, Toast.LENGTH_LONG).show();
			}
		});
    }
	
	/**
	 * Sends the six form fields as a UTF-8 url-encoded POST and returns the response body as a
	 * string. It returns null if building or executing the request throws, after showing the error
	 * message as a toast.
	 */
	private String getJSON( String url_address )
	{
		String str_response = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nombreremitente", nombre));
		params.add(new BasicNameValuePair("emailremitente", email));
		params.add(new BasicNameValuePair("emaildestinatario", destino));
		params.add(new BasicNameValuePair("mensaje", mensaje));
		params.add(new BasicNameValuePair("formapago", "APP"));
		params.add(new BasicNameValuePair("estrofas", strEstrofasConfig));
		
		try
		{
			HttpClient myClient = new DefaultHttpClient();
			HttpPost myConnection = new HttpPost(url_address);
			myConnection.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
			
			try
			{
				final HttpResponse http_response = myClient.execute(myConnection);
				str_response = EntityUtils.toString(http_response.getEntity(),"UTF-8");
			}
			catch (Exception e)
			{
				Trace(e.getMessage());
			}
		}
		catch (IOException e)
		{
			Trace(e.getMessage());
		}
		return( str_response );
	}
	
	/**
	 * Posts with an empty body, so all parameters must already be in the URL; returns the body, or
	 * null after a toast on failure.
	 */
	private String getJSONenviar( String url_address )
	{
		String str_response = null;
		
		HttpClient myClient = new DefaultHttpClient();
		HttpPost myConnection = new HttpPost(url_address);
			
		try
		{
			final HttpResponse http_response = myClient.execute(myConnection);
			str_response = EntityUtils.toString(http_response.getEntity(),"UTF-8");
		}
		catch (Exception e)
		{
			Trace(e.getMessage());
		}
		
		return( str_response );
	}
	
	public void invokeCompraRealizadaActivity()
	{
		Intent intent = new Intent(this, CompraRealizadaActivity.class);
		startActivity(intent);
	}
	
	boolean verifyDeveloperPayload(Purchase p)
    {
        p.getDeveloperPayload();
        return true;
    }
	
	//===========================================================================
	//================================= In App ==================================
	//===========================================================================
	
	IabHelper mHelper;
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // On failure the result is only logged. On success the delivery request is made and, if it
        // reports success, the product is consumed.
        public void onIabPurchaseFinished( IabResult result, Purchase purchase )
        {
            if ( result.isFailure() )
            {
                Log.d( "Unlock", "Error purchasing: " + result );
                return;
            }
            else
            {
            	try
            	{
            		// Non-cancelable dialog; it is dismissed in consume once the product's details
            		// are found.
            		progressDialog = ProgressDialog.show( BuySongActivity.this, "Cargando..", "Espere un momento", true, false );
					btnCompra.setEnabled(true);
					
					// The delivery endpoint takes the purchase id saved from the first request as
					// a query parameter.
					url_request = getResources().getString(R.string.webservice) + "php/enviarcancion.php?tipo=APP&idcompra=" + idCompra;
					String data = getJSONenviar(url_request);
					if ( data != null )
					{
						try
						{
							try
							{
								JSONObject json = new JSONObject( data );
								if ( json != null )
								{
									String status = json.getString("status");
									
									if( status.equals("success") )
										consume( ITEM_SKU );
								}
							}
							catch (JSONException e)
							{
								Trace("Error " + e.getMessage());
							}
						}
						catch ( RuntimeException e )
						{
							Trace("Error " + e.getMessage());
						}
					}					
				}
				catch (Exception e)
				{
					Trace( e.getMessage() );
				}
            }
        }
    };
    
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished( IabResult result, Inventory inv )
        {
            if (mHelper == null) return;
            if (result.isFailure())
            {
                return;
            }
            else
            {
                // An owned copy of ITEM_SKU must be consumed before Google Play allows it to be
                // bought again.
                Purchase coinsPurchase = inv.getPurchase( ITEM_SKU );
                if( coinsPurchase != null && verifyDeveloperPayload(coinsPurchase) )
                {
                    mHelper.consumeAsync( inv.getPurchase(ITEM_SKU), mConsumeFinishedListener );
                }
            }
        }
    };
    
    /**
     * Re-queries inventory with product details, then starts consumption, closes the progress
     * dialog and opens the confirmation screen without waiting for the consume result.
     */
    public void consume( final String skuName )
    {
        mHelper.queryInventoryAsync( true, new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished( IabResult result, Inventory inventory )
            {
                // Proceeds only when details for skuName came back in the query.
                if( inventory.getSkuDetails( skuName ) != null )
                {
                    mHelper.consumeAsync( inventory.getPurchase(skuName), mConsumeFinishedListener );
                    progressDialog.dismiss();
                    invokeCompraRealizadaActivity();
                }
            }
        });
    }
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // Re-enables the buy button after a successful consume; the callback is ignored once the
        // helper is disposed.
        public void onConsumeFinished( Purchase purchase, IabResult result )
        {
        	if (mHelper == null) return;
            
            if (result.isSuccess())
            {
            	btnCompra.setEnabled(true);
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper == null) return;
        // Lets the helper claim the purchase-flow result; anything it does not handle goes to the
        // default handling.
        if ( !mHelper.handleActivityResult(requestCode, resultCode, data) )
            super.onActivityResult( requestCode, resultCode, data );
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposing and nulling the helper makes the listeners above return early if billing
        // callbacks arrive after destruction.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
}
