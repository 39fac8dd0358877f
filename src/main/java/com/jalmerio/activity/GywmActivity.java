/*
 * Shows the static activity_gywm layout and holds no state or behaviour of its own.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.os.Bundle;

import com.jalmerio.R;

public class GywmActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gywm);
	}

}
