// Stand-in for the app's main screen, which is not in these files: the widgets' taps open it.
package com.codeway.couplesapp

import android.app.Activity

class MainActivity : Activity()
