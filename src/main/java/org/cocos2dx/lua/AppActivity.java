/*
 * Hands this activity's lifecycle to the SdkAdapter singleton: setup on create, teardown before
 * the framework's own destroy, and the back key consumed so the framework never handles it.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SdkAdapter.getInstance().init(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SdkAdapter.getInstance().onKeyDown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		SdkAdapter.getInstance().onDestroy();
		super.onDestroy();
	}
}
