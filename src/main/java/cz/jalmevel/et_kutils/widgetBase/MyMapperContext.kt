package cz.jalmevel.et_kutils.widgetBase

/**
 * The context a [MyDynamicWidgetRecyclerAdapter] is created with; it is kept by the adapter for
 * the lifetime of its list.
 */
class MyMapperContext
