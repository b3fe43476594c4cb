/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): the plain base activity. */
package com.eva.android.widget;

import android.app.Activity;

public class BaseActivity extends Activity
{
}
