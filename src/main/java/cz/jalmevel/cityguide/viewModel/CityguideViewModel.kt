/*
 * Holds the state shared by the guide's screens as lazily created LiveData. Screens write selector
 * values such as a section guid, an item guid, search text or point-of-interest urls. Query
 * results are derived from those values through switchMap against the DAOs of App.database.
 * Filter, date-range, section-limit and sort values are plain MutableLiveData. filteredSecEag
 * hands them, with sectionsEager, to ListItemMediatorLiveData and caches the result in
 * filteredStaff. Each property is built on first access, including access through its Java-style
 * getter, and a switchMap result only runs its query while it is observed.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemMediatorLiveData
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.fragment.Booking
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.defects.Defect
import java.util.Calendar
import java.util.HashMap

/**
 * Being a ViewModel, one instance outlives configuration changes of its owner, so every cached
 * LiveData here keeps its selectors and results across them.
 */
class CityguideViewModel : ViewModel() {

    /**
     * Returns whatever filteredSecEag cached; null before its first call or after
     * setFilteredStaff(null).
     */
    fun getFilteredStaff(): LiveData<List<SectionFull>>? {
        return filteredStaff
    }

    /**
     * Replacing or clearing the cache is the only way to make filteredSecEag build a new mediator
     * with a different set of controls.
     */
    fun setFilteredStaff(filteredStaff: LiveData<List<SectionFull>>?) {
        this.filteredStaff = filteredStaff
    }

    /**
     * Builds the filtered, sorted section list once and returns the cached result afterwards, so
     * controls matter only on the first call. Each control type enables its inputs, and a disabled
     * one is passed as null. For example, {SEARCH} passes only searchText and sortType beside
     * sectionsEager, while FROM_TO_FILTER enables filterFrom and filterTo together.
     */
    fun filteredSecEag(controls: Set<ControlType>) : LiveData<List<SectionFull>>?  {
        if(filteredStaff == null) {
            // Reading the lazy properties here creates them, so building the mediator also
            // initialises sectionsEager, sectionGuid and every enabled filter source.
            val mediator = ListItemMediatorLiveData(
            sectionsEager,
            if (controls.contains(ControlType.FILTER)) filterPrefs else null,
            if (controls.contains(ControlType.SEARCH)) searchText else null,
            if (controls.contains(ControlType.FROM_TO_FILTER)) filterFrom else null,
            if (controls.contains(ControlType.FROM_TO_FILTER)) filterTo else null,
            if (controls.contains(ControlType.HEADER_SELECT)) limitedSectionGuids else null,
                sortType)

            // Only the mediator's derived LiveData is kept; the mediator object itself is not
            // stored here.
            filteredStaff = mediator.getFiltered()
        }

        return filteredStaff
    }

    /**
     * Map from Long keys to Int counts that starts null and is only stored and handed out through
     * the accessors below.
     */
    internal var newCountMap: HashMap<Long, Int>? = null
    fun getNewCountMap(): HashMap<Long, Int>? {
        return newCountMap
    }

    fun setNewCountMap(newCountMap: HashMap<Long, Int>?) {
        this.newCountMap = newCountMap
    }


    private var filteredStaff: LiveData<List<SectionFull>>? = null

    /**
     * Starts as a fresh Defect; the setter swaps the whole instance, so holders of the old one
     * keep seeing the old object.
     */
    private var defect2 = Defect()

    fun getDefect2(): Defect {
        return defect2
    }

    fun setDefect2(defect2: Defect) {
        this.defect2 = defect2
    }

    /**
     * Selector for sectionsEager: every value set here starts a new section query.
     */
    internal val sectionGuid: MutableLiveData<Long> by lazy {
        createSectionGuid()
    }

    internal val sectionsEager: LiveData<List<SectionFull>> by lazy {
        // switchMap stops forwarding the previous guid's query when a new guid arrives, so results
        // of an older section never overwrite a newer one.
        Transformations.switchMap(sectionGuid) { guid -> loadSectionsEager(guid) }
    }
    internal val itemGuid: MutableLiveData<Long> by lazy {
        // Selector for itemEager; setting a guid replaces the item query the same way.
        createItemGuid()
    }
    internal val itemEager: LiveData<ItemFull> by lazy {
        Transformations.switchMap(itemGuid) { guid -> loadItemEager(guid) }
    }

