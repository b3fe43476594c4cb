/* Stand-in for the maker's in-house Android framework (com.eva.android): the application's base class. */
package com.eva.android;

import android.app.Application;

public class ApplicationRoot extends Application
{
}
