/*
 * Shows a full-screen splash and opens LoginActivity after two seconds. onCreate posts the
 * runnable field to a Handler with a 2000 ms delay. onDestroy removes that same runnable.
 */
package com.galvonex.its.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.galvonex.its.act.util.WebServiceUtil;

public class WelcomeActivity extends Activity {
	private static final String tag = "WelcomeActivity";

	private String apiKey;

	private Activity activity = this;
	private Handler handler = new Handler();
	private Intent intent = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
  
        // requestWindowFeature has to come before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_welcome);

		// runnable is declared below, but field initializers run when the object is constructed,
		// before onCreate, so it is already non-null here.
		handler.postDelayed(runnable, 2000);
	}



	private void initData() {
		apiKey = WebServiceUtil.getApiKey(activity);
	}

	/**
	 * Backing out of the splash within the delay cancels the login screen.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			intent = new Intent(activity, LoginActivity.class);
			startActivity(intent);
		}
	};
	
}
