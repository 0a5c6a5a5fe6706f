/*
 * Shows the detail screen of one ItemFull, laid out as a list of widgets built in order into a
 * MyDynamicWidgetListModel. The fragment is created through newInstance, which puts the item, its
 * guid, the section colour and options into the arguments. onActivityCreated reads the colour
 * before the base class runs. Then showData either uses the serialized item directly or posts a
 * guid to the view model and waits for the loaded item, and every path ends in logic. logic builds
 * the whole widget list, hands it to the adapter, hides the loader and, for openable icons, marks
 * the item as opened. The toolbar menu adds share and favourite actions, and both read the same
 * arguments.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

import timber.log.Timber

/**
 * Detail fragment pro nejaky vybrany zaznam
 * Je inicializovan s ItemFull, nebo guid, a barvou sekce.
 */
open class DetailFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Colours the toolbar with the section colour and title, sets its title to "Detail" and calls
     * handleBottomNavigation with false. The second line casts the activity to MainActivity
     * without a safe cast, so the last call is made on that type.
     */
    override fun prepareNavigation(activity : FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).supportActionBar?.title = "Detail"

        activity.handleBottomNavigation(false)
    }

    /**
     * Keeps the favourite menu item so the click lambda, which is created before this field is
     * set, can swap its icon later.
     */
    var favItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu : Menu, inflater : MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // An explicit SHARABLE argument wins. When newInstance was given no sharable value the key
        // is absent, and c.shareEnabled decides instead.
        val enableShare = arguments?.getBoolean(SHARABLE, c.shareEnabled) ?: c.shareEnabled
        if (enableShare) {
            val shareIcon = Icon("assets://share", getETColor(appContext, R.color.toolbarMenuItemTint))
            createMenuItem("Sdílet", shareIcon.drawable) { share() }
        }

        if (c.showFavorite) {
            // DEFAULT = PRAZDNE SRDICKO
            arguments?.let { args ->
                val guid = args.getLong(ITEM_GUID)
                // Both heart drawables must resolve. If either is null, no favourite item is
                // created and favItem keeps its previous value.
                etDrawable(this, R.drawable.icon_srdce_00, etColor(R.color.toolbarMenuItemTint))?.let { emptyId ->
                    etDrawable(this, R.drawable.icon_srdce_thoseg, etColor(R.color.toolbarMenuItemTint))?.let { fullId ->
                        favItem = createMenuItem("Oblíbené", emptyId) {
                            // The state is read before it is toggled, so the icon below shows the
                            // opposite of the old state. For example, a guid already in the
                            // favourites is removed and gets the empty heart.
                            val isFavorite = CityguidePrefs.getFavoriteItems().contains(guid)
                            if (isFavorite) {
                                CityguidePrefs.removeFavoriteItem(guid)
                            } else {
                                CityguidePrefs.addFavoriteItem(guid)
                            }
                            favItem?.setIcon(if (isFavorite) emptyId else fullId)
                        }
                        // Sets the starting icon from the stored favourites, so a guid saved
                        // earlier opens with the full heart. If the arguments hold no ITEM_GUID,
                        // getLong gives 0 and that value is used as the guid.
                        val favMode = CityguidePrefs.getFavoriteItems().contains(guid)
                        favItem?.setIcon(if (favMode) fullId else emptyId)
                    }
                }
            }
        }
    }

    /**
     * Sharing needs a connection. Offline, it only shows the no_internet toast and does not
     * observe the view model.
     */
    fun share() {
        with (NetworkUtils) {
            if (isOnline()) {
                // Sharing waits for the eager item from the view model, once a tap. If the item
                // emits null, no chooser is shown.
                viewModel.itemEager.observeOnce(Observer { sharedItem ->
                    sharedItem?.let { shared ->
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, shared.title)
                            // The shared text is the item URL. When the URL is null, the title is
                            // sent as the text as well.
                            putExtra(Intent.EXTRA_TEXT, shared.url ?: shared.title)
                        }
                        startActivity(Intent.createChooser(shareIntent, "Sdílet"))
                    }
                })
            } else {
                Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The section colour is set before super.onActivityCreated, so it is already in place when the
     * base implementation runs. The darker status-bar shade is computed only when
     * c.computeStatusBarColorDetail is set. For example, darken(sectionColor, 12) gives a darker
     * variant of the same colour.
     */
    override fun onActivityCreated(savedInstanceState : Bundle?) {
        arguments?.let { args ->
            sectionColor = args.getInt(SECTION_COLOR)
            if (c.computeStatusBarColorDetail) {
                sectionColorDark = ColorsUtils.darken(sectionColor, 12)
            }
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //set Loader color
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        // SRC_IN keeps the spinner's shape and replaces its colour with the section colour, read
        // from the arguments as onActivityCreated has not run yet.
        progressBar.indeterminateDrawable?.setColorFilter(arguments?.getInt(SECTION_COLOR) ?: sectionColor, PorterDuff.Mode.SRC_IN)
        // Shows the loading state as soon as the view exists. logic hides it again after the
        // adapter gets the widget list.
        w.showLoading()
    }

    companion object {
        /**
         * Argument keys shared by newInstance and the methods that read the arguments back.
         */
        const val ITEM_FULL = "ITEM_FULL"
        const val ITEM_GUID = "ITEM_GUID"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val SHARABLE = "SHARABLE"
        const val FROM_MAP = "FROM_MAP"
        /**
         * Volitelne se da zadat optcionalni sharable => pokud se nepredava tak se
         * bere z konfiguraky c ten konfiguracni paramter
         * Dale se predava bud ItemFull, nebo guid
         */
        fun newInstance(
            item : ItemFull? = null,
            itemGuid : Long? = null,
            sectionColor : Int = etColor(R.color.defaultSectionColor),
            sharable : Boolean? = null,
            fromMap : Boolean = false) : DetailFragment {
            // Creating the fragment with neither an item nor a guid only logs an error. The
            // fragment is still returned, and showData later handles the missing data.
            val fragment = DetailFragment()
            if (item == null && itemGuid == null) {
                Timber.e("Inicializujes Detail bez vstupnich dat")
            }
            fragment.arguments = Bundle().apply {
                item?.let {
                    putSerializable(ITEM_FULL, item)
                    putLong(ITEM_GUID, item.guid)
                }
                itemGuid?.let {
                    // When both item and itemGuid are given, itemGuid is written second and
                    // replaces the item's guid under ITEM_GUID. The serialized item itself is
                    // kept.
                    putLong(ITEM_GUID, itemGuid)
                }
                sharable?.let {
                    // The key is stored only for a non-null value, so the menu can fall back to
                    // its default when it is absent.
                    putBoolean(SHARABLE, sharable)
                }
                putBoolean(FROM_MAP, fromMap)
                putInt(SECTION_COLOR, sectionColor)
            }
            return fragment
        }
    }

    override fun showData() {
        // There are three paths. A serialized item with guid -1 is rendered at once without the
        // view model. A serialized item with a real guid is rendered from the arguments, and its
        // POI list is loaded first if it has one. With no serialized item, the item is loaded by
        // guid.
        val i = arguments?.getSerializable(ITEM_FULL) as? ItemFull
        if (i != null && i.guid == -1L) {
            logic(i)
        } else if (i != null && i.guid != -1L) {
            // Posting the guid makes the view model track this item, although the widgets here are
            // built from the serialized copy.
            viewModel.itemGuid.postValue(i.guid)
            // ZVABIT POI seznam a poslat do logic
            val poi: List<String>? =
                extractAttrs(i, AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
            // The POIS attribute is split on commas and each part trimmed. For example, " 12 ,34"
            // becomes ["12","34"]. A blank value still splits to one empty string and so counts as
            // non-empty here.
            if (poi != null && poi.isNotEmpty()) {
                viewModel.itemPoisUrls.postValue(poi)
                // logic runs again on every emission of itemPois, and each run rebuilds the whole
                // widget list with the current POIs.
                viewModel.itemPois.observe(this, Observer {
                    logic(i, it)
                })
            } else {
                logic(i)
            }

        } else {
            // Bundle.getLong returns 0 for a missing key, so guid is null only when the fragment
            // has no arguments at all. Only then does the unavailable toast show and the screen go
            // back.
            val guid : Long? = arguments?.getLong(ITEM_GUID)
            if (guid != null) {
                viewModel.itemGuid.postValue(guid)
                // Null emissions are ignored, so the loader stays visible until a loaded item
                // arrives.
                viewModel.itemEager.observe(this, Observer { eagerItem ->
                    if (eagerItem != null) {
                        logic(eagerItem)
                    }
                })
            } else {
                Toast.makeText(appContext, "Požadovaný obsah bohužel není k dispozici.", Toast.LENGTH_SHORT).show()
                activity?.onBackPressed()
            }
        }
    }

    /** Sestavi widgety detailu zaznamu */
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    protected open fun logic(item : ItemFull, poiItems : List<ItemFull>? = null) {
        // m collects the widgets in the order they appear on screen. The adapter receives it only
        // at the end of this method.
        val m = MyDynamicWidgetListModel()
        val slider : List<Attribute> = extractAttrs(item, AttributeType.SLIDER_IMAGE)
        data class SliderData(
            val guid : Long,
            val path : String,
            val scalleType : String
        )

        var sliderData : SliderData? = null
        val allPhotos : ArrayList<PhotoPagerFragment.Photo> = arrayListOf()
        // A slider attribute is used only if it has a non-blank path or URL. The local file path
        // is resolved through PreparatorUtils. When that lookup returns null, the photo falls back
        // to the attribute URL.
        slider.forEach {
            if ((!it.path?.value.isNullOrBlank() || !it.url.isNullOrBlank())) {
                val path = if(!it.path?.value.isNullOrBlank()){
                    PreparatorUtils.getLocalFilePath(it.path!!.value)?.let { localPath -> Uri.parse(localPath).toString() }
                } else {
                    null
                }
                // Only the first usable slider entry becomes the header image. Its scale type
                // comes from the attribute value.
                if(sliderData == null && (path != null || it.url != null)) {
                    sliderData = SliderData(guid = it.guid, path = path ?: it.url ?: "", scalleType = it.value ?: "")
                }
                val photo = PhotoPagerFragment.Photo().apply {
                    id = it.guid
                    if (path != null) {
                        this.path = path
                    } else {
                        this.url = it.url
                    }
                }
                allPhotos.add(photo)
            }
        }

        if (sliderData != null && sliderData is SliderData) {
            // Only the exact value "centerInside" selects CENTER_INSIDE. Any other value,
            // including an empty one, gives CENTER_CROP.
            val scaleType = if (sliderData!!.scalleType == "centerInside")
                ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
            val detailImageWidget : ImageWidget = W.detailImageWidget(sliderData!!.path, scaleType)

            // Tapping the header opens the gallery of all collected photos, starting at the header
            // photo's guid.
            val openGallery = getOpenGalleryClickListener(allPhotos, sliderData!!.guid)
            detailImageWidget.onClickListener = openGallery
            m.add(detailImageWidget)
        }

        m.add(TextWidget().apply {
            text = item.title ?: "Detail"
            textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
        })

        val parking_free_spots : Attribute? = item.attributes.find { it.type ==
                AttributeType.PARKING_FREE_SPOTS.value}
        parking_free_spots?.let{
            // The value is expected as "free/total", and both parts must be whole numbers. For
            // example, "12/40" gives a bar with max 40 and value 12. A value with no slash or with
            // more than one slash adds no bar.
            val p = parking_free_spots.value?.split("/")
            if(p?.size == 2){
                val freeSpots = p!![0].toInt()
                val totalSpots = p!![1].toInt()
                var parkingWidget = ParkingProgressBarWidget()
                parkingWidget.max = totalSpots
                parkingWidget.value = freeSpots
                parkingWidget.paddingLeftPx = getDp(32)
                parkingWidget.paddingRightPx = getDp(32)
                m.add(parkingWidget)
            }
        }

        // Adds one row per date, formatted by CityguideDateUtils. Tapping a row toasts the raw
        // toString of that date.
        item.dates.forEach {
            val timeWidget = W.basicButtonWidget()
            timeWidget.iconUrl = "assets://time"
            timeWidget.tintColor = sectionColor
            timeWidget.title = CityguideDateUtils.getFormattedDate(it)
            timeWidget.textColor = EtColorRes(R.color.gray_darker)
            timeWidget.onClickListener = View.OnClickListener { v ->
                Toast.makeText(v.context, it.toString(), Toast.LENGTH_SHORT).show()
            }

            m.add(timeWidget)
        }

        val gpxAttribute: Attribute? = extractAttrs(item, AttributeType.GPX).firstOrNull()
        // True only when the first GPX attribute has a non-blank path value. This flag picks the
        // label and action of the map row below.
        val gpxPathExists = gpxAttribute?.let { gpx -> !gpx.path?.value.isNullOrBlank() } ?: false

        val openedFromMap = arguments?.getBoolean(FROM_MAP)

        // The map row is skipped when the screen was opened from the map. A null FROM_MAP argument
        // counts as not from the map.
        if (openedFromMap != true){
            if (lets(item.longitude, item.latitude) { _, _ ->
                    m.add(BasicButtonWidget().apply {
                        iconUrl = "assets://map"
                        title = if (gpxPathExists) "Zobrazit trasu na mapě" else "Zobrazit na mapě"
                        tintColor = sectionColor
                        textColor = EtColorRes(R.color.gray_darker)
                        onClickListener = View.OnClickListener {
                            if (gpxPathExists) {
                                // The route uses the POIs only if the list is an ArrayList.
                                // Otherwise the cast gives null and showMap falls back to an empty
                                // list.
                                showMap("Mapa", gpxAttribute?.path!!.value, poiItems as? ArrayList<ItemFull>)
                            } else {
                                showMap("Mapa", item)
                            }
                        }
                    })
                } == null) {
                // The place row is used only when lets returns null for the coordinates. It shows
                // the trimmed place name as a row without an arrow and with no click action.
                if (!item.place.isNullOrBlank()) {
                    m.add(W.basicButtonWidget().apply {
                        iconUrl = "assets://poi"
                        tintColor = sectionColor
                        textColor = EtColorRes(R.color.gray_darker)
                        title = item.place!!.trim()
                        hideArrow = true
                    })
                }
            }
        }

        // Action buttons always come before booking buttons, because their lists are concatenated
        // in this order.
        val cta : List<Attribute> = ArrayList<Attribute>().apply {
            addAll(extractAttrs(item, AttributeType.ACTION_BUTTON))
            addAll(extractAttrs(item, AttributeType.BOOKING))
        }

        cta.forEachIndexed { index , ai ->
            if (ai.type == AttributeType.ACTION_BUTTON.value && ai.url != null && activity != null) {

                // An action button needs a URL and an attached activity. Its label falls back to
                // the URL when it has no text.
                m.add(getRoundedCTA(
                    textCTA = ai.text ?: ai.url!!,
                    onCLick = View.OnClickListener {
                        // The URL opens in a Custom Tab tinted with the section colour. Offline, a
                        // toast is shown instead.
                        if (NetworkUtils.isOnline()) {
                            activity?.let { a ->
                                CustomTabsIntent.Builder().setToolbarColor(sectionColor).build().run {
                                    launchUrl(a, Uri.parse(ai.url))
                                }
                            }
                        } else {
                            Toast.makeText(appContext, "Zkontrolujte prosím připojení k internetu.",
                                    Toast.LENGTH_SHORT).show()
                        }

                    }
                ))
            }
            if (ai.type == AttributeType.BOOKING.value) {
                m.add(getRoundedCTA(
                    textCTA = "Rezervovat",
                    onCLick = View.OnClickListener {
                        // A booking button shows only a toast. It opens nothing.
                        Toast.makeText(appContext, "Mám otevřít booking", Toast.LENGTH_SHORT).show()
                    }
                ))
            }
        }

        // Reads the first GPX attribute again. This adds a second map button whenever that
        // attribute has a path object, even when the map row above was already added.
        val mapBoxAttribute: Attribute? = extractAttrs(item, AttributeType.GPX).firstOrNull()

        mapBoxAttribute?.let { ai ->
            val gpxPath = ai.path
            if (gpxPath != null) {
                m.add(getRoundedCTA(
                    textCTA = "Zobrazit na mapě",
                    onCLick = View.OnClickListener {
                        if (NetworkUtils.isOnline()) {
                            showMap("Zobrazit trasu", gpxPath.value, poiItems as? ArrayList<ItemFull>)
                        } else {
                            Toast.makeText(appContext, "Zkontrolujte prosím připojení k internetu.",
                                    Toast.LENGTH_SHORT).show()
                        }

                    }
                ))
            }
        }

        // Only one body source is used, in this order of priority: JSON text blocks first, then
        // HTML, which HTMLParser turns into the same block JSON before rendering, and then plain
        // text.
        if (!item.textBlocks.isNullOrBlank()) {
            val blocks = BlockRenderer.getWidgetsFromJson(item.textBlocks!!)
            m.addAll(blocks)
        } else if (!item.textHtml.isNullOrBlank()) {
            val p = HTMLParser()
            val parsedBlocks = p.parseToString(item.textHtml!!)
            m.addAll(BlockRenderer.getWidgetsFromJson(parsedBlocks))
        } else if (!item.text.isNullOrBlank()) {
            m.add(TextWidgetWithChromeTab().apply {

                text = item.text ?: "Text"
                linkColor = sectionColor
                textSizePx = DisplayUtils.spToPx(14f)
                toolbarColor = sectionColor
                linespacingMultiplier = 1.5f
                // Links in plain text open in a Custom Tab using requireContext. No online check
                // is made here.
                setOnLinkClick { _, link ->
                    CustomTabsIntent.Builder().setToolbarColor(sectionColor).build()
                        .launchUrl(requireContext(), Uri.parse(link.toString()))
                }
            })
        }
        // The office-hours section, with separator, header and text, is added only when item.time
        // is non-null and non-empty.
        item.time?.takeIf { it.isNotEmpty() }?.let { time ->
            m.add(W.detailHeaderSeparatorWidget())
            m.add(W.detailHeaderWidget("Úřední hodiny"))
            m.add(TextWidgetWithChromeTab().apply {
                text = time
                linkColor = sectionColor
                linespacingMultiplier = 1.5f
            })
        }
        val sliderImages : ArrayList<SlideWidget.SliderItem> = ArrayList()
        slider.forEachIndexed { index, ai ->
            // the header slide is shown by the ImageWidget, and slides with no image are left out
            if (ai.guid == sliderData?.guid || allPhotos.none { it.id == ai.guid }) return@forEachIndexed
            val si = SlideWidget.SliderItem(
                "", "", null, ai.url, ai.path?.value,
                getOpenGalleryClickListener(allPhotos, ai.guid)
            )
            sliderImages.add(si)
        }
        // The thumbnail strip is shown only if at least one slide is left after the filter above.
        if (sliderImages.isNotEmpty()) {
            val slideWidget = W.slideWidget(sliderImages).apply {
                paddingTopPx = Defaults.paddingTop
                paddingBottomPx = Defaults.paddingBottom
                heightPx = getDp(100)
                cornerRadiusPx = getDp(10f)
                spaceBetwenImagesPx = Defaults.paddingRight
            }
            m.add(slideWidget)
        }
        val url : String? = item.url
        if (url != null && url.isNotBlank() && !url.startsWith("piseckem://")) {
            val detailUrlWidget : BasicButtonWidget = W.basicButtonWidget()
            detailUrlWidget.textColor = sectionColor
            detailUrlWidget.typeFace = Typeface.BOLD
            detailUrlWidget.tintColor = sectionColor
            detailUrlWidget.iconUrl = "assets://globe"
            detailUrlWidget.iconSize = getDp(32)
            detailUrlWidget.iconRightMargin = getDp(8)
            detailUrlWidget.title = "Zobrazit online detail"

            // The click listener is set only if an activity is attached while the list is being
            // built. Otherwise the row is added with no action.
            activity?.let { a ->
                detailUrlWidget.onClickListener = View.OnClickListener {
                    if (NetworkUtils.isOnline()) {
                        CustomTabsIntent.Builder().setToolbarColor(sectionColor).build().run {
                            launchUrl(a, Uri.parse(url))
                        }
                    } else {
                        Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }

                }
            }

            m.add(detailUrlWidget)


        }
        // Contacts come from two sources: typed attributes, and item.contacts entries with a
        // non-empty value. The header is added if either source has an entry.
        val allContacts = extractAttrs(item, AttributeType.CONTACT_EMAIL, AttributeType.CONTACT_PHONE, AttributeType.CONTACT_WEB)
        val etCompliantContacts = item.contacts.filter {
            !it.value.isNullOrEmpty()
        }

        val hasContacts = !(etCompliantContacts.isEmpty() && allContacts.isEmpty())


        // POI VYBER
        if (!poiItems.isNullOrEmpty()) {
            m.add(W.detailHeaderSeparatorWidget())
            m.add(W.detailHeaderWidget(R.string.detail_header_pois))
            // Each POI row shows its thumbnail when there is one, and otherwise an icon built from
            // its iconUrl. Tapping the row opens the map centred on that single POI.
            poiItems.forEach { poiItem ->
                m.add(ListItemWidgetPoi().apply {
                    paddingRightPx = getDp(8)
                    paddingLeftPx = getDp(8)
                    paddingTopPx = getDp(8)
                    paddingBottomPx = getDp(8)
                    titleText = poiItem.title ?: "Bod zájmu"
                    poiItem.thumbnailPath?.let {
                        iconUrl = it.value
                    } ?: run {
                        icon = Icon(poiItem.iconUrl, sectionColor)
                    }

                    iconTintColor = this@DetailFragment.sectionColor

                    onClickListener = View.OnClickListener {
                        showMap("Zobrazit bod zájmu", poiItem)
                    }
                })
            }
        }

        // The attachments list becomes null when it is empty, so the header and separator appear
        // only when there is at least one attachment.
        val attachments = extractAttrs(item, AttributeType.ATTACHMENT_PDF,
                AttributeType.ONLINE_IMAGE, AttributeType.FILE_ONLINE).takeIf { it.isNotEmpty() }


        if (attachments != null) {
            m.add(W.detailHeaderSeparatorWidget())
            m.add(W.detailHeaderWidget(R.string.detail_header_attachments))

            attachments
                    .forEachIndexed { index, attr->
                        val title = attr.text.notBlank() ?: "Příloha č. ${index + 1}"
                        if (attr.type == AttributeType.ATTACHMENT_PDF.value){
                            m.add(W.detailButtonWidget(
                                title,
                                "assets://web",
                                sectionColor
                            ) {
                                // PDFs open in an external viewer through ACTION_VIEW. Because the
                                // activity is started from the application context rather than an
                                // activity, it needs FLAG_ACTIVITY_NEW_TASK.
                                attr.url?.let { attachmentUrl ->
                                    appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUrl))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            })
                        } else {
                            m.add(W.detailButtonWidget(
                                title,
                                "assets://spoon",
                                sectionColor
                            ) {
                                val attachmentUrl = attr.url
                                val a = activity
                                // Other attachment types open in a Custom Tab, and only when both
                                // a URL and an attached activity exist at tap time.
                                if (attachmentUrl != null && a != null) {
                                    CustomTabsIntent.Builder().setToolbarColor(sectionColor).build()
                                        .launchUrl(a, Uri.parse(attachmentUrl))
                                }
                            })
                        }
                    }
        }

        if (hasContacts) {
            m.add(W.separatorWidget())
            m.add(TextWidget().apply {
                textSizePx = appContext.resources.getDimension(R.dimen.text_big)
                textColorRes = R.color.black
                text = "Kontaktní informace"
            })
        }
        // Attribute contacts are skipped when the fragment is detached or their value is blank.
        // The type decides the icon and the tap action, and any type other than phone, email or
        // web throws UnsupportedOperationException.
        allContacts.forEach { contact ->
            if (activity == null) return@forEach
            if (contact.value.isNullOrBlank()) return@forEach
            val (icon, showAction) = when (contact.type) {
                AttributeType.CONTACT_PHONE.value -> "assets://phone" to fun (view : View) {
                    val o = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only fills in the dialer, with the number after "tel:". The user
                    // still has to place the call.
                    o.data = Uri.parse("tel:${contact.value!!}")
                    view.context.startActivity(o)
                }
                AttributeType.CONTACT_EMAIL.value -> "assets://email" to fun(v : View) {
                    val o = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:") // only email apps should handle this
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.value))
                    }
                    // The resolveActivity check means nothing starts when no app can handle
                    // mailto. Without it, startActivity would throw ActivityNotFoundException.
                    if (o.resolveActivity(v.context.packageManager) != null) {
                        v.context.startActivity(o)
                    }
                }
                AttributeType.CONTACT_WEB.value -> "assets://spoon" to fun(v : View) {
                    if (NetworkUtils.isOnline()) {
                        CustomTabsIntent.Builder().setToolbarColor(sectionColor).build().run {
                            launchUrl(v.context, Uri.parse(contact.value!!))
                        }
                    } else {
                        Toast.makeText(appContext, "Zkontrolujte prosím připojení k internetu.",
                                Toast.LENGTH_SHORT).show()
                    }
                }
                else -> throw UnsupportedOperationException()
            }

            m.add(W.basicButtonWidget().apply {
                textColor = EtColorRes(R.color.gray_darker)
                // The button label is the contact text when it is not blank, and otherwise the raw
                // value.
                title = if (!contact.text.isNullOrBlank()) contact.text!! else contact.value!!
                tintColor = sectionColor
                iconUrl = icon
                onClickListener = View.OnClickListener {
                    showAction(it)
                }
            })
        }

        // These are the same rows as above, but for item.contacts, where type 1 dials, 2 writes an
        // email and 3 opens a web page. Any other type throws UnsupportedOperationException.
        etCompliantContacts.forEach { ai ->
            if (activity == null) return@forEach
            if (ai.value.isNullOrBlank()) return@forEach
            val (icon, showAction) = when (ai.type) {
                1 -> "assets://phone" to fun (view : View) {
                    val o = Intent(Intent.ACTION_DIAL)
                    o.data = Uri.parse("tel:${ai.value!!}")
                    view.context.startActivity(o)
                }
                2 -> "assets://email" to fun(v : View) {
                    val o = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:") // only email apps should handle this
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(ai.value))
                    }
                    if (o.resolveActivity(v.context.packageManager) != null) {
                        v.context.startActivity(o)
                    }
                }
                3 -> "assets://spoon" to fun(v : View) {
                    if (NetworkUtils.isOnline()) {
                        CustomTabsIntent.Builder().setToolbarColor(sectionColor).build().run {
                            launchUrl(v.context, Uri.parse(ai.value!!))
                        }
                    } else {
                        Toast.makeText(appContext, "Zkontrolujte prosím připojení k internetu.",
                                Toast.LENGTH_SHORT).show()
                    }
                }
                else -> throw UnsupportedOperationException()
            }

            m.add(W.basicButtonWidget().apply {
                textColor = EtColorRes(R.color.gray_darker)
                // Here the label comes from the contact title, falling back to its value.
                title = if (!ai.title.isNullOrBlank()) ai.title!! else ai.value!!
                tintColor = sectionColor
                iconUrl = icon
                onClickListener = View.OnClickListener {
                    showAction(it)
                }
            })
        }

        val businessCards = extractAttrs(item, AttributeType.BUSINESS_CARD).takeIf { it.isNotEmpty() }

        if (businessCards != null) {
            m.add(W.detailHeaderSeparatorWidget())

            m.add(W.detailHeaderWidget(R.string.detail_header_contacts))
            // Cards are ordered by guid, and each card's position in that order becomes its widget
            // id. Cards with a null value, or for which businessCardWidget returns null, are left
            // out.
            businessCards
                .sortedWith(compareBy { it.guid })
                .forEachIndexed { index, attr ->
                    attr.value?.let {
                        W.businessCardWidget(it, id = index.toLong())?.let { w ->
                            m.add(w)
                        }
                    }
                }
        }

        val defectsWithComments = extractAttrs(item, AttributeType.DEFECT_COMMENT).let { list  ->
            list.takeIf { list.isNotEmpty() }
        }

        if (defectsWithComments != null) {
            m.add(W.detailHeaderSeparatorWidget())
            m.add(W.detailHeaderWidget("Komentáře"))
            // A comment is shown only when its attribute has both a value, used as the title, and
            // a text.
            defectsWithComments.forEach { defectsWithComment ->
                defectsWithComment.value?.let { defectTitle ->
                    defectsWithComment.text?.let { defectText ->
                        m.add(W.detailCommentWidget(defectTitle, defectText))
                    }
                }
            }

        }

        val ratings = extractAttrs(item, AttributeType.RATING)

        // The rating section needs both a RATING attribute and at least one ET_GUID_STRING
        // attribute. Each non-null guid value gets its own header, rating widget, button and
        // comment list.
        if (ratings.isNotEmpty()) {
            val etGuid = extractAttrs(item, AttributeType.ET_GUID_STRING).let { list ->
                list.takeIf { list.isNotEmpty() }
            }

            if (etGuid != null) {
                m.add(W.detailHeaderSeparatorWidget())
                etGuid.forEach { rat ->
                    rat.value?.let { guidRating ->
                        m.add(W.detailHeaderWidget("Hodnocení").apply {
                            paddingBottomPx = getDp(0)
                        })
                        val rw : RatingWidget = W.ratingWidget(guidRating)
                        m.add(rw)
                        val rcw : RatingCommentaryWidget = RatingCommentaryWidget().apply {
                            guid = rat.value
                        }
                        val rateIt : RoundedButtonWidget = RoundedButtonWidget().apply {
                            fillColor = this@DetailFragment.context?.let { ctx -> getETColor(ctx, R.color.colorPrimary) }
                            textColorRes = R.color.white
                            heightPx = getDp(50)
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = getDp(24)
                            text = "ohodnotit"
                            // The send and abort callbacks are wired before loadValue starts
                            // editing. Sending stores the value and hides the button, and aborting
                            // shows the button again.
                            onClickListener = View.OnClickListener { button ->
                                rcw.onComentarySend = Runnable {
                                    rw.setValue(rat.value!!, rcw.commentaryData, rcw.oldCommentData, m)
                                    button.visibility = View.GONE
                                }
                                rcw.onComentaryAbort = Runnable {
                                    button.visibility = View.VISIBLE
                                }
                                rw.loadValue(rat.value!!, rcw.onEditableState)

                                button.visibility = View.GONE
                            }
                        }
                        m.add(rateIt)
                        m.add(W.detailHeaderWidget("Komentáře").apply {
                            paddingBottomPx = getDp(0)
                        })
                        m.add(rcw)

                    }
                }
            }
        }

        // The whole model replaces the adapter data in one call, and the loader is hidden only
        // after that.
        w.adapter?.updateData(m)
        w.hideLoading()

        // The item is marked as opened only when its icon is of an openable kind.
        if (IconStateType.openable(item.iconUrl)) {
            CityguidePrefs.itemOpened(item.guid)
        }
    }

    /**
     * Builds a full-width pill button. The radius of 23 dp is half of the 46 dp height, which
     * makes the ends fully round. It is filled with the section colour and has white text.
     */
    private fun getRoundedCTA(textCTA : String, onCLick : View.OnClickListener) : RoundedButtonWidget {
        return RoundedButtonWidget().apply {
            onClickListener = onCLick
            text = textCTA
            heightPx = getDp(46)
            roundRadiusPx = getDp(23f)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            strokeWidthPx = getDp(1)
            fillColor = sectionColor
            textColorRes = R.color.white
            strokeColorRes = R.color.gray
            typeface = Typeface.NORMAL
        }
    }

    /**
     * The gallery replaces the container and is added to the back stack, so Back returns to this
     * detail. commitAllowingStateLoss lets the commit happen even after the activity has saved its
     * state.
     */
    fun getOpenGalleryClickListener(
        photos : ArrayList<PhotoPagerFragment.Photo>,
        selectedPhotoId : Long) : View.OnClickListener {
        return View.OnClickListener {

            (activity as? MainActivity)?.hideToolbar()
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.addToBackStack("PhotoPagerFragment")
                ?.replace(
                    R.id.container,
                    PhotoPagerFragment.newInstance(photos, selectedPhotoId),
                    "PhotoPagerFragment"
                )
                ?.commitAllowingStateLoss()
        }
    }

    /**
     * Opens the section map with only this item, titled and coloured like the section.
     */
    fun showMap(title : String, item : ItemFull) {
        navigator?.navigateToSectionMapFragment(
            arrayListOf(item),
            sectionTitle = title,
            sectionColor = sectionColor
        )
    }

    /**
     * Opens the section map with a track file and the given POIs. A null POI list becomes an empty
     * list.
     */
    fun showMap(title : String, path : String, pois : ArrayList<ItemFull>?) {
        navigator?.navigateToSectionMapFragment(
            items = pois ?: arrayListOf<ItemFull>(),
            sectionTitle = title,
            sectionColor = sectionColor,
            mapBoxFilePath = path
        )
    }

}
