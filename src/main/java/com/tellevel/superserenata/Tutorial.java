/*
 * Runs a seven-page picture tutorial in a ViewFlipper with next and previous buttons, and counter
 * tracks the page shown from 0 to 6. Past the last page it goes to Home for a logged-in user.
 * Otherwise it stores the "tutorial" key, which makes Splash skip the tutorial from then on, and
 * opens Intro.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.tellevel.superserenata.util.PersistentInfo;
import com.tellevel.superserenata.util.SessionAppManager;

public class Tutorial extends Activity implements View.OnClickListener{

	private ViewFlipper oViewFlipper;
	private Button btnNext;
	Button btnAnterior;
	/**
	 * Index of the page shown; it changes only together with showNext or showPrevious, so it stays
	 * in step with the flipper.
	 */
	private int counter;

	private int[] resources = new int[]{
			R.drawable.tutorialpart1
			, R.drawable.tutorialpart2
			, R.drawable.tutorialpart3
			, R.drawable.tutorialpart4
			, R.drawable.tutorialpart5
			, R.drawable.tutorialpart6
			, R.drawable.tutorialpart7
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		oViewFlipper = (ViewFlipper) findViewById(R.id.oviewFlipper);
		btnNext = (Button) findViewById(R.id.btn_next);
		counter = 0;

		// Pages are added in array order, so flipper child i shows resources[i].
		for(int i = 0; i < resources.length; i++){
			ImageView oImageView = new ImageView(this);
			oImageView.setImageResource(resources[i]);
			oImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			oViewFlipper.addView(oImageView);			
		}
		btnNext.setOnClickListener(this);

		btnAnterior = (Button) findViewById(R.id.btnAnterior);
		btnAnterior.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if(v == btnNext){

			// The last page is index 6 (length 7 minus 1), and a tap there leaves the tutorial
			// instead of flipping.
			if (this.counter < resources.length-1){
				this.counter += 1;

				oViewFlipper.setInAnimation(this,R.anim.slide_left);
				oViewFlipper.showNext();			
			}else{

                SessionAppManager session;

                session = new SessionAppManager(this);
                // A logged-in user goes straight to Home without storing the "tutorial" key.
                if (session.isLogin()){
                    Intent intent = new Intent(this, Home.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    PersistentInfo p=new PersistentInfo();
                    p.SetKey("tutorial", "yes", getApplicationContext());
                    Intent intent = new Intent(this, Intro.class);
                    startActivity(intent);

                    finish();
                }
			}

			// Checked after the move, so leaving page 0 shows the previous button.
			if (this.counter <= 0){
				btnAnterior.setVisibility(View.INVISIBLE);
			}else{
				btnAnterior.setVisibility(View.VISIBLE);
			}		
		}else{
			// Checked before the decrement, so at counter 1 the button is hidden because the move
			// lands on page 0; at 0 the page does not move.
			if (this.counter <= 1){
				btnAnterior.setVisibility(View.INVISIBLE);
			}else{
				btnAnterior.setVisibility(View.VISIBLE);
			}
			if (this.counter > 0){
				this.counter -= 1;
				oViewFlipper.setInAnimation(this,R.anim.slide_in_top);
				oViewFlipper.showPrevious();			
			}
		}		
	}

    @Override
    public void onBackPressed() {
        Intent intent = null;
        SessionAppManager session;

        session = new SessionAppManager(this);
        // Logged-out users go back through Splash, which checks the "tutorial" key again. Before
        // the key is stored, Splash would only reopen the tutorial, so back leaves the app.
        if (session.isLogin()) {
            intent = new Intent(this, Home.class);
        } else if (new PersistentInfo().isKeyExists("tutorial", getApplicationContext())) {
            intent = new Intent(this, Splash.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
