/*
 * On click, sends the name widget's current text as the signed-in user's display name and attaches
 * `UpdateProfileCompleteListener` to the resulting task. Without a signed-in user, nothing is sent
 * and no listener is added.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget

class ProfileNameSaveClickListener(private val model: MyDynamicWidgetListModel, private val nameWidget: EditTextWidget, private val observer: ProfileEmailNotVerifiedDataObserver) : View.OnClickListener {
    override fun onClick(v: View?) {
        val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(nameWidget.textValue)
                .build()
        observer.fragment.auth.currentUser?.updateProfile(profileUpdates)?.addOnCompleteListener(UpdateProfileCompleteListener)
    }
}
