package cz.jalmevel.et_kutils.widgetBase.widgets

/**
 * A widget without an identity (id -1, idStr ""): in a diff it matches only itself.
 */
abstract class MyNoIdDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> : MyDynamicWidget<VH>(-1, "")
