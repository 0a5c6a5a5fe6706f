package cz.jalmevel.cityguide

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

/** Helpers of the screen tests: views found by what they show, used as a user does. */

fun View.allViews(): Sequence<View> = sequence {
    // Depth first, each view before its children.
    yield(this@allViews)
    if (this@allViews is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).allViews())
}

/** The shown view with the text (a text, button, check box or field). */
fun View.viewWithText(text: String): TextView =
    allViews().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().trim() == text }
        ?: throw AssertionError("No view shows \"$text\"")

/** Taps the view with the text, or the list row around it. */
fun View.tap(text: String) {
    var view: View = viewWithText(text)
    // Climbs to the nearest check box or view with a click listener; reaching the decor view
    // without one ends in a ClassCastException, as its parent is not a View.
    while (view !is CompoundButton && !view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
}

/** The text field labelled [label]. */
fun View.field(label: String): EditText =
    allViews().filterIsInstance<TextInputLayout>().firstOrNull { it.hint?.toString() == label }?.editText
        ?: throw AssertionError("No field \"$label\"")

/** Types the text into the field labelled [label]. */
fun View.type(label: String, text: String) = field(label).setText(text)
