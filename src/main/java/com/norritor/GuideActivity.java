/*
 * An Activity subclass that adds no behavior of its own.
 */
package com.norritor;

import android.app.Activity;

public class GuideActivity extends Activity{
}
