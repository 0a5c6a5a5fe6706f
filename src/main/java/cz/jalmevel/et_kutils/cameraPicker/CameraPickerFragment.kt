package cz.jalmevel.et_kutils.cameraPicker

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.showOkDialog

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Fragment for taking photos with CameraX, reviewing them and saving the accepted ones.
 */
class CameraPickerFragment : Fragment(), EasyPermissions.PermissionCallbacks {
    lateinit var properties: PhotoProperties
    lateinit var settings: CameraSettings
    lateinit var options: ImageOptions
    var model: MyViewModel? = null
    /**
     * File URIs of photos in the cache directory that are still waiting for review.
     */
    var capturedImages: ArrayList<Uri> = ArrayList()
    /**
     * URIs returned by savePicture for accepted photos.
     */
    var finishedImages: ArrayList<Uri> = ArrayList()
    /**
     * Position in capturedImages of the photo currently shown in the gallery.
     */
    private var index: Int = 0

    // Zadani atributu
    lateinit var myCameraSelector: MyCamera
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private lateinit var outputDirectory: File
    lateinit var flashMode: FlashMode
    var allowChangeCamera = true
    var singleMode = false
    private var cameraExecutor: ExecutorService? = null
    /**
     * True while reviewing photos instead of showing the live preview.
     */
    private var inGallery = false

    /**
     * create new instance of fragment with arguments
     *
     */
    companion object {
        /**
         * prepare Camera picker fragment for launch with properties
         *
         * @param photoProperties umoznuje nastaveni minimalni,maximalni a optimalni velikosti a kvality obrazku, stejne tak jako casti screenu ktera se mu bude ukladat. ostatni udela sam
         * @param cameraSettings umoznuje nastaveni potrebnych parametru pro fotoaparat
         */
        fun newInstance(photoProperties: PhotoProperties, cameraSettings: CameraSettings): CameraPickerFragment {
            val fragment = CameraPickerFragment()
            val args = Bundle()
            args.putParcelable(PROP, photoProperties)
            args.putParcelable(CAM_SET, cameraSettings)
            fragment.arguments = args
            return fragment
        }

        const val PROP: String = "prop"
        const val CAM_SET: String = "camSet"

        /**
         * Request code that ties requestPerm to its permission result.
         */
        const val RC_CAMERA_STORAGE = 1001
    }

