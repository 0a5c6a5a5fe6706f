package cz.jalmevel.cityguide

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DeepLinkHandler
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.cameraPicker.GalleryPicker

/**
 * The one activity: a toolbar (plain or big with an image) over the screen container, and the
 * bottom navigation of the tab-bar sections. It starts on the dashboard (after the first import
 * when nothing was imported yet) and opens the link it was started with.
 */
class MainActivity : AppCompatActivity() {

    lateinit var navigator: NavigationController
        private set

    private val viewModel: CityguideViewModel by viewModels()

    private lateinit var appBar: AppBarLayout
    private lateinit var toolbarFrame: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var bigToolbarImage: ImageView
    private lateinit var container: View
    private lateinit var bottomNavigation: BottomNavigationView

    private var tabSections: List<SectionBrief> = listOf()
    /** Whether the shown screen wants the bottom navigation. */
    private var bottomNavigationWanted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navigator = NavigationController(this)

        appBar = findViewById(R.id.appBar)
        toolbarFrame = findViewById(R.id.toolbarFrame)
        toolbar = findViewById(R.id.toolbar)
        bigToolbarImage = findViewById(R.id.bigToolbarImage)
        container = findViewById(R.id.container)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        bottomNavigation.setOnItemSelectedListener { menuItem ->
            navigator.navigate(tabSections.getOrNull(menuItem.itemId))
            true
        }
        viewModel.getSectionsTabbar().observe(this) { sections ->
            tabSections = sections?.take(5) ?: listOf()
            bottomNavigation.menu.clear()
            tabSections.forEachIndexed { index, section ->
                bottomNavigation.menu.add(Menu.NONE, index, index, section.title ?: "")
                    .setIcon(Icon(section.iconUrl).drawable)
            }
            handleBottomNavigation(bottomNavigationWanted)
        }

        if (savedInstanceState == null) {
            val importJob = App.importJob
            if (CityguidePrefs.getLastUpdateTime() == 0L && importJob != null) {
                // Nothing was imported yet: the dashboard waits for the first import.
                importJob.invokeOnCompletion { runOnUiThread { start() } }
            } else {
                start()
            }
        }
    }

    /** Opens the dashboard, then the screen the activity was started for. */
    private fun start() {
        if (isDestroyed) return
        getFragmentX(R.string.dashboard_default_class)?.let { dashboard ->
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, dashboard)
                .commitAllowingStateLoss()
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleIntent(it) }
    }

    /** GalleryPicker starts the gallery from the activity (request 1): its answer goes on to the shown screen. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) supportFragmentManager.findFragmentById(R.id.container)?.onActivityResult(requestCode, resultCode, data)
    }

    /** GalleryPicker asks for its permissions from the activity: the answer goes on to the shown screen. */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == GalleryPicker.RC_STORAGE) supportFragmentManager.findFragmentById(R.id.container)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * A cityguide link goes to SchemeHandler, another link to DeepLinkHandler; an item guid (from
     * a notification) opens the item's detail.
     */
    private fun handleIntent(intent: Intent) {
        val itemGuid = intent.getLongExtra(EXTRA_ITEM_GUID, -1L)
        if (itemGuid != -1L) {
            navigator.navigateToDetail(guid = itemGuid)
        }
        val data = intent.data
        if (intent.action == Intent.ACTION_VIEW && data != null) {
            if (data.scheme == "cityguide") {
                navigator.navigate(data.toString())
            } else {
                DeepLinkHandler.handleDeeplink(this, { guid -> navigator.navigateToDetail(guid = guid) }, intent)
            }
        }
    }

    /**
     * The plain toolbar in the colour (0 or null: the app colour), with the title (blank: the app
     * name) and a back arrow or a close icon. The status bar gets statusBarColor, or 0 for the
     * toolbar colour darkened.
     */
    fun showToolbar(color: Int? = null, title: String? = null, showBack: Boolean = false, statusBarColor: Int = 0, closeIcon: Boolean = false) {
        appBar.visibility = View.VISIBLE
        bigToolbarImage.visibility = View.GONE
        setToolbarFrameHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        val defaultColor = ContextCompat.getColor(this, R.color.primaryEtColor)
        val toolbarColor = if (c.showToolbarDefaultColor || color == null || color == 0) defaultColor else color
        toolbarFrame.setBackgroundColor(toolbarColor)
        applyTitle(title, true)

        supportActionBar?.setDisplayHomeAsUpEnabled(showBack || closeIcon)
        // 0 puts the back arrow back.
        supportActionBar?.setHomeAsUpIndicator(if (closeIcon) R.drawable.abc_ic_clear_material else 0)
        toolbar.navigationIcon?.mutate()?.setTint(Color.WHITE)
        window.statusBarColor = if (statusBarColor != 0) statusBarColor else ColorUtils.blendARGB(toolbarColor, Color.BLACK, 0.2f)
    }

    /**
     * Shows or hides the plain toolbar with the title (blank: the app name).
     */
    fun showToolbar(text: String?, visible: Boolean) {
        if (visible) {
            showToolbar(title = text, showBack = supportFragmentManager.backStackEntryCount > 0)
        } else {
            hideToolbar()
        }
    }

    /**
     * The big toolbar: toolbarSize px high, with the image (or the app colour without one) behind
     * the title.
     */
    fun showBigToolbar(title: String?, showTitle: Boolean, toolbarSize: Int, imageRes: Int?, hideHomeButton: Boolean) {
        appBar.visibility = View.VISIBLE
        setToolbarFrameHeight(toolbarSize)
        toolbarFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryEtColor))
        if (imageRes != null) {
            bigToolbarImage.setImageResource(imageRes)
            bigToolbarImage.visibility = View.VISIBLE
        } else {
            bigToolbarImage.visibility = View.GONE
        }
        applyTitle(title, showTitle)
        supportActionBar?.setDisplayHomeAsUpEnabled(!hideHomeButton)
        supportActionBar?.setHomeAsUpIndicator(0)
        toolbar.navigationIcon?.mutate()?.setTint(Color.WHITE)
    }

    fun hideToolbar() {
        appBar.visibility = View.GONE
    }

    fun hideStatusBar(hide: Boolean) {
        if (hide) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Shows the bottom navigation when the screen wants it, the build has it and there are tab-bar
     * sections.
     */
    fun handleBottomNavigation(show: Boolean) {
        bottomNavigationWanted = show
        val visible = show && c.showBottomTabBar && tabSections.isNotEmpty()
        bottomNavigation.visibility = if (visible) View.VISIBLE else View.GONE
        // The screens keep their last rows above the navigation.
        container.setPadding(0, 0, 0, if (visible) resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_height) else 0)
    }

    private fun applyTitle(title: String?, showTitle: Boolean) {
        supportActionBar?.setDisplayShowTitleEnabled(showTitle)
        supportActionBar?.title = title?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        toolbar.setTitleTextColor(Color.WHITE)
    }

    private fun setToolbarFrameHeight(height: Int) {
        toolbarFrame.layoutParams = toolbarFrame.layoutParams.apply { this.height = height }
    }

    companion object {
        /** Long extra: the guid of an item whose detail opens. */
        const val EXTRA_ITEM_GUID = "EXTRA_ITEM_GUID"
    }
}
