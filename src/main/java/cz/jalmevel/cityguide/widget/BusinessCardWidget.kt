/*
 * Shows a contact card in a dynamic widget. bind keeps the holder and draws at once from card or
 * item, and the first bind starts a single database read whose result replaces the fallback and
 * redraws the last bound holder. refreshView fills the name, text, photo and contact rows.
 * contactsOf merges Contact rows and contact attributes into (type, value) pairs that choose each
 * row's icon and click intent.
 */
package cz.jalmevel.cityguide.widget

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A business card: the item [cardGuid] (a person or an office) with its photo, name, text and
 * contacts, read from the database on the first bind. Until then, or when the database has no
 * such item, the card shows [item]. Contact icons are tinted with [tintColor].
 */
class BusinessCardWidget(
    val cardGuid: Long,
    id: Long = -1
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, cardGuid.toString()) {

    override val viewLayoutId: Int = R.layout.widget_business_card

    var item: ItemFull? = null
    var tintColor: Int? = null
    var card: ItemFull? = null
    private var loaded = false
    /**
     * Holder of the latest bind; the database result redraws this one, since the holder passed to
     * the first bind may have been rebound by then.
     */
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        refreshView(holder)
        if (!loaded) {
            // Set before the read starts, so later binds only redraw and never start a second
            // read.
            loaded = true
            // An empty result sets card to null, so refreshView falls back to item.
            App.database.itemDao().loadByGuids(listOf(cardGuid)).observeOnce(Observer { items ->
                card = items.firstOrNull()
                lastHolder?.let { refreshView(it) }
            })
        }
    }

    private fun refreshView(holder: MyDynamicWidget.DynamicViewHolder) {
        // A loaded card wins over item; with neither, the texts are empty and the photo falls back
        // to the icon drawable.
        val shown = card ?: item
        with(holder.itemView) {
            findViewById<TextView>(R.id.nameTextView).text = shown?.title ?: ""
            findViewById<TextView>(R.id.positionTextView).also {
                it.text = shown?.text ?: ""
                it.visible(!shown?.text.isNullOrBlank())
            }

            val photo = findViewById<AppCompatImageView>(R.id.photoImageView)
            val localPath = PreparatorUtils.getLocalFilePath(shown?.thumbnailPath?.value)?.takeIf { it.startsWith("file://") }
            val source: Any? = localPath ?: shown?.thumbnailUrl?.takeIf { it.isNotBlank() }
            if (source != null) {
                Glide.with(photo).load(source).placeholder(R.drawable.placeholder).into(photo)
            } else {
                // Clearing first cancels any pending Glide load for this view, which could
                // otherwise finish later and replace the icon.
                Glide.with(photo).clear(photo)
                photo.setImageDrawable(Icon(shown?.iconUrl, tintColor).drawable)
            }

            val contactsLayout = findViewById<LinearLayout>(R.id.contactsLayout)
            // Rows are rebuilt on every refresh, so the redraw after loading does not add
            // duplicates.
            contactsLayout.removeAllViews()
            contactsOf(shown).forEach { (type, value) ->
                val row = LayoutInflater.from(context)
                    .inflate(R.layout.widget_business_card_contact, contactsLayout, false) as TextView
                row.text = value
                // Type 3 and any other type get the web icon, but contactsOf only passes types 1
                // to 3.
                val iconUrl = when (type) {
                    1 -> "assets://phone"
                    2 -> "assets://email"
                    else -> "assets://web"
                }
                row.setCompoundDrawablesWithIntrinsicBounds(Icon(iconUrl, tintColor).drawable, null, null, null)
                row.setOnClickListener { v ->
                    val intent = when (type) {
                        1 -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value"))
                        2 -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$value"))
                        else -> Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    }
                    // Nothing happens when no installed app handles the contact.
                    if (intent.resolveActivity(v.context.packageManager) != null) {
                        v.context.startActivity(intent)
                    }
                }
                contactsLayout.addView(row)
            }
        }
    }

    /**
     * Contacts as (type, value), type 1 phone, 2 e-mail, 3 web: the item's contacts, then its
     * contact attributes.
     */
    private fun contactsOf(card: ItemFull?): List<Pair<Int, String>> {
        if (card == null) return listOf()
        // Contacts with a blank value or a type outside 1..3 are dropped, e.g. type 4 or value "
        // ".
        val fromContacts = card.contacts.mapNotNull { contact ->
            val value = contact.value?.takeIf { it.isNotBlank() }
            val type = contact.type?.takeIf { it in 1..3 }
            if (value != null && type != null) type to value else null
        }
        val fromAttributes = card.attributes.mapNotNull { attribute ->
            val value = attribute.value?.takeIf { it.isNotBlank() }
            // Attribute types are mapped to the same 1..3 codes, so both sources draw and open
            // alike.
            val type = when (attribute.type) {
                AttributeType.CONTACT_PHONE.value -> 1
                AttributeType.CONTACT_EMAIL.value -> 2
                AttributeType.CONTACT_WEB.value -> 3
                else -> null
            }
            if (value != null && type != null) type to value else null
        }
        // Contacts come first; a value present in both lists appears in two rows.
        return fromContacts + fromAttributes
    }
}
