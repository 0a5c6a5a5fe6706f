/*
 * Turns each change of the signed-in user into the rows of a ProfileNotVerifiedFragment and hands
 * them to its adapter in one update. Three cases are checked in order: no user, a user whose
 * e-mail is unverified, and a verified user. Any signed-in user also gets a sign-out row at the
 * very end. The name field and its save button are built into the same model, and
 * ProfileNameSaveClickListener is given that model, the field and this observer.
 */
package cz.jalmevel.cityguide.fragment

import android.text.InputType
import android.view.View
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseUser
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget

/**
 * Builds the rows of [ProfileNotVerifiedFragment] for the signed-in user (null = nobody): the
 * sign-in; for an unverified e-mail the name with its save button ([ProfileNameSaveClickListener])
 * and a new verification e-mail; for a verified one the way back.
 */
class ProfileEmailNotVerifiedDataObserver(val fragment: ProfileNotVerifiedFragment) : Observer<FirebaseUser?> {

    override fun onChanged(user: FirebaseUser?) {
        // LiveData can still deliver after the fragment is detached. getString and the adapter
        // need an attached fragment, so such an update is dropped.
        if (!fragment.isAdded) return
        val model = MyDynamicWidgetListModel()

        when {
            user == null -> {
                model.add(W.baseTextWidget(fragment.getString(R.string.profile_not_signed_in)))
                model.add(W.basicButtonWidget().apply {
                    title = fragment.getString(R.string.profile_sign_in)
                    onClickListener = View.OnClickListener { fragment.signIn() }
                })
            }
            !user.isEmailVerified -> {
                // A user without an e-mail gets an empty string in the message instead of null.
                model.add(W.baseTextWidget(fragment.getString(R.string.profile_verify_email, user.email ?: "")))
                val nameWidget = EditTextWidget().apply {
                    title = fragment.getString(R.string.profile_name)
                    text = user.displayName ?: ""
                    inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                }
                model.add(nameWidget)
                model.add(W.basicButtonWidget().apply {
                    title = fragment.getString(R.string.profile_name_save)
                    // The listener receives the model being built here, which is the same one
                    // passed to updateData below, together with the field widget and this
                    // observer.
                    onClickListener = ProfileNameSaveClickListener(model, nameWidget, this@ProfileEmailNotVerifiedDataObserver)
                })
                model.add(W.basicButtonWidget().apply {
                    title = fragment.getString(R.string.profile_verify_email_again)
                    onClickListener = View.OnClickListener {
                        // The toast goes through fragment.context, which is null once the fragment
                        // is detached, so a result that arrives late shows nothing.
                        user.sendEmailVerification().addOnCompleteListener { task ->
                            fragment.context?.toast(fragment.getString(
                                if (task.isSuccessful) R.string.profile_verify_email_sent else R.string.profile_verify_email_failed))
                        }
                    }
                })
            }
            else -> {
                // The display name is used first, then the e-mail; with neither, an empty string
                // is shown.
                model.add(W.baseTextWidget(fragment.getString(R.string.profile_signed_in_as, user.displayName ?: user.email ?: "")))
                model.add(W.basicButtonWidget().apply {
                    title = fragment.getString(R.string.profile_back)
                    onClickListener = View.OnClickListener { fragment.activity?.onBackPressed() }
                })
            }
        }
        // Sign-out is added after whichever branch ran, so for any signed-in user it is the last
        // row.
        if (user != null) {
            model.add(W.basicButtonWidget().apply {
                title = fragment.getString(R.string.profile_sign_out)
                onClickListener = View.OnClickListener { fragment.signOut() }
            })
        }

        // The whole list is replaced on each change; if w has no adapter, the call is skipped.
        fragment.w.adapter?.updateData(model)
    }
}
