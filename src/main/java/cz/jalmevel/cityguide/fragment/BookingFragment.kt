/*
 * Builds a booking form for one item as a list of dynamic widgets and talks to three booking
 * endpoints through CityguideClient. onActivityCreated reads the item from the arguments and
 * derives the two ids that every request sends. showData fetches the free days first while
 * loadedDays is null, then builds the name, email, phone, date, time and send widgets around the
 * shared viewModel.booking. Picking a date clears the time and calls getTerms, which fills and
 * reveals the time picker. Every field change calls checkSendEnabled, and send posts the booking,
 * then shows a confirmation dialog or a toast.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.util.Calendar
import java.util.Date
import java.util.TreeMap

import timber.log.Timber

class BookingFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Set from the BUNDLE_ITEM argument; stays null when that argument is missing or is not an
     * ItemFull.
     */
    private var item: ItemFull? = null
    /**
     * Value of the item's first BOOKING attribute as a Long, or 0 when there is none; sent with
     * the days, terms and send requests.
     */
    private var cinnostId: Long = 0
    /**
     * The item's guid, or 0; sent with every booking request.
     */
    private var attributeItem: Long = 0

    /**
     * Null means not fetched yet, and showData uses that to call getDays. Any success leaves a
     * list, possibly empty, while an error leaves it null, so a later showData asks again.
     */
    internal var loadedDays: List<String>? = null
    /**
     * Replaced on each successful getTerms call and copied into the time picker.
     */
    private var loadedTerms: List<String>? = null

    /**
     * Assigned in showData; until then getTerms stores the terms but has no picker to fill.
     */
    private var selectTimeWidget: TextPickerWidget<String>? = null

    /**
     * Assigned in showData; checkSendEnabled does nothing while it is null.
     */
    private var sendButtonWidget: RoundedButtonWidget? = null

    private val requiredTextInfo: TextWidget

    init {
        requiredTextInfo = TextWidget().apply {
            text = "Nejsou vyplněny všechny povinné položky s *."
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.let {
            it.showToolbar(title = getSectionTitle(), showBack = true)
            // Sets the action bar title to the item title, or to the fixed fallback text when item
            // is null.
            it.supportActionBar?.title = item?.title ?: "Rezervace"
            it.handleBottomNavigation(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            // Any exception here is ignored, and fields keep what was assigned before it, so item
            // can be set while cinnostId stays 0.
            arguments?.getSerializable("BUNDLE_ITEM")?.let { serializable ->
                item = serializable as? ItemFull
                // Takes the first attribute of BOOKING type; a missing attribute or a null value
                // gives 0.
                cinnostId = item?.attributes?.firstOrNull { it.type == AttributeType.BOOKING.value }?.value?.toLong() ?: 0

                attributeItem = item?.guid ?: 0
            }
        } catch (ex: Exception) {
        }

        super.onActivityCreated(savedInstanceState)
    }

    private fun showInformationDialog() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            // The only button is OK, and it goes back, leaving the form once a booking has
            // succeeded.
            builder.setMessage(getString(R.string.booking_confirmation_text))
                    .setTitle(R.string.booking_confirmation_title)
                    .setPositiveButton(R.string.booking_confirmation_ok) { _, _ ->
                        activity?.onBackPressed()
                    }

            builder.create().show()
        }
    }

    /**
     * On success, stores the days and calls showData again, which now gets past its null check and
     * builds the form. hideLoading runs after every outcome.
     */
    private fun getDays() {
        getW().showLoading()
        observeOnce(CityguideClient.getInstance().getBookingDates(c.bookingDaysUrl,
                cinnostId.toPlainTextRequestBody(),
                attributeItem.toPlainTextRequestBody()),
                Observer { response ->
                    when (response) {
                        is ApiSuccessResponse -> {
                            // Only BOOKING_DAY values are kept. A missing attribute list means no
                            // free day, so showData builds the form instead of asking again.
                            loadedDays = response.body.entities?.attribute?.let {
                                it.filter { it.type == AttributeType.BOOKING_DAY.value }
                                        .mapNotNull { it.value }
                            } ?: emptyList()
                            showData()
                        }
                        is ApiErrorResponse -> {
                            // Without a network the list shows only a no-internet message.
                            // loadedDays stays null, so the next showData requests the days again.
                            if (response.isNetworkUnavailable) {
                                getW().adapter?.let { adapter ->
                                    adapter.updateData(MyDynamicWidgetListModel().apply {
                                        add(NoDataWidget().apply {
                                            text = getString(R.string.error_no_internet_general)
                                        })
                                    })
                                }
                                registerRefreshObserver()
                            } else
                                Timber.i("Booking: not success")
                        }
                        else -> Timber.i("Booking: not success 2")
                    }

                    hideLoading()
                })
    }

    /**
     * Asks for the free terms of one day, with the date formatted as FMT_DD_M_YYYY, the same
     * format send uses. Errors are ignored, and the picker keeps its previous state.
     */
    internal fun getTerms(date: Date) {
        getW().showLoading()

        observeOnce(CityguideClient.getInstance().getBookingTerms(c.bookingTermsUrl,
                cinnostId.toPlainTextRequestBody(),
                date.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
                attributeItem.toPlainTextRequestBody()),
                Observer { response ->
                    hideLoading()
                    if (response is ApiSuccessResponse) {
                        // A missing attribute list is a day with no free term.
                        loadedTerms = response.body.entities?.attribute?.let {
                            it.filter { it.type == AttributeType.BOOKING_TERM.value }
                                    .mapNotNull { it.value }
                        } ?: emptyList()
                        if (selectTimeWidget != null) {
                            // A TreeMap keyed and valued by the term sorts the entries by string
                            // order and merges duplicates; for example, "10:00" comes before
                            // "9:00" because '1' < '9'.
                            selectTimeWidget!!.texts = TreeMap<String, String>().apply {
                                loadedTerms!!.forEach { this[it] = it }
                            }
                            // The picker is hidden when showData builds it, and it is shown once a
                            // day's terms arrive.
                            selectTimeWidget!!.isHidden = false

                            getW().adapter?.updateWidget(selectTimeWidget!!)
                        }
                    }
                })
    }

    /**
     * Finds the widget's row by its position in the adapter model and redraws only that row.
     */
    internal fun updateWidget(widget: MyDynamicWidget<*>) {
        getW().adapter?.model?.items?.indexOf(widget)?.let {
            getW().adapter?.notifyItemChanged(it)
        }
    }

    /**
     * Sends the values gathered in viewModel.booking. On success the confirmation dialog appears;
     * on error only a toast appears, and the form stays filled.
     */
    private fun send() {
        getW().showLoading()
        with(viewModel.booking) {
            observeOnce(CityguideClient.getInstance().sendBooking(c.bookingSendUrl,
                    cinnostId.toPlainTextRequestBody(),
                    name.toPlainTextRequestBody(),
                    email.toPlainTextRequestBody(),
                    // phone is sent only when it is required or filled in
                    if (c.bookingPhoneRequired || !phone.isNullOrBlank()) phone.toPlainTextRequestBody() else null,
                    date.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
                    time.toPlainTextRequestBody(),
                    attributeItem.toPlainTextRequestBody()),
                    Observer { response ->
                        hideLoading()
                        // No else branch, so any other response type only hides the loading
                        // indicator.
                        when (response) {
                            is ApiSuccessResponse -> showInformationDialog()
                            is ApiErrorResponse -> {
                                // Dev or debug builds show the server's code and message; other
                                // builds show a fixed, generic text.
                                val msg = if (DevPrefs.isDevOrDebug()) {
                                    "${response.errorCode}: ${response.errorMessage}"
                                } else {
                                    "Omlouváme se, ale došlo k chybě při zpracování požadavku."
                                }

                                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    })

        }
    }

    /**
     * Changes the button and redraws it only when the enabled state differs from isAllSetAndValid,
     * so most keystrokes cause no redraw.
     */
    internal fun checkSendEnabled() {
        if (sendButtonWidget != null) {
            if (sendButtonWidget!!.isEnable != viewModel.booking.isAllSetAndValid) {
                sendButtonWidget!!.isEnable = viewModel.booking.isAllSetAndValid
                getW().adapter?.updateWidget(sendButtonWidget!!)
            }
        }
    }

    override fun showData() {
        // Responses can arrive after the fragment is detached, and nothing is built then.
        if (!isAdded) {
            return
        }

        if (loadedDays == null) {
            getDays()
            return
        }

        // The booking lives in the viewModel, so values entered before a rebuild are shown again
        // in the new fields.
        val b = viewModel.booking

        val model = MyDynamicWidgetListModel()

        // The whole list is rebuilt, and the order of model.add calls is the order shown on
        // screen.
        getW().adapter?.model?.clear()

        with(TextWidget()) {
            gravity = Gravity.LEFT
            linespacingMultiplier = 1.15f
            paddingTopPx = getDp(12)
            paddingBottomPx = getDp(0)
            textSizePx = getDp(16)
            textColorRes = R.color.subtitleText
            text = "Nejprve prosím vyberte datum Vaší rezervace, následně se Vám zobrazí volné termíny."
            model.add(this)
        }

        // Each edit writes straight into the booking and rechecks whether the form can be sent.
        with(W.getEditTextWidget("Jméno", b.name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME, EditorInfo.IME_ACTION_NEXT, object : IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                b.name = textNew
                checkSendEnabled()
            }
        })) {
            isRequired = true
            model.add(this)
        }

        // The lambda returns an error text, or null for no error, so a blank email gets no message
        // here.
        with(W.getEditTextWidget("E-mail", b.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_NEXT, object : IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                b.email = textNew
                checkSendEnabled()
            }
        }, { email ->
            if (email.isNotBlank() && !ValidatorUtil.isEmailValid(email)) {
                "Zadaný e-mail není platný"
            } else null
        })) {
            isRequired = true
            model.add(this)
        }

        // When the phone is optional, the label gets a suffix, and a blank value passes the check
        // below.
        with(W.getEditTextWidget("Telefon${if (!c.bookingPhoneRequired) " (nepovinné)" else ""}", b.phone, InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_DONE, object : IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                b.phone = textNew
                checkSendEnabled()
            }
        }, { phone ->
            if (!c.bookingPhoneRequired && phone.isBlank()) {
                null
            } else if (phone.isNotBlank() && !ValidatorUtil.isPhoneValid(phone)) {
                "Neplatný formát telefonu"
            } else null
        })) {
            isRequired = true
            model.add(this)
        }

        with(TextWidget()) {
            gravity = Gravity.LEFT
            paddingTopPx = getDp(24)
            paddingBottomPx = getDp(0)
            textSizePx = getDp(20)
            textColorRes = R.color.black
            text = "Datum a čas rezervace"
            model.add(this)
        }

        // Shows b.date in FMT_DD_M_YYYY. The field is made clickable so that a tap opens a date
        // picker instead.
        with(W.getEditTextWidget("Datum", b.date.toString(FormatterUtils.FMT_DD_M_YYYY))) {
            isRequired = true
            isClickable = true
            // picking a date stores it and loads the free terms for that day
            setOnClickListener(View.OnClickListener { view ->
                val current = Calendar.getInstance().apply { time = b.date }
                DatePickerDialog(view.context, { _, year, month, dayOfMonth ->
                    val date = Calendar.getInstance().apply { set(year, month, dayOfMonth) }.time
                    b.date = date
                    // the time picked for another day is not offered for this one
                    b.time = ""
                    selectTimeWidget?.selectedItem = null
                    text = date.toString(FormatterUtils.FMT_DD_M_YYYY)
                    // The explicit receiver calls the fragment's updateWidget, which redraws this
                    // date row with its new text.
                    this@BookingFragment.updateWidget(this)
                    getTerms(date)
                    checkSendEnabled()
                }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show()
            })
            model.add(this)
        }

        with(TextPickerWidget<String>()) {
            title = "Čas"
            paddingTopPx = getDp(32)
            paddingLeftPx = getDp(16)
            paddingRightPx = getDp(16)
            paddingBottomPx = getDp(0)
            // Stores the chosen term as the booking time and rechecks the send button.
            onSelected = { time ->
                b.time = time
                checkSendEnabled()
            }

            isHidden = true
            // this@with is the picker itself, kept so getTerms and the date listener can reach it.
            selectTimeWidget = this@with
            model.add(this)
        }

        // The button only calls send; its enabled state is changed later by checkSendEnabled.
        with(W.getBookingSendButton(View.OnClickListener {
            send()
        })) {
            model.add(this)
            sendButtonWidget = this
        }

        getW().adapter?.updateData(model)
    }

    companion object {
        /**
         * Stores the item under the key that onActivityCreated reads, so the fragment gets its
         * data when it is recreated from arguments.
         */
        fun newInstance(item: ItemFull): BookingFragment {
            return BookingFragment().apply {
                arguments = Bundle().apply { putSerializable("BUNDLE_ITEM", item) }
            }
        }
    }
}