    /**
     * Each of these three is a single query by section type, opened on first access and kept for
     * the ViewModel's life.
     */
    internal val sectionsDashboard: LiveData<List<SectionBrief>> by lazy { createSectionsDashboard() }
    internal val sectionsTabbar: LiveData<List<SectionBrief>> by lazy { createSectionsTabbar() }
    internal val sectionsActionBar: LiveData<List<SectionBrief>> by lazy { createSectionsActionBar() }
    internal val controlsRootActionBar: LiveData<List<Control>> by lazy { createControlsRootActionBar() }

    /**
     * The pinpoint lists and dashboardEvents are separate lazy chains, so using both
     * pinpointEvents and dashboardEvents opens two identical queries.
     */
    @Deprecated("urcite jde lip")
    val pinpointMsg: LiveData<List<ItemFull>> by lazy { createPinpointMsg() }

    @Deprecated("urcite jde lip")
    val pinpointEvents: LiveData<List<ItemFull>> by lazy { createPinpointEvents() }

    internal val dashboardEvents: LiveData<List<ItemFull>> by lazy { createDashboardEvents() }

    /**
     * filterPrefs, filterFrom, filterTo and limitedSectionGuids feed filteredSecEag when their
     * control is enabled; filterOptions and filterFromTo are only stored and exposed.
     */
    internal val filterPrefs: MutableLiveData<FilterPrefs> by lazy { createFilterPrefs() }
    internal val filterOptions: MutableLiveData<List<Option>> by lazy { createFilterOptions() }
    internal val filterFromTo: MutableLiveData<Boolean> by lazy { createFilterFromTo() }
    internal val filterFrom: MutableLiveData<Calendar> by lazy { createFilterFrom() }
    internal val filterTo: MutableLiveData<Calendar> by lazy { createFilterTo() }
    internal val limitedSectionGuids: MutableLiveData<List<Long>> by lazy { createLimitedSectionGuids() }

    /**
     * Style and date filter state is stored and exposed here but not passed to filteredSecEag.
     */
    internal val styleFilterPrefs: MutableLiveData<FilterPrefs> by lazy { createStyleFilterPrefs() }
    internal val styleFilterOptions: MutableLiveData<List<Option>> by lazy { createStyleFilterOptions() }
    internal val dateFilterPrefs: MutableLiveData<FilterPrefs> by lazy { createDateFilterPrefs() }
    internal val dateFilterOptions: MutableLiveData<List<Option>> by lazy { createDateFilterOptions() }

    /**
     * Created eagerly, unlike the lazy sources, and empty until a screen sets a value; sortType
     * always reaches the filtered list.
     */
    val searchText = MutableLiveData<String>()
    val sortType = MutableLiveData<Int>()

    internal val searchListItems: LiveData<List<ItemFull>> by lazy {
        // Each new text replaces the previous search query. The text is trimmed first, so "  bar "
        // searches for "bar", and a null or blank text yields an empty list.
        Transformations.switchMap(searchText) {
            loadSearchListItems(it)
        }
    }

    /**
     * Its only source is searchListItems, so it emits exactly when the search results change,
     * wrapping each item as a row.
     */
    internal val mediatorLiveData: MediatorLiveData<List<ListItem>> by lazy {
        val mediatorLiveData = MediatorLiveData<List<ListItem>>()
        mediatorLiveData.addSource(searchListItems) { items ->
            updateMediatorItems(
                mediatorLiveData,
                items
            )
        }
        mediatorLiveData
    }

    internal val itemPoisUrls: MutableLiveData<List<String>> by lazy { createItemPoisUrls() }

    internal val itemPois: LiveData<List<ItemFull>> by lazy {
        // A new url list drops the query for the previous one.
        Transformations.switchMap(itemPoisUrls) { urls -> loadItemPois(urls) }
    }

    /**
     * The stored count is read once, at first access; later changes in CityguidePrefs are not
     * pushed into this LiveData.
     */
    internal val newMsgCount: LiveData<Int> by lazy {
        createNewMsgCount()
    }

    internal val section2Guid: MutableLiveData<Long> by lazy { createSection2Guid() }
    internal val sections2: LiveData<List<SectionFull>> by lazy {
        Transformations.switchMap(section2Guid) { guid -> loadSections2(guid) }
    }

