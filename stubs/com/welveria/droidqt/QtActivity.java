// Stand-in for the Qt runtime, started with lib_fname, lib_name, params and isexported (mode 3).
// That runtime runs native code that is not in this project, so this Activity has no behaviour of its own.
package com.welveria.droidqt;

import android.app.Activity;

public class QtActivity extends Activity
{
}
