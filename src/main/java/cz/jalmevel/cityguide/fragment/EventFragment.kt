/*
 * Builds the event proposal form once, in onCreate, as widget objects that live as long as the
 * fragment. showData therefore only puts those same widgets into a new list model, and typed text
 * survives a rebuilt view. The two date fields are clickable and open a date picker instead of
 * taking typed text; the picked dates are kept in dateFrom and dateTo and shown in
 * FormatterUtils.FMT_DD_M_YYYY. send checks the required values itself, posts every field as a
 * plain-text multipart part together with the last known position, and closes the screen once the
 * service accepts the proposal.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import java.util.Calendar
import java.util.Date

/**
 * Form for proposing an event to the city's calendar, sent to the event service with the
 * device's position.
 */
class EventFragment : BaseDynamicWidgetFragmentV2() {

    private lateinit var name: EditTextWidget
    private lateinit var type: EditTextWidget
    private lateinit var place: EditTextWidget
    private lateinit var placeNote: EditTextWidget
    private lateinit var description: EditTextWidget
    private lateinit var url: EditTextWidget
    private lateinit var email: EditTextWidget
    private lateinit var phone: EditTextWidget

    private var dateFrom: Date? = null
    private var dateTo: Date? = null
    private lateinit var dateFromWidget: EditTextWidget
    private lateinit var dateToWidget: EditTextWidget

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.event_title)
        // The fields live as long as the screen, so the typed values outlast its view.
        name = field(R.string.event_name, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, true)
        type = field(R.string.event_type, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, false)
        place = field(R.string.event_place, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true)
        placeNote = field(R.string.event_place_note, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, false)
        description = field(R.string.event_description, InputType.TYPE_TEXT_FLAG_MULTI_LINE, true)
        url = field(R.string.event_url, InputType.TYPE_TEXT_VARIATION_URI, false)
        email = field(R.string.event_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true)
        // Email and phone start from the stored user profile, or empty when there is no profile.
        email.text = CityguidePrefs.userInfo?.email ?: ""
        phone = field(R.string.event_phone, InputType.TYPE_CLASS_PHONE, false)
        phone.text = CityguidePrefs.userInfo?.phone ?: ""
        dateFromWidget = field(R.string.event_date_from, InputType.TYPE_CLASS_TEXT, true).apply {
            isClickable = true
            // The picker opens on the chosen start date, or on today when none is chosen yet.
            setOnClickListener(View.OnClickListener { pickDate(dateFrom) { dateFrom = it; showDate(this, it) } })
        }
        dateToWidget = field(R.string.event_date_to, InputType.TYPE_CLASS_TEXT, false).apply {
            isClickable = true
            // With no end date yet, the end picker opens on the start date, or on today when
            // neither date is chosen.
            setOnClickListener(View.OnClickListener { pickDate(dateTo ?: dateFrom) { dateTo = it; showDate(this, it) } })
        }
    }

    /**
     * isRequired only marks the field. send makes its own checks and does not read this flag.
     */
    private fun field(titleRes: Int, inputType: Int, required: Boolean) =
        W.getEditTextWidget(getString(titleRes), null, inputType).apply { isRequired = required }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        model.add(W.baseTextWidget(getString(R.string.event_intro)))
        listOf(name, type, dateFromWidget, dateToWidget, place, placeNote, description, url, email, phone).forEach { model.add(it) }
        model.add(W.basicButtonWidget().apply {
            title = getString(R.string.event_send)
            onClickListener = View.OnClickListener { send() }
        })
        w.adapter?.updateData(model)
    }

    private fun pickDate(shown: Date?, onPicked: (Date) -> Unit) {
        val start = Calendar.getInstance().apply { time = shown ?: Date() }
        // Months pass straight through, because DatePickerDialog and Calendar both count them from
        // 0. set leaves the current time of day in place, so the picked date carries the hour of
        // the pick.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            onPicked(Calendar.getInstance().apply { set(year, month, day) }.time)
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showDate(widget: EditTextWidget, date: Date) {
        widget.text = date.toString(FormatterUtils.FMT_DD_M_YYYY)
        // The adapter is told about the changed widget, because its text was set on the widget
        // object outside the adapter.
        w.adapter?.updateWidget(widget)
    }

    private fun send() {
        // Copied to a local so that the null check below smart-casts it for the request. Name,
        // place, description, a start date and a valid e-mail are needed; type, place note, url,
        // phone and end date may be empty.
        val from = dateFrom
        if (name.textValue.isBlank() || place.textValue.isBlank() || description.textValue.isBlank()
            || from == null || !ValidatorUtil.isEmailValid(email.textValue)) {
            context?.toast(getString(R.string.event_fill_in))
            return
        }
        // May be null; the request then carries null latitude and longitude.
        val location = lastKnownLocation()

        w.showLoading()
        // A missing end date is sent as the start date, so a one-day event needs only the start.
        observeOnce(CityguideClient.instance.sendEvent(
            SEND_PATH,
            listOf(),
            name.textValue.toPlainTextRequestBody(),
            type.textValue.toPlainTextRequestBody(),
            place.textValue.toPlainTextRequestBody(),
            placeNote.textValue.toPlainTextRequestBody(),
            description.textValue.toPlainTextRequestBody(),
            url.textValue.toPlainTextRequestBody(),
            from.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
            (dateTo ?: from).toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
            email.textValue.toPlainTextRequestBody(),
            phone.textValue.toPlainTextRequestBody(),
            location?.latitude.toPlainTextRequestBody(),
            location?.longitude.toPlainTextRequestBody()),
            Observer { response ->
                w.hideLoading()
                when (response) {
                    is ApiSuccessResponse -> {
                        context?.toast(getString(R.string.event_sent))
                        // On success the screen closes. On error it stays open with the typed
                        // values, so the user can send again.
                        activity?.onBackPressed()
                    }
                    is ApiErrorResponse -> context?.toast(getString(R.string.event_send_error))
                }
            })
    }

    companion object {
        /** Path of the event service on c.clientBaseUrl. */
        const val SEND_PATH = "add_event"
    }
}
