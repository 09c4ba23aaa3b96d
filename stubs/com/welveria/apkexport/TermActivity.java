// Stand-in for the terminal that runs an exported console program (mode 0).
// That runtime runs native code that is not in this project, so this Activity has no behaviour of its own.
package com.welveria.apkexport;

import android.app.Activity;

public class TermActivity extends Activity
{
}
