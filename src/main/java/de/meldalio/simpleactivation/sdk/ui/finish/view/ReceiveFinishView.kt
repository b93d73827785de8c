/*
 * Shows a finish screen with four fixed contact slots and four fixed image slots, filled from
 * lists of OverviewItem. Construction inflates receive_finish_layout into this LinearLayout.
 * setContacts and setImages each store a list, then re-bind the matching slots: one slot is shown
 * per item, in order, and the remaining slots are hidden. Both update paths look up slot views
 * through findCachedView, which keeps one lazily created id-to-view map. Each slot is read through
 * a small holder class, and its photo is loaded with Picasso, passing imageSize as both sides of
 * the resize.
 */
package de.meldalio.simpleactivation.sdk.ui.finish.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.OverviewItem
import de.meldalio.simpleactivation.sdk.ui.util.BitmapResizeTransformation
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class ReceiveFinishView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Stays null until the first findCachedView call, then maps resource ids to views found under
     * this layout. Nothing ever removes entries, so a view found once is reused for the life of
     * this view.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Holds the last list given to setContacts. It starts empty, so no contact slot is bound until
     * a setter runs.
     */
    private var contacts: List<OverviewItem> = emptyList()
    private var images: List<OverviewItem> = emptyList()

    companion object {
        // Passed as both the width and the height to BitmapResizeTransformation for every contact
        // and image load.
        val imageSize = 200
    }

    init {
        // Inflating here means the slot views exist as children before any setter calls
        // findCachedView.
        inflateLayout(context)
    }

    /**
     * Returns the cached view for the id. Otherwise it searches this view's hierarchy once and
     * stores the result, so repeated slot updates skip that search.
     */
    fun findCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // Looks the view up again whenever nothing is cached for the id yet
        return viewCache!![id] ?: findViewById<View>(id).also { viewCache!![id] = it }
    }

    /**
     * attachToRoot is true, so the layout's views are added directly as children of this
     * LinearLayout.
     */
    fun inflateLayout(context: Context?) {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        inflater.inflate(R.layout.receive_finish_layout, this, true)

    }

    /**
     * Sets [contacts] and updates the contact views.
     */
    fun setContacts(contacts: List<OverviewItem>) {
        this.contacts = contacts
        updateContacts()
    }

    /**
     * Sets [images] and updates the image views.
     */
    fun setImages(images: List<OverviewItem>) {
        this.images = images
        updateImages()
    }

    /**
     * While loading, the photo shows gray; if the load fails, it shows contact_placeholder. fit
     * and centerCrop scale the resized bitmap to fill the target view. The name is set at once,
     * without waiting for the image.
     */
    private fun bindContact(v: ContactHolder, c: OverviewItem) {
        Picasso.with(context)
                .load(c.uri)
                .placeholder(R.color.gray)
                .error(R.drawable.contact_placeholder)
                .transform(BitmapResizeTransformation(imageSize, imageSize))
                .fit()
                .centerCrop()
                .into(v.photo)

        v.name.text = c.displayText
    }

    /**
     * Same load as bindContact, except that no error drawable is set and there is no text to fill.
     */
    private fun bindImage(v: ImageHolder, c: OverviewItem) {
        Picasso.with(context)
                .load(c.uri)
                .placeholder(R.color.gray)
                .transform(BitmapResizeTransformation(imageSize, imageSize))
                .fit()
                .centerCrop()
                .into(v.photo)
    }

    /**
     * Example: with 2 contacts, contact1 and contact2 are shown and bound to contacts[0] and
     * contacts[1], while contact3 and contact4 are hidden. A size of 0 or above 4 takes the else
     * branch, which leaves every slot's visibility and binding as the previous call set them. Each
     * bind builds a new ContactHolder, which searches inside the slot again.
     */
    private fun updateContacts() {
        when (contacts.size) {
            1 -> {
                findCachedView(R.id.contact1).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact1)), contacts[0])
                findCachedView(R.id.contact2).hideView()
                findCachedView(R.id.contact3).hideView()
                findCachedView(R.id.contact4).hideView()
            }
            2 -> {
                findCachedView(R.id.contact1).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact1)), contacts[0])
                findCachedView(R.id.contact2).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact2)), contacts[1])
                findCachedView(R.id.contact3).hideView()
                findCachedView(R.id.contact4).hideView()
            }
            3 -> {
                findCachedView(R.id.contact1).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact1)), contacts[0])
                findCachedView(R.id.contact2).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact2)), contacts[1])
                findCachedView(R.id.contact3).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact3)), contacts[2])
                findCachedView(R.id.contact4).hideView()
            }
            4 -> {
                findCachedView(R.id.contact1).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact1)), contacts[0])
                findCachedView(R.id.contact2).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact2)), contacts[1])
                findCachedView(R.id.contact3).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact3)), contacts[2])
                findCachedView(R.id.contact4).showView()
                bindContact(ContactHolder(findCachedView(R.id.contact4)), contacts[3])
            }
            else -> {
            }
        }
    }

    /**
     * Works like updateContacts for the image slots: for 3 images, image1 to image3 are shown and
     * bound in order and image4 is hidden. Sizes outside 1 to 4 change nothing.
     */
    private fun updateImages() {
        when (images.size) {
            1 -> {
                findCachedView(R.id.image1).showView()
                bindImage(ImageHolder(findCachedView(R.id.image1)), images[0])
                findCachedView(R.id.image2).hideView()
                findCachedView(R.id.image3).hideView()
                findCachedView(R.id.image4).hideView()
            }
            2 -> {
                findCachedView(R.id.image1).showView()
                bindImage(ImageHolder(findCachedView(R.id.image1)), images[0])
                findCachedView(R.id.image2).showView()
                bindImage(ImageHolder(findCachedView(R.id.image2)), images[1])
                findCachedView(R.id.image3).hideView()
                findCachedView(R.id.image4).hideView()
            }
            3 -> {
                findCachedView(R.id.image1).showView()
                bindImage(ImageHolder(findCachedView(R.id.image1)), images[0])
                findCachedView(R.id.image2).showView()
                bindImage(ImageHolder(findCachedView(R.id.image2)), images[1])
                findCachedView(R.id.image3).showView()
                bindImage(ImageHolder(findCachedView(R.id.image3)), images[2])
                findCachedView(R.id.image4).hideView()
            }
            4 -> {
                findCachedView(R.id.image1).showView()
                bindImage(ImageHolder(findCachedView(R.id.image1)), images[0])
                findCachedView(R.id.image2).showView()
                bindImage(ImageHolder(findCachedView(R.id.image2)), images[1])
                findCachedView(R.id.image3).showView()
                bindImage(ImageHolder(findCachedView(R.id.image3)), images[2])
                findCachedView(R.id.image4).showView()
                bindImage(ImageHolder(findCachedView(R.id.image4)), images[3])
            }
            else -> {
            }
        }
    }


    /**
     * Finds the photo and name views inside one contact slot. The lookups run on every
     * construction and are not stored in viewCache.
     */
    internal class ContactHolder(view: View) {
        val photo: ImageView = view.findViewById<CircularImageView>(R.id.transferredContactPhoto)
        val name: TextView = view.findViewById(R.id.transferredContactName)

    }

    /**
     * Finds the single photo view inside one image slot. Like ContactHolder, it searches again
     * each time it is created.
     */
    internal class ImageHolder(view: View) {
        val photo: ImageView = view.findViewById(R.id.transferredImage)
    }
}
