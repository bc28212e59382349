package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * Stand-in for the SDK's screen of that name, which is not part of this core: only its class is used.
 */
public class FeedbackActivity extends Activity
{
}
