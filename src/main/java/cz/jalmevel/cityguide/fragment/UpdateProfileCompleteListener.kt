/*
 * Shows a toast through the application context saying whether a profile name update task
 * succeeded. As an object, one instance serves every such task.
 */
package cz.jalmevel.cityguide.fragment

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.toast

/**
 * Tells whether the user's new name was saved.
 */
object UpdateProfileCompleteListener : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        toast(appContext.getString(
            if (task.isSuccessful) R.string.profile_name_saved else R.string.profile_name_not_saved))
    }
}
