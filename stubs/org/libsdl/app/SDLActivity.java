// Stand-in for the SDL2 runtime, started with libname, currdir and cmdline (mode 4).
// That runtime runs native code that is not in this project, so this Activity has no behaviour of its own.
package org.libsdl.app;

import android.app.Activity;

/**
 * Empty, unlike SDL's SDLActivity, which loads its native libraries and runs the program when
 * created.
 */
public class SDLActivity extends Activity
{
}
