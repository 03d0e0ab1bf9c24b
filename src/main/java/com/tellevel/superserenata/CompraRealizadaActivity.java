/*
 * Shows the purchase confirmation and leaves it the same way on OK or back: Home is started over
 * the existing task and this screen finishes, so it is never returned to.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Confirms a paid purchase. OK and back return to Home.
 */
public class CompraRealizadaActivity extends Activity {

	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compra_realizada);

		btnOk = (Button)findViewById(R.id.compra_realizada_btn_ok);
		btnOk.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				invokeHome();
			}
		});
	}

	/**
	 * Back does what OK does, so it cannot reveal the screen that started this one.
	 */
	@Override
	public void onBackPressed()
	{
		invokeHome();
	}

	private void invokeHome()
	{
		Intent intent = new Intent(getBaseContext(), Home.class);
		// With CLEAR_TOP, a Home already in the task is brought forward and the activities above
		// it are removed, so the purchase screens leave the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
