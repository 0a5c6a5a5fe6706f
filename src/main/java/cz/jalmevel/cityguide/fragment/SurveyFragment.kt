/*
 * Shows the survey held in the SURVEY_JSON attribute of one item as a form of question widgets,
 * finding the item by the guid in the arguments. showData loads the item once from the database.
 * showSurvey then lists one of three things: a not-found note, the answers already sent, or the
 * questions with a send button. send stores each answered question in CityguidePrefs under the
 * guid and posts all stored answers to the survey service. On success it marks the survey sent and
 * calls showSurvey again, which now lists the sent answers.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.SurvayUtils
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.BaseSurvayWidget
import timber.log.Timber

/**
 * The survey of an item (its SURVEY_JSON attribute) as a form. The answers are kept in
 * CityguidePrefs under the item's guid and sent to the survey service; a sent survey shows the
 * answers it was sent with.
 */
class SurveyFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Without arguments the guid is 0, which normally finds no item and leads to the not-found
     * text.
     */
    private val guid: Long
        get() = arguments?.getLong(BUNDLE_GUID) ?: 0

    override fun showData() {
        w.showLoading()
        // observeOnce takes only the first result, so later database changes to the item do not
        // rebuild the form.
        App.database.itemDao().loadByGuids(listOf(guid)).observeOnce(Observer { items ->
            w.hideLoading()
            val item = items?.firstOrNull()
            // The title falls back to empty text when the item is missing. Navigation is prepared
            // only while an activity is attached.
            sectionTitle = item?.title ?: ""
            activity?.let { prepareNavigation(it) }
            showSurvey(item)
        })
    }

    private fun showSurvey(item: ItemFull?) {
        // The result can arrive after the fragment is detached, when getString would throw, so
        // nothing is built then.
        if (!isAdded) return
        val model = MyDynamicWidgetListModel()
        // The first SURVEY_JSON attribute is used, taking its value, or its text when the value is
        // null.
        val json = item?.attributes?.firstOrNull { it.type == AttributeType.SURVEY_JSON.value }?.let { it.value ?: it.text }
        // Unreadable JSON is logged and then treated like a missing survey.
        val survey = try {
            json?.let { SurvayUtils.getSurwayFromJson(it) }
        } catch (e: Exception) {
            Timber.e(e, "Survey of %d not readable", guid)
            null
        }

        if (item == null || survey == null) {
            model.add(W.baseTextWidget(getString(R.string.survey_not_found)))
        } else if (CityguidePrefs.isSurveySent(guid)) {
            model.add(W.baseTextWidget(getString(R.string.survey_sent)))
            CityguidePrefs.getSurveyForGuid(guid)?.forEach { (question, answer) ->
                model.add(W.baseTextWidget("$question: $answer"))
            }
        } else {
            if (!item.text.isNullOrBlank()) model.add(W.baseTextWidget(item.text!!))
            val questions = SurvayUtils.getModelForSurvay(survey)
            model.addAll(questions.items)
            model.add(W.basicButtonWidget().apply {
                title = getString(R.string.survey_send)
                onClickListener = View.OnClickListener {
                    // Only BaseSurvayWidget instances carry answers, so other widgets of the
                    // survey model are left out.
                    send(item, questions.items.filterIsInstance<BaseSurvayWidget>())
                }
            })
        }
        w.adapter?.updateData(model)
    }

    /** Keeps the given answers, sends all kept answers of the survey and marks it sent. */
    private fun send(item: ItemFull, questions: List<BaseSurvayWidget>) {
        questions.forEach { question ->
            val answer = question.answer
            // The key is the element's name, or its title when it has no name. A question with
            // neither, or with no answer, is not stored.
            val key = question.element?.name ?: question.element?.title
            if (key != null && answer != null) {
                // Answers are kept before the request, so they stay stored even when sending
                // fails.
                CityguidePrefs.addSurvayForGuid(guid, key, answer)
            }
        }
        // This map holds every answer stored for the guid, including ones kept by earlier taps,
        // not only those on screen.
        val answers = CityguidePrefs.getSurveyForGuid(guid).orEmpty()
        if (answers.isEmpty()) {
            context?.toast(getString(R.string.survey_no_answers))
            return
        }

        // The email comes from the signed-in Firebase user, then from the stored user info, and is
        // otherwise empty.
        val email = FirebaseAuth.getInstance().currentUser?.email ?: CityguidePrefs.userInfo?.email ?: ""
        // Formats the end date of the item's first date, for example 2024-05-31. It is empty when
        // there is no date or end date.
        val validTo = item.dates.firstOrNull()?.endDate?.toString(DATE_FORMAT) ?: ""
        w.showLoading()
        observeOnce(CityguideClient.surveyInstance.sendSurvey(
            SEND_PATH, email, item.title ?: "", answers, validTo, ""),
            Observer { response ->
                w.hideLoading()
                when (response) {
                    is ApiSuccessResponse -> {
                        // Only a success marks the survey sent. An error leaves it open so it can
                        // be sent again.
                        CityguidePrefs.addSendedSurvayForGuid(guid)
                        context?.toast(getString(R.string.survey_thanks))
                        showSurvey(item)
                    }
                    is ApiErrorResponse -> context?.toast(getString(R.string.survey_send_error))
                }
            })
    }

    companion object {
        private const val BUNDLE_GUID = "BUNDLE_GUID"
        /** Path of the survey answers on c.surveyUrl. */
        const val SEND_PATH = "send_survey"
        private const val DATE_FORMAT = "yyyy-MM-dd"

        /**
         * The guid travels in the arguments, so the system can recreate the fragment with it.
         */
        fun newInstance(guid: Long): SurveyFragment {
            return SurveyFragment().apply {
                arguments = Bundle().apply { putLong(BUNDLE_GUID, guid) }
            }
        }
    }
}
