package cz.jalmevel.et_kutils

/** Told by ShakeReportUtil when a report e-mail has been handed to the chooser. */
interface IShakeReportUtilDelegate {
    fun report()
}
