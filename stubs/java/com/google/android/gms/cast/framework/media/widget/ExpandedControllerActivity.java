/*
 * Stand-in for the Google Cast framework: the full-screen controller of what is cast.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
