package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.R

/**
 * Shown when an action needs a signed-in user: asks to sign in, and a signed-in user whose e-mail
 * is not verified yet to verify it (the name can be saved meanwhile). The rows are built by
 * [ProfileEmailNotVerifiedDataObserver].
 */
class ProfileNotVerifiedFragment : ProfileFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, so this title replaces the profile one.
        sectionTitle = getString(R.string.profile_not_verified_title)
    }

    override fun showData() {
        // Only the rows differ; the auth state is still followed by ProfileFragment.
        user.observe(viewLifecycleOwner, ProfileEmailNotVerifiedDataObserver(this))
    }
}
