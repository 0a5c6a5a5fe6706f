/*
 * Keeps a list's widgets in the plain list items. Every method delegates to items, so the size
 * property and size() always agree, and callers and the adapter can index it directly.
 */
package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The ordered widgets of one list, as the adapter shows them.
 */
class MyDynamicWidgetListModel : MutableIterable<MyDynamicWidget<*>> {

    val items: MutableList<MyDynamicWidget<*>> = ArrayList()

    val size: Int
        get() = items.size

    fun size(): Int = items.size

    fun add(widget: MyDynamicWidget<*>) {
        items.add(widget)
    }

    fun add(index: Int, widget: MyDynamicWidget<*>) {
        items.add(index, widget)
    }

    fun addAll(widgets: Collection<MyDynamicWidget<*>>) {
        items.addAll(widgets)
    }

    fun removeAt(index: Int): MyDynamicWidget<*> = items.removeAt(index)

    operator fun get(index: Int): MyDynamicWidget<*> = items[index]

    fun clear() {
        items.clear()
    }

    /**
     * Removing through this iterator changes items directly, and no adapter is told.
     */
    override fun iterator(): MutableIterator<MyDynamicWidget<*>> = items.iterator()
}
