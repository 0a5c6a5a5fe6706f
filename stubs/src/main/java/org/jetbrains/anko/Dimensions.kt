// Stand-in for Anko's dimension helper (org.jetbrains.anko.dimen), which no registry serves here.
package org.jetbrains.anko

import android.content.Context
import androidx.annotation.DimenRes

/** The dimension resource [resource] in whole pixels for this context's display. */
fun Context.dimen(@DimenRes resource: Int): Int = resources.getDimensionPixelSize(resource)
