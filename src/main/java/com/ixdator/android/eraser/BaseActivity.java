/*
 * An empty Activity subclass that adds no behaviour of its own to Activity.
 */
package com.ixdator.android.eraser;

import android.app.Activity;

public class BaseActivity extends Activity {
}
