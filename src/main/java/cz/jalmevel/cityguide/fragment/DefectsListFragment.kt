/*
 * Shows one of two screens, chosen by its arguments. With a guid, it loads that item and lists its
 * text, its DEFECT_COMMENT answers and a button to the item detail. Without one, it builds the
 * report form and lists the feed's DEFECT items below it. The form writes every change straight
 * into the Defect held by the view model, so the values outlive each rebuild of the list, such as
 * the rebuild after a photo comes back from the camera or the gallery. send checks the photo, the
 * description and the place, then posts a multipart request; on success it swaps in an empty
 * Defect and rebuilds.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.cameraPicker.CameraActivity
import cz.jalmevel.et_kutils.cameraPicker.CameraSettings
import cz.jalmevel.et_kutils.cameraPicker.GalleryPicker
import cz.jalmevel.et_kutils.cameraPicker.Location
import cz.jalmevel.et_kutils.cameraPicker.PhotoProperties
import cz.jalmevel.et_kutils.cameraPicker.PhotoResolution
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.Date

/**
 * Defects: the form of a new defect report (photo, description, place, contact), kept in the view
 * model's Defect while it is filled in, and the reported defects of the feed (items of the DEFECT
 * type). With an item guid it shows that defect and the answers to it.
 */
class DefectsListFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * containsKey is needed because Bundle.getLong answers 0 for a missing key, which would make
     * every screen look like a defect detail.
     */
    private val guid: Long?
        get() = arguments?.takeIf { it.containsKey(BUNDLE_GUID) }?.getLong(BUNDLE_GUID)

    /** The picker started last; it turns the picked images into the photo's file. */
    private var galleryPicker: GalleryPicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.defects_title)
    }

    override fun showData() {
        val guid = guid
        w.showLoading()
        if (guid != null) {
            // A lookup by a single guid. An unknown guid gives no item, and showDefect then shows
            // the not-found text.
            App.database.itemDao().loadByGuids(listOf(guid)).observeOnce(Observer { items ->
                w.hideLoading()
                if (isAdded) showDefect(items?.firstOrNull())
            })
        } else {
            // The guid query runs on the IO dispatcher. LiveData has to be observed on the main
            // thread, so the code switches back before observeOnce.
            @Suppress("OPT_IN_USAGE")
            GlobalScope.launch(Dispatchers.IO) {
                val guids = defectGuids()
                withContext(Dispatchers.Main) {
                    App.database.itemDao().loadByGuids(guids).observeOnce(Observer { items ->
                        w.hideLoading()
                        // The rows need getString and the navigator, so an answer that arrives
                        // after the screen has left is dropped.
                        if (isAdded) showList(items.orEmpty())
                    })
                }
            }
        }
    }

    /** Guids of the feed's defects; a database query, so not on the main thread. */
    private fun defectGuids(): List<Long> =
        App.database.query("SELECT guid FROM Item WHERE type = ?", arrayOf<Any?>(ItemType.DEFECT.value)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }.toList()
        }

    private fun showList(defects: List<ItemFull>) {
        val model = MyDynamicWidgetListModel()
        model.add(W.listHeaderWidget(getString(R.string.defects_new), true))
        addForm(model)
        model.add(W.listHeaderWidget(getString(R.string.defects_reported), false))
        if (defects.isEmpty()) {
            model.add(W.baseTextWidget(getString(R.string.defects_none)))
        } else {
            model.addAll(ListItemResolver.resolve(defects.map { ListItem(it, null) }, navigator, activity))
        }
        w.adapter?.updateData(model)
    }

    /** The form rows, filled from and writing into the view model's Defect. */
    private fun addForm(model: MyDynamicWidgetListModel) {
        // This one Defect object is read here and written by the fields and buttons below, so
        // edits and the photo carry over between rebuilds.
        val defect = viewModel.getDefect2()
        if (defect.name == null) {
            // The name is prefilled only while it is null. A name the user typed over, even one
            // emptied, is an empty string and is not replaced. Example: with no Firebase user and
            // a profile whose surname is null, listOfNotNull keeps only the first name, and the
            // join adds no trailing space.
            defect.name = FirebaseAuth.getInstance().currentUser?.displayName
                ?: CityguidePrefs.userInfo?.let { listOfNotNull(it.firstname, it.surname).joinToString(" ") }
        }
        if (defect.email == null) {
            defect.email = FirebaseAuth.getInstance().currentUser?.email ?: CityguidePrefs.userInfo?.email
        }

        // Copied to a local so that the null check smart-casts it.
        val photoPath = defect.photoPath
        if (photoPath != null) {
            model.add(W.detailImageWidget(photoPath, ImageView.ScaleType.CENTER_CROP))
        } else {
            model.add(W.baseTextWidget(getString(R.string.defects_photo_none)))
        }
        model.add(W.basicButtonWidget().apply {
            title = getString(R.string.defects_photo_camera)
            onClickListener = View.OnClickListener { takePhoto() }
        })
        model.add(W.basicButtonWidget().apply {
            title = getString(R.string.defects_photo_gallery)
            onClickListener = View.OnClickListener { pickPhoto() }
        })
        // isRequired only marks the field; send checks the description itself.
        model.add(field(R.string.defects_description, defect.description, InputType.TYPE_TEXT_FLAG_MULTI_LINE) { defect.description = it }
            .apply { isRequired = true })
        model.add(field(R.string.defects_address, defect.address, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS) { defect.address = it })
        model.add(field(R.string.defects_name, defect.name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME) { defect.name = it })
        model.add(field(R.string.defects_email, defect.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { defect.email = it })
        model.add(W.baseTextWidget(getString(R.string.defects_location_info)))
        model.add(W.basicButtonWidget().apply {
            title = getString(R.string.defects_send)
            // send receives this Defect. After a success, the view model holds a new one, and the
            // rebuilt form binds to that.
            onClickListener = View.OnClickListener { send(defect) }
        })
    }

    private fun field(titleRes: Int, text: String?, inputType: Int, onChange: (String) -> Unit) =
        W.getEditTextWidget(getString(titleRes), text, inputType, delegate = object : IEditTextDelegate {
            // Each change is written through at once, so nothing has to be collected from the
            // widgets at send time.
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                onChange(textNew)
            }
        })

    /** One defect of the feed with the answers (DEFECT_COMMENT) it got. */
    private fun showDefect(item: ItemFull?) {
        val model = MyDynamicWidgetListModel()
        if (item == null) {
            model.add(W.baseTextWidget(getString(R.string.defects_not_found)))
        } else {
            model.add(W.detailHeaderWidget(item.title ?: ""))
            // Blank text adds no row.
            item.text?.takeIf { it.isNotBlank() }?.let { model.add(W.baseTextWidget(it)) }
            item.attributes.filter { it.type == AttributeType.DEFECT_COMMENT.value }.forEach { comment ->
                model.add(W.detailCommentWidget(comment.value ?: "", comment.text ?: ""))
            }
            model.add(W.basicButtonWidget().apply {
                title = getString(R.string.defects_detail)
                onClickListener = View.OnClickListener { navigator?.navigateToDetail(item) }
            })
        }
        w.adapter?.updateData(model)
    }

    //region photo

    private fun photoProperties() =
        PhotoProperties(PHOTO_NAME, Location.CASH, PhotoResolution.MEDIUM, Bitmap.CompressFormat.JPEG, PHOTO_QUALITY)

    @Suppress("DEPRECATION")
    private fun takePhoto() {
        // The result comes back to onActivityResult under RC_CAMERA, with the photos as a list in
        // the returnedList extra.
        startActivityForResult(Intent(requireContext(), CameraActivity::class.java)
            .putExtra("photoProperties", photoProperties())
            .putExtra("setting", CameraSettings(singleMode = true)), RC_CAMERA)
    }

    /** The picker answers the activity (request 1), which passes the answer on to this screen. */
    private fun pickPhoto() {
        // Kept in a field because the gallery's result and the permission answer arrive later, in
        // onActivityResult and onRequestPermissionsResult.
        galleryPicker = GalleryPicker(requireActivity(), requireContext(), photoProperties(), true).also { it.start() }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an answer without data leaves the current photo as it is.
        if (resultCode != Activity.RESULT_OK || data == null) return
        val photo: Uri = when (requestCode) {
            // Only the first Uri in the returned list is used; entries that are not a Uri are
            // skipped.
            RC_CAMERA -> (data.extras?.get("returnedList") as? List<*>)?.filterIsInstance<Uri>()?.firstOrNull()
            RC_GALLERY -> galleryPicker?.saveData(data)?.firstOrNull()
            else -> null
        } ?: return
        // Only the path is stored; send checks later that the file still exists.
        viewModel.getDefect2().photoPath = photo.path
        // Rebuilds the list so the photo row replaces the no-photo text.
        showData()
    }

    /** The activity passes the answer to GalleryPicker's permission request on to the picker. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The cast only changes the array's static type to match the picker's Array<String>
        // parameter.
        galleryPicker?.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)
    }

    //endregion

    /** Sends the defect with its photo and position; a sent defect empties the form. */
    private fun send(defect: Defect) {
        // The checks run in the order photo, description, place, and each one stops at its toast,
        // so the user is told of one missing thing at a time.
        val photo = defect.photoPath?.let { File(it) }?.takeIf { it.exists() }
        if (photo == null) {
            context?.toast(getString(R.string.defects_photo_missing))
            return
        }
        if (defect.description.isNullOrBlank()) {
            context?.toast(getString(R.string.defects_description_missing))
            return
        }
        // A known position overwrites the Defect's coordinates. When there is none, coordinates
        // left from an earlier attempt stay.
        lastKnownLocation()?.let {
            defect.latitude = it.latitude
            defect.longitude = it.longitude
        }
        // Either a position or a typed address is enough. Only latitude is tested, because both
        // coordinates are set together above.
        if (defect.latitude == null && defect.address.isNullOrBlank()) {
            context?.toast(getString(R.string.defects_location_missing))
            return
        }

        w.showLoading()
        // The photo goes as the attachment part, named after its file, with type image/jpeg. Every
        // other value goes as a plain-text part, nulls included, such as the uid when nobody is
        // signed in. The time is the local sending time in TIME_FORMAT.
        observeOnce(CityguideClient.instance.sendDefect(
            SEND_PATH,
            MultipartBody.Part.createFormData("attachment", photo.name, photo.asRequestBody("image/jpeg".toMediaType())),
            c.defectClient.toPlainTextRequestBody(),
            defect.name.toPlainTextRequestBody(),
            defect.email.toPlainTextRequestBody(),
            defect.description.toPlainTextRequestBody(),
            defect.latitude.toPlainTextRequestBody(),
            defect.longitude.toPlainTextRequestBody(),
            defect.address.toPlainTextRequestBody(),
            Date().toString(TIME_FORMAT).toPlainTextRequestBody(),
            defect.category.toPlainTextRequestBody(),
            FirebaseAuth.getInstance().currentUser?.uid.toPlainTextRequestBody()),
            Observer { response ->
                w.hideLoading()
                // On error the Defect is kept, so the user can retry without filling in the form
                // again.
                when (response) {
                    is ApiSuccessResponse -> {
                        // A fresh Defect empties the form; showData then rebuilds the form and
                        // reloads the list.
                        viewModel.setDefect2(Defect())
                        context?.toast(getString(R.string.defects_sent))
                        showData()
                    }
                    is ApiErrorResponse -> context?.toast(getString(R.string.defects_send_error))
                }
            })
    }

    companion object {
        private const val BUNDLE_GUID = "BUNDLE_GUID"
        /**
         * Distinct from RC_GALLERY so onActivityResult can tell the two answers apart.
         */
        private const val RC_CAMERA = 3001
        /** The request code GalleryPicker starts the gallery with. */
        private const val RC_GALLERY = 1
        private const val PHOTO_NAME = "defect"
        private const val PHOTO_QUALITY = 85
        /** Path of the defect service on c.clientBaseUrl. */
        const val SEND_PATH = "add_defect"
        /**
         * Local time, with no zone.
         */
        private const val TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

        /**
         * The list mode is the screen without this argument.
         */
        fun newInstance(guid: Long): DefectsListFragment {
            return DefectsListFragment().apply {
                arguments = Bundle().apply { putLong(BUNDLE_GUID, guid) }
            }
        }
    }
}
