/*
 * Parses survey JSON with Moshi's Kotlin reflection adapter, then turns the first page's elements
 * into a MyDynamicWidgetListModel holding one survey widget per supported element type.
 */
package cz.jalmevel.et_kutils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.et_kutils.model.Survay
import cz.jalmevel.et_kutils.model.Type
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.CheckBoxSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.RadioButtonSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.RatingSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.TextSurvayWidget

class SurvayUtils{
    companion object{
        /**
         * Moshi returns null for a JSON null and throws on malformed or mismatched input.
         */
        fun getSurwayFromJson(json: String): Survay? {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val jsonAdapter = moshi.adapter(Survay::class.java)
            return jsonAdapter.fromJson(json)
        }

        fun getModelForSurvay(survay: Survay?): MyDynamicWidgetListModel {
            val model = MyDynamicWidgetListModel()
            // A null survey, null pages or an empty page list yields an empty model.
            survay?.pages?.apply {
                this.firstOrNull()?.apply {
                    var i = 0;
                    this.elements?.forEach {
                        it?.apply {
                            when{
                                this.type == Type.RADIO_GROUP -> RadioButtonSurvayWidget(i).apply { this.element = it }.also { wid -> model.add(wid) }
                                this.type == Type.CHECKBOX -> CheckBoxSurvayWidget(i).apply { this.element = it } .also { wid -> model.add(wid) }
                                this.type == Type.TEXT -> TextSurvayWidget(i).apply { this.element = it } .also { wid -> model.add(wid) }
                                this.type == Type.RATING -> RatingSurvayWidget(i).apply { this.element = it }.also { wid -> model.add(wid) }
                                else -> Unit
                            }
                            // i counts every non-null element, including unsupported types, so the
                            // widget index is the element's position among non-null elements:
                            // RADIO_GROUP, an unsupported element, then TEXT gives indexes 0 and
                            // 2.
                            i++
                        }
                    }
                }
            }
            return model
        }
    }
}
