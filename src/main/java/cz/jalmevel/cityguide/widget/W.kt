package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/**
 * The widgets of the screens, built the same way everywhere: list headers and rows, detail
 * headers, buttons, images, texts, separators, slides, ratings and form fields.
 */
object W {

    //region lists

    /**
     * Header of a section's rows (a HEADER section); [action] runs on the header button, which is
     * shown only with a non-blank [buttonText].
     */
    fun listHeaderWidget(
        headerText: String?,
        first: Boolean,
        sectionGuid: Long,
        buttonText: String,
        action: () -> Unit
    ): ListHeaderWidget =
        ListHeaderWidget(sectionGuid, "header_$sectionGuid").apply {
            // The id is built from the section guid, so headers of different sections stay apart.
            setHeader(this, headerText, first, buttonText, action)
        }

    /**
     * Header of a group of rows; the "show all" button with [buttonCaption] runs [action], and an
     * empty caption hides it. The first header of a list gets less space above it.
     */
    fun listHeaderWidget(
        headerText: String?,
        first: Boolean,
        buttonCaption: String = "",
        action: (() -> Unit)? = null
    ): ListHeaderWidget =
        ListHeaderWidget(idStr = "header_${headerText ?: ""}").apply {
            // The id is built from the text, so two headers with the same text share an id.
            setHeader(this, headerText, first, buttonCaption, action)
        }

    private fun setHeader(widget: ListHeaderWidget, headerText: String?, first: Boolean, buttonText: String, action: (() -> Unit)?) {
        widget.headerText = headerText ?: ""
        widget.buttonText = buttonText
        widget.action = action
        // 8 dp above the first header of a list, 24 dp above the others.
        widget.paddingTopPx = getDp(if (first) 8 else 24)
        widget.paddingBottomPx = getDp(4)
    }

    /**
     * A row opening a section (a subsection or a map): its title, subtitle and icon.
     * [parentSection] is the section the row is listed in.
     */
    fun listItemWidgetFromSection(
        section: SectionBrief,
        parentSection: SectionFull?,
        action: () -> Unit
    ): ListItemWidgetV2 =
        ListItemWidgetV2(section.guid, "section_${section.guid}").apply {
            titleText = section.title ?: ""
            subtitleText = section.subtitle ?: ""
            icon = Icon(section.iconUrl, appContext.getETColor(R.color.listItemIconTintColor))
            onClickListener = View.OnClickListener { action() }
        }

    /**
     * A row of an item: title, [subtitle] (the item's current date when null), the thumbnail (the
     * local file before the url) or else the icon, dimmed once the item was opened.
     * [parentSection] is the section the row is listed in.
     */
    fun listItemWidgetFromPojo(
        item: ItemFull,
        parentSection: SectionFull?,
        subtitle: String? = null,
        action: () -> Unit
    ): ListItemWidgetV2 =
        ListItemWidgetV2(item.guid).apply {
            titleText = item.title ?: ""
            // A null subtitle falls back to the item's formatted date.
            subtitleText = subtitle ?: CityguideDateUtils.getFormattedDate(item.dates)
            icon = Icon(
                item.iconUrl,
                appContext.getETColor(R.color.listItemIconTintColor),
                state = if (CityguidePrefs.isItemOpened(item.guid)) IconStateType.OPEN else IconStateType.DEFAULT
            )
            thumbnailPath = item.thumbnailPath?.value
            thumbnailUrl = PreparatorUtils.getLocalFilePath(thumbnailPath)?.takeIf { it.startsWith("file://") }
                ?: item.thumbnailUrl
            onClickListener = View.OnClickListener { action() }
        }

    /**
     * The business card of the item [guid] (a guid number as text); null when [guid] is not one.
     * In a list the card stands for [item], and its contact icons take the colour of
     * [parentSection]; [id] tells apart the cards of one detail.
     */
    fun businessCardWidget(
        guid: String,
        item: ItemFull? = null,
        parentSection: Section? = null,
        id: Long = -1
    ): BusinessCardWidget? {
        // Surrounding spaces are allowed; any other non-number text gives no card.
        val cardGuid = guid.trim().toLongOrNull() ?: return null
        return BusinessCardWidget(cardGuid, id).apply {
            this.item = item
            tintColor = parentSection?.color?.let {
                try {
                    // The section colour comes without '#'. Text that Color.parseColor cannot read
                    // throws IllegalArgumentException, which falls back to the primary colour.
                    Color.parseColor("#$it")
                } catch (e: IllegalArgumentException) {
                    null
                }
            } ?: appContext.getETColor(R.color.primaryEtColor)
        }
    }

    //endregion

    //region bus departures

    /** The alert of a bus stop, above its departures. */
    fun departsDepartsHeader(text: String): DepartsHeaderWidget =
        DepartsHeaderWidget().apply {
            this.text = text
        }

