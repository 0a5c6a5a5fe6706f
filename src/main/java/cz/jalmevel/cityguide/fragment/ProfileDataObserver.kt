/*
 * Observes the signed-in Firebase user and, on each change, rebuilds the whole profile list of
 * ProfileFragment. The first part depends on the user: a name field, the e-mail and sign-out when
 * someone is signed in, and a sign-in button otherwise. The second part depends on
 * CityguidePrefs.userInfo, a separate account. It shows that account's contact and logout, or
 * login and registration forms whose buttons call back into the fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.text.InputType
import android.view.View
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseUser
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget

/**
 * Builds the rows of [ProfileFragment] for the signed-in user (null = nobody): the sign-in part,
 * where the name is saved as it is typed ([ProfileNameChangeDelegate]), and the account part.
 */
class ProfileDataObserver(val fragment: ProfileFragment) : Observer<FirebaseUser?> {

    override fun onChanged(user: FirebaseUser?) {
        // Changes can arrive while the fragment is detached, and fragment.getString needs it
        // attached.
        if (!fragment.isAdded) return
        val model = MyDynamicWidgetListModel()

        model.add(W.listHeaderWidget(fragment.getString(R.string.profile_sign_in_header), true))
        if (user != null) {
            model.add(EditTextWidget().apply {
                title = fragment.getString(R.string.profile_name)
                text = user.displayName ?: ""
                inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                delegate = ProfileNameChangeDelegate(this@ProfileDataObserver)
            })
            // The e-mail row uses the verified or the not-verified text; a missing e-mail shows as
            // empty.
            model.add(W.baseTextWidget(
                if (user.isEmailVerified) fragment.getString(R.string.profile_email, user.email ?: "")
                else fragment.getString(R.string.profile_email_not_verified, user.email ?: "")))
            model.add(W.basicButtonWidget().apply {
                title = fragment.getString(R.string.profile_sign_out)
                onClickListener = View.OnClickListener { fragment.signOut() }
            })
        } else {
            model.add(W.baseTextWidget(fragment.getString(R.string.profile_signed_out)))
            model.add(W.basicButtonWidget().apply {
                title = fragment.getString(R.string.profile_sign_in)
                onClickListener = View.OnClickListener { fragment.signIn() }
            })
        }

        model.add(W.listHeaderWidget(fragment.getString(R.string.profile_account_header), false))
        val info = CityguidePrefs.userInfo
        if (info != null) {
            // Missing or blank name parts are dropped: firstname "X" with surname " " gives "X",
            // and two blank parts give no name row at all.
            val name = listOfNotNull(info.firstname, info.surname).filter { it.isNotBlank() }.joinToString(" ")
            if (name.isNotBlank()) model.add(W.baseTextWidget(name))
            model.add(W.baseTextWidget(fragment.getString(R.string.profile_email, info.email ?: "")))
            // The phone row appears only for a non-blank phone.
            if (!info.phone.isNullOrBlank()) model.add(W.baseTextWidget(fragment.getString(R.string.profile_phone, info.phone)))
            model.add(W.basicButtonWidget().apply {
                title = fragment.getString(R.string.profile_account_logout)
                onClickListener = View.OnClickListener { fragment.logout() }
            })
        } else {
            // The e-mail and password fields serve both the login button and the registration
            // button.
            val email = textField(R.string.profile_email_field, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            val password = textField(R.string.profile_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            model.add(W.baseTextWidget(fragment.getString(R.string.profile_account_text)))
            model.add(email)
            model.add(password)
            model.add(W.basicButtonWidget().apply {
                title = fragment.getString(R.string.profile_account_login)
                // textValue is read at tap time, so the button sends whatever is typed then.
                onClickListener = View.OnClickListener { fragment.login(email.textValue, password.textValue) }
            })
            // Registration takes the e-mail and password above and the contact below.
            val firstname = textField(R.string.profile_firstname, InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
            val surname = textField(R.string.profile_surname, InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
            val phone = textField(R.string.profile_phone_field, InputType.TYPE_CLASS_PHONE)
            model.add(W.baseTextWidget(fragment.getString(R.string.profile_account_register_text)))
            model.add(firstname)
            model.add(surname)
            model.add(phone)
            model.add(W.basicButtonWidget().apply {
                title = fragment.getString(R.string.profile_account_register)
                onClickListener = View.OnClickListener {
                    // Registration sends all five fields as typed, blank ones included.
                    fragment.register(email.textValue, password.textValue, firstname.textValue, surname.textValue, phone.textValue)
                }
            })
        }

        // With no adapter yet, nothing is shown.
        fragment.w.adapter?.updateData(model)
    }

    /**
     * A titled, empty field of the given input type.
     */
    private fun textField(titleRes: Int, type: Int) = EditTextWidget().apply {
        title = fragment.getString(titleRes)
        inputType = type
    }
}
