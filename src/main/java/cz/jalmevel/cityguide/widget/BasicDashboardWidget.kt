/*
 * Abstract base for dashboard tiles that holds the state they share: the section, the column
 * count, the icon, an optional background bitmap, an optional bubble count and a computed width.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

abstract class BasicDashboardWidget :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var section: SectionBrief = SectionBrief()
    var columns: Int = 2
    var icon: Icon = Icon()
    var backgroundBitmap: Bitmap? = null
    var bubbleCount: Int? = null
    var computedWidth: Float = -1f
}
