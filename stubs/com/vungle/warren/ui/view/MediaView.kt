// Stand-in for the Vungle SDK (not served here): the native ad media container.
package com.vungle.warren.ui.view

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
