/*
 * Minimal activity that shows the tron_clock layout with no title bar, requesting that window
 * feature before setting the content view.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class TronClockTestActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tron_clock);
	}
}
