package cz.jalmevel.cityguide

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.et_kutils.appContext
import java.io.IOException

/**
 * An icon named by the feed or the code, drawn tinted and in a state.
 *
 * "assets://name?set=S&tint=RRGGBB" is the bundled icon: the asset file name.png, else the
 * drawable icon_name_S (S defaults to the configured icon set), icon_name or name; a file path is
 * loaded from that file. Anything else, or an icon not found, is drawn as a plain grey circle.
 * The tint argument wins over the url's tint.
 */
class Icon(
    val iconResName: String? = null,
    val tintColor: Int? = null,
    val state: IconStateType = IconStateType.DEFAULT
) {

    val drawable: Drawable
        @JvmName("drawable") get() = getDrawable()

    fun getDrawable(): Drawable {
        val context = appContext
        val uri = iconResName?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        val loaded = when {
            uri == null -> null
            uri.scheme == "assets" -> loadBundled(context, uri)
            uri.scheme == null || uri.scheme == "file" -> uri.path?.let { Drawable.createFromPath(it) }
            else -> null
        }
        val result = DrawableCompat.wrap((loaded ?: placeholder(context)).mutate())
        val tint = tintColor ?: uri?.takeIf { it.isHierarchical }?.getQueryParameter("tint")?.let {
            try { Color.parseColor("#$it") } catch (e: IllegalArgumentException) { null }
        }
        tint?.let { DrawableCompat.setTint(result, it) }
        if (state == IconStateType.OPEN) {
            result.alpha = 128
        }
        return result
    }

    private fun loadBundled(context: Context, uri: Uri): Drawable? {
        val name = uri.host ?: return null
        try {
            return context.assets.open("$name.png").use { BitmapDrawable(context.resources, it) }
        } catch (e: IOException) {
            // not an asset file: one of the drawables
        }
        val set = uri.getQueryParameter("set") ?: c.iconSetList.getOrNull(c.iconSet)
        val names = listOfNotNull(set?.let { "icon_${name}_$it" }, "icon_$name", name)
        names.forEach { resName ->
            val id = context.resources.getIdentifier(resName, "drawable", context.packageName)
            if (id != 0) {
                ContextCompat.getDrawable(context, id)?.let { return it }
            }
        }
        return null
    }

    private fun placeholder(context: Context): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.GRAY)
        val size = (24 * context.resources.displayMetrics.density).toInt()
        setSize(size, size)
    }
}
