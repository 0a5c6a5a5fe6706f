/*
 * Handles a tap on the rating control. A user who is not signed in gets a yes/no dialog that
 * offers the profile screen. A signed-in user gets the rating dialog for the attribute's value.
 * That dialog receives an IRefreshDelegate that reloads both the rating widget and the commentary
 * widget, so a new rating appears without rebuilding the detail list.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailRatingClickListener(private val ratingWidget: RatingWidget,
                                  private val ratinCommetaryWidget: RatingCommentaryWidget,
                                  private val attribute: Attribute,
                                  private val model: MyDynamicWidgetListModel,
                                  private val fragment: DetailFragment, private val item: ItemFull,
                                  private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>)
	: View.OnClickListener
{
	override fun onClick(view: View?) {
		// Authorization is checked at tap time rather than at construction, so signing in while
		// the screen is open takes effect on the next tap.
		if (!FirebaseAuthUtils.isAuthorized()) {
            // context is null when the fragment is detached, and then no dialog appears; the title
            // comes from resources while the message is a fixed literal.
            fragment.context?.showYesNoDialog(
                title = fragment.getString(R.string.no_authorized_title),
                message = "Pro přidávání hodnocení je nutné být přihlášen. Chcete přejít na Profil?",
                yesClicked = { _, _ ->
                    fragment.navigator?.navigateToProfileNotVerified()
                }
            )
        } else {
            // For a signed-in user, a null value makes the tap do nothing; this check is what
            // keeps the !! below from throwing.
            if (attribute.value != null) {
                fragment.navigator?.navigateToRatingDialogFragment(
                    attribute.value!!,
                    object : IRefreshDelegate {
                        // Runs when the rating dialog asks for a refresh; both widgets reload so
                        // that the rating and the commentary stay in step.
                        override fun refresh() {
                            ratingWidget.reload()
                            ratinCommetaryWidget.reaload()
                        }
                    })
            }
        }
    }
}
