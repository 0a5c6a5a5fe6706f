package cz.jalmevel.cityguide.fragment

import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate

class ProfileNameChangeDelegate(private val observer: ProfileDataObserver) : IEditTextDelegate {
    /**
     * The display name is pushed on every valid text change; nothing happens without a signed-in
     * user.
     */
    override fun afterTextChanged(name: String, valid: Boolean) {
        if (!valid) return
        val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .build()
        observer.fragment.auth.currentUser?.updateProfile(profileUpdates)
    }
}