    /** Booking contact prefilled from the stored user profile; missing values become empty strings. */
    internal val booking: Booking by lazy {
        // The profile is read once when booking is first used, so later profile edits do not reach
        // this instance.
        val cpProfileEmail: String = CityguidePrefs.userInfo?.email ?: ""
        val cpProfileFirstname: String = CityguidePrefs.userInfo?.firstname ?: ""
        // The space is added only when both name parts are non-blank: firstname Ana with surname
        // Novak gives "Ana Novak", and Ana with no surname gives "Ana".
        val cpProfileMiddle: String =
            if (!CityguidePrefs.userInfo?.firstname.isNullOrBlank() && !CityguidePrefs.userInfo?.surname.isNullOrBlank()) {
                " "
            } else {
                ""
            }
        val cpProfileSurname: String = CityguidePrefs.userInfo?.surname ?: ""
        val cpProfileName: String = cpProfileFirstname + cpProfileMiddle + cpProfileSurname
        val cpProfilePhone: String = CityguidePrefs.userInfo?.phone ?: ""

        Booking(cpProfileName, cpProfileEmail, cpProfilePhone)
    }

    fun getBooking(): Booking {
        return booking
    }


    /**
     * These accessors return the lazy properties above, so the first call to any of them creates
     * the source and, for queries, sets up the DAO LiveData.
     */
    fun getControlsRootActionBar(): LiveData<List<Control>> {
        return controlsRootActionBar
    }

    fun getDashboardEvents(): LiveData<List<ItemFull>> {
        return dashboardEvents
    }

    fun getDateFilterOptions(): MutableLiveData<List<Option>> {
        return dateFilterOptions
    }

    fun getDateFilterPrefs(): MutableLiveData<FilterPrefs> {
        return dateFilterPrefs
    }

    fun getFilterFrom(): MutableLiveData<Calendar> {
        return filterFrom
    }

    fun getFilterFromTo(): MutableLiveData<Boolean> {
        return filterFromTo
    }

    fun getFilterOptions(): MutableLiveData<List<Option>> {
        return filterOptions
    }

    fun getFilterPrefs(): MutableLiveData<FilterPrefs> {
        return filterPrefs
    }

    fun getFilterTo(): MutableLiveData<Calendar> {
        return filterTo
    }

    fun getItemEager(): LiveData<ItemFull> {
        return itemEager
    }

    fun getItemGuid(): MutableLiveData<Long> {
        return itemGuid
    }

    fun getItemPois(): LiveData<List<ItemFull>> {
        return itemPois
    }

    fun getItemPoisUrls(): MutableLiveData<List<String>> {
        return itemPoisUrls
    }

    fun getLimitedSectionGuids(): MutableLiveData<List<Long>> {
        return limitedSectionGuids
    }

    fun getMediatorLiveData(): MediatorLiveData<List<ListItem>> {
        return mediatorLiveData
    }

    fun getNewMsgCount(): LiveData<Int> {
        return newMsgCount
    }

    fun getSearchListItems(): LiveData<List<ItemFull>> {
        return searchListItems
    }

    fun getSection2Guid(): MutableLiveData<Long> {
        return section2Guid
    }

    fun getSectionGuid(): MutableLiveData<Long> {
        return sectionGuid
    }

    fun getSections2(): LiveData<List<SectionFull>> {
        return sections2
    }

    fun getSectionsActionBar(): LiveData<List<SectionBrief>> {
        return sectionsActionBar
    }

    fun getSectionsDashboard(): LiveData<List<SectionBrief>> {
        return sectionsDashboard
    }

    fun getSectionsEager(): LiveData<List<SectionFull>> {
        return sectionsEager
    }

    fun getSectionsTabbar(): LiveData<List<SectionBrief>> {
        return sectionsTabbar
    }

    fun getStyleFilterOptions(): MutableLiveData<List<Option>> {
        return styleFilterOptions
    }

    fun getStyleFilterPrefs(): MutableLiveData<FilterPrefs> {
        return styleFilterPrefs
    }

    //region sources

    private fun createSectionGuid() = MutableLiveData<Long>()

    /** The section, its header children and the children of those, with their items. */
    private fun loadSectionsEager(guid: Long): LiveData<List<SectionFull>> =
        App.database.sectionDao().loadFullByQuery(QueryHelper.getSections(guid))