    /**
     * receive arguments
     *
     * @param context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the fragment was not created through newInstance, since both arguments are
        // required.
        properties = arguments?.getParcelable(PROP)!!
        settings = arguments?.getParcelable(CAM_SET)!!
        myCameraSelector = settings.myCamera
        flashMode = settings.myFlashMode
        allowChangeCamera = settings.allowChangeCamera
        singleMode = settings.singleMode

        // Built from the photo properties. savePicture uses it to produce the final images.
        options = ImageOptions(properties, context)
    }


    /**
     * get data from saved state if any
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the browsing position, the pending photos and the gallery flag saved in
        // onSaveInstanceState. With no saved state, it starts at index 0 with an empty list.
        index = savedInstanceState?.getInt("index") ?: 0
        capturedImages = savedInstanceState?.getParcelableArrayList("images") ?: ArrayList()
        inGallery = savedInstanceState?.getBoolean("inGallery") ?: false
    }

    /**
     * Inflate view for fragment
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.camera_fragment, container, false)

    }

    /**
     * init fragment, setup buttons and etc
     *
     * @param view
     * @param savedInstanceState
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The camera controls are shown first. Their visibility is then adjusted by toGallery or
        // startCamera.
        setOptionButtons(true)
        super.onViewCreated(view, savedInstanceState)

        // request camera permission, it will automatically initialize fragment if permission is granted
        requestPerm()

        // After recreation with inGallery set, reopen the gallery at the saved index instead of
        // jumping to the newest photo.
        if(inGallery) toGallery(true)
        model = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
        // observe if photo can be seen
        model!!.toGal.observe(
                viewLifecycleOwner,
                Observer { b ->
                    val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                    // Capture has finished, so the spinner shown by the take button is hidden.
                    bar.visibility = View.GONE

                    toGallery(false)
                }
        )

        // when user press take photo
        requireView().findViewById<FloatingActionButton>(R.id.floating_button_take)
                .setOnClickListener {

                    val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                    bar.visibility = View.VISIBLE

                    // Capture is started off the main thread. Its result callback comes back on
                    // the main executor.
                    CoroutineScope(Dispatchers.IO).launch {
                        takePhoto()
                    }
                }

        // when user press camera flip
        requireView().findViewById<Button>(R.id.btn_cameraFlip).setOnClickListener {
            changeCamera()
        }

        // when user press flash
        requireView().findViewById<Button>(R.id.btn_flash).setOnClickListener {
            toggleFlash()
        }

        // when user press cancel
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {

            val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
            bar.visibility = View.VISIBLE

            // Ending the flow is left to the shared model's observers. The bar stays visible until
            // they react.
            model!!.setEnd(true)
        }

        // when user press add - goes back to camera
        requireView().findViewById<FloatingActionButton>(R.id.floating_button_add)
            .setOnClickListener {
                backToCamera()
            }

        // when user press delete photo from list of photos to be saved
        requireView().findViewById<FloatingActionButton>(R.id.floating_button_delete)
            .setOnClickListener {

                val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                bar.visibility = View.VISIBLE

                // on the main thread, where the other handlers change the list too
                CoroutineScope(Dispatchers.Main).launch {
                    deletePhoto()
                }
            }

        // when user press save photo
        requireView().findViewById<FloatingActionButton>(R.id.floating_button_accept)
            .setOnClickListener {
                val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                bar.visibility = View.VISIBLE

                CoroutineScope(Dispatchers.IO).launch {
                    savePhoto()
                }
            }

        // Listeners for arrows

        requireView().findViewById<FloatingActionButton>(R.id.btn_left)
            .setOnClickListener {
                val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                bar.visibility = View.VISIBLE

                // Stays at 0 on the first photo. setPhoto hides the left arrow there.
                if (index > 0) index--
                setPhoto()
                val button: FloatingActionButton = requireView().findViewById(R.id.btn_right)
                button.visibility = View.VISIBLE
            }

        requireView().findViewById<FloatingActionButton>(R.id.btn_right)
            .setOnClickListener {
                val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                bar.visibility = View.VISIBLE

                // Stays at lastIndex on the final photo. setPhoto hides the right arrow there.
                if (index < capturedImages.lastIndex) index++
                setPhoto()
                val button: FloatingActionButton = requireView().findViewById(R.id.btn_left)
                button.visibility = View.VISIBLE
            }

        // output directory for captured photos and executor for CameraX
        outputDirectory = requireContext().cacheDir
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Initialize CameraX, and prepare to bind the camera use cases
     *
     */
    private fun startCamera() {

        val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(myCameraSelector.myCamera)
                .build()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // The listener runs on the main executor, so it may touch views directly.
        cameraProviderFuture.addListener(Runnable {
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // Preview
            preview = Preview.Builder().build()

            // Image capture configuration
            imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()

            // hide flash button if using front camera, or while a recreated picker shows its photos
            if (myCameraSelector != MyCamera.FRONT && !inGallery) {
                    // Flash is offered only for a lens other than the front one.
                    val button: Button = requireView().findViewById(R.id.btn_flash)
                    button.visibility = View.VISIBLE
            } else {
                val button: Button = requireView().findViewById(R.id.btn_flash)
                button.visibility = View.GONE
            }

            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                camera = cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview!!,
                        imageCapture!!
                )

                // Attached after binding so the preview surface goes to the camera that is now
                // bound.
                preview?.setSurfaceProvider(
                    requireView().findViewById<PreviewView>(R.id.viewFinder).surfaceProvider
                )

            } catch (exc: Exception) {
                Timber.e(exc, "Use case binding failed")
            }

        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * Get a stable reference of the modifiable image capture use case
     * and create timestamped output file to hold the image.
     * Setup image capture listener which is triggered after photo has been taken
     *
     */
    internal suspend fun takePhoto() {

        // Get a stable reference of the modifiable image capture use case
        val capture = imageCapture ?: return

        // Create timestamped output file to hold the image
        val photoFile = File(
                outputDirectory,
                "cachePhoto" + System.currentTimeMillis() + ".jpg"
        )

        // Create output options object which contains file + metadata
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // Change flash state, if not front camera
        if (myCameraSelector != MyCamera.FRONT) {
            // The chosen flash mode is applied at capture time, and only when the front lens is
            // not in use.
            capture.flashMode = flashMode.flashMode
        }

        // Setup image capture listener which is triggered after photo has been taken
        capture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(requireContext()),
                object : ImageCapture.OnImageSavedCallback {

                    override fun onError(exc: ImageCaptureException) {
                        Timber.e(exc, "Photo capture failed: ${exc.message}")
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        context?.showOkDialog("Error", exc.toString())
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        capturedImages.add(Uri.fromFile(photoFile))
                        // This runs on the main executor given to takePicture. Setting toGal
                        // triggers the observer, which hides the progress bar and opens the
                        // gallery on the newest photo.
                        model!!.setToGal(true)
                    }

                }
        )
    }

