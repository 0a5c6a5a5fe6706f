package cz.jalmevel.et_kutils

import android.util.Patterns

object ValidatorUtil {

    /**
     * Spaces at either end are ignored; inner ones are not.
     */
    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** Digits with an optional leading +, spaces or dashes between them, e.g. +420 123 456 789. */
    fun isPhoneValid(phone: String): Boolean = Patterns.PHONE.matcher(phone.trim()).matches()
}
