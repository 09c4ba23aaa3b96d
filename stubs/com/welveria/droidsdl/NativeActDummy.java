// Stand-in for the native-activity runtime (mode 2).
// That runtime runs native code that is not in this project, so this Activity has no behaviour of its own.
package com.welveria.droidsdl;

import android.app.Activity;

public class NativeActDummy extends Activity
{
}
