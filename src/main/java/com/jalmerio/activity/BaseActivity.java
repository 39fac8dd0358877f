package com.jalmerio.activity;

import android.app.Activity;

/** The base of the member-zone and wap-pay web screens. */
public class BaseActivity extends Activity {
}