    /**
     * Starts without a value, so itemEager emits nothing until a guid is set.
     */
    private fun createItemGuid() = MutableLiveData<Long>()

    /** Emits null while no item has the guid. */
    private fun loadItemEager(guid: Long): LiveData<ItemFull> =
        Transformations.map(App.database.itemDao().loadByGuids(listOf(guid))) { items -> items?.firstOrNull() }

    private fun createSectionsDashboard() = App.database.sectionDao().loadBriefByType(SectionType.DASHBOARD.value)

    private fun createSectionsTabbar() = App.database.sectionDao().loadBriefByType(SectionType.TABBAR.value)

    private fun createSectionsActionBar() = App.database.sectionDao().loadBriefByType(SectionType.ACTION_BAR.value)

    /** Toolbar icons of the dashboard: its controls of that type, which belong to no section. */
    private fun createControlsRootActionBar(): LiveData<List<Control>> =
        App.database.controlDao().loadRootByType(ControlType.ACTION_BAR_ICON.value)

    /** The latest three news. */
    private fun createPinpointMsg(): LiveData<List<ItemFull>> =
        Transformations.map(loadItemsOfSection(NEWS_URL)) { items -> items.take(3) }

    private fun createPinpointEvents(): LiveData<List<ItemFull>> = loadItemsOfSection(c.eventsScheme)

    /**
     * Goes through loadItemsOfSection, so while no section has that url the list is empty rather
     * than absent, and it switches to the section's items once one appears.
     */
    private fun createDashboardEvents(): LiveData<List<ItemFull>> = loadItemsOfSection(c.eventsScheme)

    /** The items of the section with the url; none while there is no such section. */
    private fun loadItemsOfSection(url: String): LiveData<List<ItemFull>> =
        Transformations.switchMap(App.database.sectionDao().loadBriefByUrl(url)) { section ->
            if (section == null) MutableLiveData<List<ItemFull>>(listOf()) else App.database.itemDao().loadBySectionGuid(section.guid)
        }

    private fun createFilterPrefs() = MutableLiveData<FilterPrefs>()
    private fun createFilterOptions() = MutableLiveData<List<Option>>()
    private fun createFilterFromTo() = MutableLiveData<Boolean>()
    private fun createFilterFrom() = MutableLiveData<Calendar>()
    private fun createFilterTo() = MutableLiveData<Calendar>()
    private fun createLimitedSectionGuids() = MutableLiveData<List<Long>>()
    private fun createStyleFilterPrefs() = MutableLiveData<FilterPrefs>()
    private fun createStyleFilterOptions() = MutableLiveData<List<Option>>()
    private fun createDateFilterPrefs() = MutableLiveData<FilterPrefs>()
    private fun createDateFilterOptions() = MutableLiveData<List<Option>>()

    /** Items whose title or text contains the text; none for a blank text. */
    private fun loadSearchListItems(text: String?): LiveData<List<ItemFull>> =
        if (text.isNullOrBlank()) MutableLiveData<List<ItemFull>>(listOf()) else App.database.itemDao().search(text.trim())

    /** The search results as rows of a list. */
    private fun updateMediatorItems(mediator: MediatorLiveData<List<ListItem>>, items: List<ItemFull>?) {
        // A null result becomes an empty list, and every row is built with null as its second
        // argument.
        mediator.value = items.orEmpty().map { ListItem(it, null) }
    }

    private fun createItemPoisUrls() = MutableLiveData<List<String>>()

    /** The items with the given urls: the points of interest of a detail. */
    private fun loadItemPois(urls: List<String>): LiveData<List<ItemFull>> = App.database.itemDao().loadByUrls(urls)

    /** The count of new messages as last stored. */
    private fun createNewMsgCount(): LiveData<Int> = MutableLiveData(CityguidePrefs.getNewMessagesCount())

    /**
     * Selector for sections2, following the same switchMap pattern as sectionGuid but loading
     * through a different DAO query.
     */
    private fun createSection2Guid() = MutableLiveData<Long>()

    private fun loadSections2(guid: Long): LiveData<List<SectionFull>> = App.database.sectionDao().loadFullPre21(guid)

    //endregion

    companion object {
        /** Url of the news section. */
        const val NEWS_URL = "cityguide://news"
    }
}