    /**
     * gets called when photo is taken and user wants to see all photos, or adds new photo to show
     *
     * @param keepIndex whether we are adding new photo or displaying whole list
     */
    private fun toGallery(keepIndex: Boolean) {
        requireView().findViewById<PreviewView>(R.id.viewFinder).visibility = View.GONE
        requireView().findViewById<PhotoView>(R.id.imageViewPhoto).visibility = View.VISIBLE
        inGallery = true

        // When a new photo was just taken (keepIndex = false), jump to it, the last entry. With
        // keepIndex = true the restored index is kept.
        if(!keepIndex) index = capturedImages.lastIndex

        setOkCancelButtons(true)
        setOptionButtons(false)
        setArrows(true)
        setPhoto()
    }

    /**
     * setup flash and camera flip buttons
     *
     * @param state
     */
    private fun setOptionButtons(state: Boolean){
        if (state) {
            requireView().findViewById<Button>(R.id.btn_flash).visibility = View.VISIBLE
            if (allowChangeCamera) requireView().findViewById<Button>(R.id.btn_cameraFlip).visibility =
                View.VISIBLE
            else requireView().findViewById<Button>(R.id.btn_cameraFlip).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.btn_flash).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_cameraFlip).visibility =
                View.GONE
        }
    }

    /**
     * setup arrows for browsing thru photo list
     *
     * @param state
     */
    private fun setArrows(state: Boolean){
        if(state){
            // Both arrows are shown here; setPhoto then hides the one with nothing on its side.
            if(capturedImages.size > 1) {
                val button: FloatingActionButton = requireView().findViewById(R.id.btn_left)
                button.visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.btn_right).visibility = View.VISIBLE
            }

        } else {
            val button: FloatingActionButton = requireView().findViewById(R.id.btn_left)
            button.visibility = View.GONE
            val buttonn: FloatingActionButton = requireView().findViewById(R.id.btn_right)
            buttonn.visibility = View.GONE
        }
    }

    /**
     * displays ok and cancel buttons in gallery mode
     *
     * @param state
     */
    private fun setOkCancelButtons(state: Boolean){
        if(state){
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_accept).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_delete).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_add).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_take).visibility = View.GONE
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_accept).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_delete).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_add).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.floating_button_take).visibility = View.VISIBLE
        }

        // Applied after both branches so that in single mode the add button stays hidden in either
        // state.
        if(singleMode) requireView().findViewById<FloatingActionButton>(R.id.floating_button_add).visibility = View.GONE
    }

    /**
     * change camera from front to back or back to front
     *
     */
    private fun changeCamera(){
        // The lens is switched, then the camera is restarted so the new selector takes effect.
        when (myCameraSelector) {
            MyCamera.FRONT -> myCameraSelector = MyCamera.BACK
            MyCamera.BACK -> myCameraSelector = MyCamera.FRONT
        }
        startCamera()
    }

    /**
     * change flash mode
     *
     */
    private fun toggleFlash(){
        // Flash modes cycle OFF to ON to AUTO to OFF, and the button icon follows the new mode.
        when (flashMode) {
            FlashMode.ON -> flashMode = FlashMode.AUTO
            FlashMode.OFF -> flashMode = FlashMode.ON
            FlashMode.AUTO -> flashMode = FlashMode.OFF
        }
        requireView().findViewById<Button>(R.id.btn_flash).setBackgroundResource(flashMode.iconRes)
    }

    /**
     * toggles between picture and camera
     *
     */
    private fun backToCamera(){
        inGallery = false
        requireView().findViewById<PhotoView>(R.id.imageViewPhoto).visibility = View.GONE
        requireView().findViewById<PreviewView>(R.id.viewFinder).visibility = View.VISIBLE

        val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
        bar.visibility = View.GONE

        setOkCancelButtons(false)
        setOptionButtons(true)
        setArrows(false)
    }

    /**
     * save all photos, compress them, and send them back to caller
     *
     */
    internal suspend fun savePhoto(){
        // The pending photos are taken over on the main thread, where the other handlers change
        // the lists; decoding and saving then work on this copy.
        val images = withContext(Dispatchers.Main) { ArrayList(capturedImages).also { capturedImages.clear() } }
        val saved = ArrayList<Uri>()
        // ImageDecoder exists only from API 28. Older devices fall back to
        // MediaStore.Images.Media.getBitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (i in 0..images.size -1) {
                // If the activity is gone, the source and bitmap are null and this photo is
                // skipped.
                val source =  activity?.contentResolver?.let { ImageDecoder.createSource(it, images[i]) } //create object of ImageDecoder
                val bitmap = source?.let { ImageDecoder.decodeBitmap(it) } //create bitmap object

                if (bitmap != null) {
                    val uri = options.savePicture(bitmap)
                    if (uri != null) {
                        saved.add(uri)
                    }
                }
                // The cached capture file is deleted whether or not it decoded or saved, so a
                // failed photo is dropped rather than retried.
                File(images[i].path).delete()
            }

        } else {
            for (i in 0..images.size -1) {
                val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(activity?.contentResolver, images[i])

                val uri = options.savePicture(bitmap)
                if (uri != null) {
                    saved.add(uri)
                }
                File(images[i].path).delete()
            }
        }

        // Switches back to the main thread before handing the saved URIs to the shared model.
        withContext(Dispatchers.Main) {
            finishedImages.addAll(saved)
            model!!.addToFinishedImages(finishedImages)
        }
    }

    /**
     * delete one photo from list if any
     *
     */
    internal suspend fun deletePhoto(){
        // Removes the photo currently shown. setPhoto then clamps the index if it was the last
        // one; a second quick tap finds none left to remove and only refreshes.
        val uri = capturedImages.getOrNull(index) ?: return withContext(Dispatchers.Main) { setPhoto() }
        capturedImages.removeAt(index)

        File(uri.path).delete()

        // setPhoto touches views, so it must run on the main thread.
        withContext(Dispatchers.Main) {
            setPhoto()
        }
    }

    /**
     * actually set photo in list, to imageView
     * adjust buttons to correct state too
     *
     */
    private fun setPhoto(){
        // index might be bigger than list after deletion of last photo
        if (index > capturedImages.lastIndex) {
            // On an empty list lastIndex is -1, so the index becomes -1 here. The size check below
            // resets it to 0.
            index = capturedImages.lastIndex
        }

        // With a single photo, index is both 0 and lastIndex, so both arrows are hidden.
        if (index == capturedImages.lastIndex) {
            val button: FloatingActionButton = requireView().findViewById(R.id.btn_right)
            button.visibility = View.GONE
        }

        if (index == 0) {
            val button: FloatingActionButton = requireView().findViewById(R.id.btn_left)
            button.visibility = View.GONE
        }

        // When the last pending photo is gone, there is nothing to show, so it returns to the
        // camera preview.
        if (capturedImages.size == 0) {
            index = 0

            val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
            bar.visibility = View.GONE

            backToCamera()
        } else {
            Glide
                .with(this)
                .load(capturedImages[index])
                .error(R.drawable.placeholder)
                .addListener(object :
                    RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {

                        val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                        bar.visibility = View.GONE

                        context?.showOkDialog("Error", e.toString())
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        val bar: ProgressBar = requireView().findViewById(R.id.progressBar)
                        bar.visibility = View.GONE
                        return false
                    }
                })
                .into(requireView().findViewById(R.id.imageViewPhoto))

        }
    }

    /**
     * when fragment is being killed save data to bundle
     *
     * @param outState
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Pending photos, position and mode are kept so that review survives recreation.
        outState.putParcelableArrayList("images", capturedImages)
        outState.putInt("index", index)
        outState.putBoolean("inGallery", inGallery)
        outState.putParcelableArrayList("finished", finishedImages)
    }

    /**
     * EasyPermissions calls this method again once all permissions of this request code are
     * granted.
     */
    @AfterPermissionGranted(RC_CAMERA_STORAGE)
    fun requestPerm() {
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // The camera starts only once all three permissions are held. Otherwise they are requested
        // and the result arrives through the callbacks below.
        if (EasyPermissions.hasPermissions(requireContext(), *perms)) {
            // start fragment for taking photo
            startCamera()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this, getString(R.string.req_perm),
                RC_CAMERA_STORAGE, *perms
            )
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The system settings screen is offered only when a permission can no longer be requested
        // through a dialog.
        if (EasyPermissions.somePermissionPermanentlyDenied(requireActivity(), perms)) {
            AppSettingsDialog.Builder(requireActivity()).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The camera starts from requestPerm once all three permissions are held.
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
