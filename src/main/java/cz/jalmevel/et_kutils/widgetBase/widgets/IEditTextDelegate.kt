package cz.jalmevel.et_kutils.widgetBase.widgets

/**
 * Told by [EditTextWidget] after every change of its text, with whether the text passes the
 * widget's checks.
 */
interface IEditTextDelegate {
    /**
     * valid is also false when a required field is blank, even if the validator accepts it.
     */
    fun afterTextChanged(textNew: String, valid: Boolean)
}
