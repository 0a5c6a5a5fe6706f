package cz.jalmevel.et_kutils.cameraPicker

import androidx.camera.core.CameraSelector

/** The lens to take photos with; [myCamera] is CameraX's lens facing. */
enum class MyCamera(val myCamera: Int) {
    FRONT(CameraSelector.LENS_FACING_FRONT),
    BACK(CameraSelector.LENS_FACING_BACK)
}