    /** Where the departures come from, under them. */
    fun departsFooterRopid(): TextWidget =
        TextWidget().apply {
            text = appContext.getString(R.string.widget_departs_footer)
            gravity = Gravity.CENTER
            // Given in sp and converted, so the text size follows the user's font scale.
            textSizePx = DisplayUtils.spToPx(12f)
            textColorRes = R.color.widget_text_secondary
            paddingTopPx = getDp(16)
            paddingBottomPx = getDp(16)
        }

    //endregion

    //region detail

    fun basicButtonWidget(): BasicButtonWidget = BasicButtonWidget()

    /** A detail button with the icon [iconUrl] tinted with [tintColor]; [action] runs on a tap. */
    fun detailButtonWidget(title: String, iconUrl: String, tintColor: Int?, action: () -> Unit): BasicButtonWidget =
        BasicButtonWidget().apply {
            this.title = title
            this.iconUrl = iconUrl
            this.tintColor = tintColor
            textColor = EtColorRes(R.color.gray_darker)
            onClickListener = View.OnClickListener { action() }
        }

    /** A comment of a defect: its [title] and [text] below it, not clickable. */
    fun detailCommentWidget(title: String, text: String): BasicButtonWidget =
        BasicButtonWidget().apply {
            this.title = title
            subtitle = text
            typeFace = Typeface.BOLD
            // The arrow is hidden because the comment cannot be tapped.
            hideArrow = true
        }

    fun imageWidget(): ImageWidget = ImageWidget()

    /** The head image of a detail, [path] being a local file or a url, full width. */
    fun detailImageWidget(path: String, scaleType: ImageView.ScaleType): ImageWidget =
        ImageWidget().apply {
            url = path
            this.scaleType = scaleType
            // 220 dp high with no paddings, so the image spans the full width.
            heightPx = getDp(220)
            paddingLeftPx = 0
            paddingTopPx = 0
            paddingRightPx = 0
            paddingBottomPx = 0
        }

    /** The bold heading of a block of the detail. */
    fun detailHeaderWidget(text: String): TextWidgetWithChromeTab =
        TextWidgetWithChromeTab().apply {
            this.text = text
            // getDimension returns pixels, as textSizePx expects.
            textSizePx = appContext.resources.getDimension(R.dimen.text_big)
            typeface = Typeface.BOLD
            textColorRes = R.color.black
        }

    fun detailHeaderWidget(textRes: Int): TextWidgetWithChromeTab = detailHeaderWidget(appContext.getString(textRes))

    /** The line above a heading of the detail. */
    fun detailHeaderSeparatorWidget(): SeparatorWidget =
        SeparatorWidget().apply {
            paddingTopPx = getDp(16)
            // No bottom padding, so the heading sits right under the line.
            paddingBottomPx = 0
        }

    /** A line between blocks. */
    fun separatorWidget(): SeparatorWidget = SeparatorWidget()

    /** The line under each row of a filter list, edge to edge. */
    fun fiterDividerWidget(): SeparatorWidget =
        SeparatorWidget().apply {
            // All paddings 0, so the line runs edge to edge with no gap between rows.
            paddingLeftPx = 0
            paddingRightPx = 0
            paddingTopPx = 0
            paddingBottomPx = 0
        }

    /** Plain text, such as a message that a list is empty. */
    fun baseTextWidget(text: String): TextWidget =
        TextWidget().apply {
            this.text = text
            textColorRes = R.color.widget_text_secondary
        }

    fun textWidgetWithChromeTab(text: String): TextWidgetWithChromeTab =
        TextWidgetWithChromeTab().apply {
            this.text = text
        }

    /** A strip of image slides. */
    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>): SlideWidget = SlideWidget(items)

    /** The average rating of the content with the ET guid [guid]. */
    fun ratingWidget(guid: String): RatingWidget = RatingWidget(guid)

    //endregion

    //region forms

    /**
     * A form field titled [title] holding [text]; [imeOptions] is the keyboard action, [delegate]
     * hears every change and [validator] gives the error message of a text.
     */
    fun getEditTextWidget(
        title: String,
        text: String?,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        imeOptions: Int = EditorInfo.IME_ACTION_DONE,
        delegate: IEditTextDelegate? = null,
        validator: ((String) -> String?)? = null
    ): EditTextWidget =
        EditTextWidget().apply {
            this.title = title
            // A null text gives an empty field.
            this.text = text ?: ""
            this.inputType = inputType
            this.imeOptions = imeOptions
            this.delegate = delegate
            this.validator = validator
        }

    /**
     * The send button of the booking form, full width; it starts disabled until the form is
     * filled in.
     */
    fun getBookingSendButton(onClickListener: View.OnClickListener): RoundedButtonWidget =
        RoundedButtonWidget().apply {
            this.onClickListener = onClickListener
            text = appContext.getString(R.string.widget_booking_send)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            heightPx = getDp(50)
            // Half of the 50 dp height, giving fully rounded ends.
            roundRadiusPx = getDp(25f)
            fillColor = appContext.getETColor(R.color.primaryEtColor)
            textColorRes = R.color.white
            // The screen must enable the button once the form is valid; until then it cannot be
            // tapped.
            isEnable = false
            paddingTopPx = getDp(32)
            paddingBottomPx = getDp(24)
        }

    //endregion
}
