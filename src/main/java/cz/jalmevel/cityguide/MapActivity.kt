package cz.jalmevel.cityguide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.SectionBrief

/**
 * Shows the map of a section's items on its own, with a toolbar of the section's title (and the
 * parent section's title under it) and a back arrow.
 */
class MapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setSupportActionBar(findViewById(R.id.mapActivityToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        @Suppress("DEPRECATION")
        val section = intent.getSerializableExtra(EXTRA_SECTION) as SectionBrief
        @Suppress("DEPRECATION")
        supportActionBar?.subtitle = (intent.getSerializableExtra(EXTRA_PARENT_SECTION) as? SectionBrief)?.title
        title = section.title
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.mapActivityContainer, SectionMapFragment.newInstance(section.guid, section.title ?: "", null))
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_SECTION = "section"
        private const val EXTRA_PARENT_SECTION = "parentSection"

        fun start(activity: Activity, section: SectionBrief, parentSection: SectionBrief?) {
            activity.startActivity(
                Intent(activity, MapActivity::class.java)
                    .putExtra(EXTRA_SECTION, section)
                    .putExtra(EXTRA_PARENT_SECTION, parentSection)
            )
        }
    }
}
