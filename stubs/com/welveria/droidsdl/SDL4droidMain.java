// Stand-in for the SDL runtime that loads libapplication with libname, currdir and cmdline (mode 1).
// That runtime runs native code that is not in this project, so this Activity has no behaviour of its own.
package com.welveria.droidsdl;

import android.app.Activity;

public class SDL4droidMain extends Activity
{
}
