package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ValidatorUtil
import java.util.Date

/**
 * Contact and term of one booking, filled in by the booking form. CityguideViewModel prefills the
 * contact from the stored user profile.
 */
class Booking(var name: String, var email: String, var phone: String) {

    /** The booked day; today until a date is picked. */
    var date: Date = Date()

    /** The booked time as the server offers it; empty until a term is picked. */
    var time: String = ""

    /**
     * Everything the send needs: a name, a valid e-mail, a picked time and a valid phone when the
     * phone is required or filled in.
     */
    val isAllSetAndValid: Boolean
        get() = name.isNotBlank()
                && ValidatorUtil.isEmailValid(email)
                && time.isNotBlank()
                && (!(c.bookingPhoneRequired || phone.isNotBlank()) || ValidatorUtil.isPhoneValid(phone))
}
