/*
 * Places one annotation on a Mapbox map and keeps it in step with a point's position and kind.
 * Construction asks loadIcon for an image. For the two group-member kinds, Glide fetches the
 * member's photo and getCustomMarker turns it into a round avatar with a status dot; every other
 * kind gets a fixed drawable from getIcon. The marker handle is set only when that callback runs,
 * which is immediate for non-member kinds but later for member kinds, so move, changeType, remove
 * and check reach the map only once it exists. move switches a disconnected member back to
 * connected, which reloads the icon through the same path.
 */
package com.drareza.view.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.drareza.R
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.MarkerType
import com.drareza.util.dpToPx
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import timber.log.Timber

data class MarkerView(
    val context: Context,
    val map: MapboxMap,
    var coordinates: LatLng,
    var title: String? = null,
    var subtitle: String? = null,
    var type: MarkerType? = null,
    var member: GroupMember? = null,
    var fixedSize: Int? = null
) {

    /**
     * Set inside the loadIcon callback and null before then; every method that uses it goes
     * through a safe call.
     */
    private var marker: Marker? = null

    init {

        // The callback picks the icon source: a bitmap is a member photo to be framed by
        // getCustomMarker, and null means the type's static drawable.
        loadIcon { bitmap ->

            marker = if (bitmap != null) {
                map.addMarker(
                    MarkerOptions()
                        .position(coordinates)
                        .title(title)
                        .snippet(subtitle)
                        .icon(IconFactory.getInstance(context).fromBitmap(getCustomMarker(bitmap)))
                )
            } else {
                map.addMarker(
                    MarkerOptions()
                        .position(coordinates)
                        .title(title)
                        .snippet(subtitle)
                        .icon(IconFactory.getInstance(context).fromResource(getIcon()))
                )
            }

        }

    }

    /**
     * The stored coordinates are updated even while marker is still null.
     */
    fun move(coordinates: LatLng) {
        this.coordinates = coordinates
        marker?.apply {
            position = coordinates
        }
        // Any position update for a disconnected member switches it to GROUP_MEMBER; changeType
        // then reloads the photo and redraws the dot in the connected colour.
        if (type == MarkerType.GROUP_MEMBER_DISCONNECTED) {
            changeType(MarkerType.GROUP_MEMBER)
        }
    }

    private fun loadIcon(
        completionHandler: (Bitmap?) -> Unit
    ) {

        // Only the two member kinds have a photo, so all other kinds get null at once, before
        // loadIcon returns, and the caller falls back to getIcon.
        if (!(type == MarkerType.GROUP_MEMBER_DISCONNECTED || type == MarkerType.GROUP_MEMBER)) {
            completionHandler(null)
            return
        }

        // The photo is fetched at 64dp square and centre-cropped. The address is the
        // config_resources string followed by the photo value, and a member without a photo uses
        // the app icon drawable instead.
        Glide.with(context).asBitmap()
            .override(context.dpToPx(64), context.dpToPx(64))
            .centerCrop()
            .load(
                if (member?.photo != null)
                    context.getString(R.string.config_resources) + member?.photo
                else
                    R.drawable.ic_drareza_icon
            )
            .placeholder(R.drawable.ic_placeholder_member)
            .listener(object : RequestListener<Bitmap> {
                // On failure, the placeholder drawable is rasterised and handed on. If that
                // drawable cannot be obtained, the handler gets null and the static icon is used.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Timber.e("[MarkerView::loadIcon]: Error loading icon")
                    val bitmap =
                        ContextCompat.getDrawable(context, R.drawable.ic_placeholder_member)?.toBitmap()

                    completionHandler(bitmap)

                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Timber.e("[MarkerView::loadIcon]: Loading success")
                    // A null resource reaches the handler as null and so ends in the static icon.
                    completionHandler(resource)

                    // Returning true tells Glide the resource was consumed here, so the target
                    // below is not given it and the listener is the only delivery path.
                    return true
                }


            })
            .into(object : CustomTarget<Bitmap>() {
                // Left empty because the bitmap reaches the caller through the listener; into() is
                // still needed to start the request.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
    }

    /**
     * Stores the new kind first so that loadIcon, getIcon and the dot colour all read it, then
     * swaps the icon on the existing marker. If marker is still null, the assignment is skipped.
     */
    fun changeType(type: MarkerType) {
        this.type = type

        loadIcon { bitmap ->
            if (bitmap != null) {
                marker?.apply {
                    icon = IconFactory.getInstance(context).fromBitmap(getCustomMarker(bitmap))
                }
            } else {
                marker?.apply {
                    icon = IconFactory.getInstance(context).fromResource(getIcon())
                }
            }

        }

    }

    /**
     * A null type, or any kind not listed, falls to the generic route point drawable. The member
     * kinds are listed for when their photo load yields null.
     */
    private fun getIcon(): Int {
        return when (type) {
            MarkerType.START -> R.drawable.ic_point_start
            MarkerType.END -> R.drawable.ic_point_end
            MarkerType.STATION -> R.drawable.ic_point_station
            MarkerType.STOP -> R.drawable.ic_point_stop
            MarkerType.START_NAVIGATION -> R.drawable.ic_start_route_annotation
            MarkerType.GROUP_MEMBER -> R.drawable.ic_group_member_icon_on
            MarkerType.GROUP_MEMBER_DISCONNECTED -> R.drawable.ic_group_member_icon_off
            else -> {
                R.drawable.ic_routepoint_marker
            }
        }
    }

    /**
     * Has no effect while marker is still null.
     */
    fun remove() {
        marker?.remove()
    }

    /**
     * True only when a marker has been added and equals the given one, which lets a caller match a
     * Marker handed back by the map to this view.
     */
    fun check(marker: Marker): Boolean {
        this.marker?.apply {
            return this == marker
        }
        return false
    }

    // Round avatar with a border, with a connection status dot drawn below it
    private fun getCustomMarker(icon: Bitmap): Bitmap {

        // The bitmap is avatarSize wide and avatarSize plus 16dp tall: a square avatar on top and a
        // status dot below. Example: with no fixedSize and 3x density, that is 24 by 72 px.
        val avatarSize = fixedSize ?: context.dpToPx(8)
        // Width of the border ring left around the photo.
        val borderSize = context.dpToPx(2)

        val result = Bitmap.createBitmap(avatarSize, avatarSize + context.dpToPx(16), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(result)
        val shader = BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        // Border colour with a shadow. It draws the outer disc first and is then reused, shadow
        // included, for the photo.
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = context.resources.getColor(R.color.groupMemberBorder)
        paint.style = Paint.Style.FILL
        paint.setShadowLayer(5F, 0F, 2F, context.resources.getColor(R.color.groupMemberShadow))

        val connectionDotPaint = Paint()
        connectionDotPaint.isAntiAlias = true
        // GROUP_MEMBER gets the connected colour, and any other type gets the disconnected one.
        connectionDotPaint.color =
            if (type == MarkerType.GROUP_MEMBER)
                context.resources.getColor(R.color.groupMemberConnected)
            else
                context.resources.getColor(R.color.groupMemberDisconnected)
        connectionDotPaint.strokeWidth = context.dpToPx(3).toFloat()
        connectionDotPaint.style = Paint.Style.FILL

        val connectionDotBorderPaint = Paint()
        connectionDotBorderPaint.isAntiAlias = true
        connectionDotBorderPaint.color = context.resources.getColor(R.color.groupMemberBorder)
        connectionDotBorderPaint.strokeWidth = context.dpToPx(2).toFloat()
        connectionDotBorderPaint.style = Paint.Style.FILL


        val outerRect = RectF(
            0F,
            0F,
            avatarSize.toFloat(),
            avatarSize.toFloat()
        )

        // A corner radius of half the side turns the square into a full disc of the border colour.
        canvas.drawRoundRect(outerRect, avatarSize / 2F, avatarSize / 2F, paint)

        // From here on, paint fills with the photo instead of a flat colour. The shader starts at
        // the bitmap's origin and clamps its edges.
        paint.shader = shader

        // The rectangle is inset by borderSize on every side so that a ring of the outer disc
        // stays visible. With avatarSize 24 px and borderSize 6 px, the photo spans 6 to 18 px.
        val innerRect = RectF(
            borderSize.toFloat(),
            borderSize.toFloat(),
            avatarSize.toFloat() - borderSize.toFloat(),
            avatarSize.toFloat() - borderSize.toFloat()
        )


        canvas.drawRoundRect(
            innerRect,
            (avatarSize - borderSize) / 2F, (avatarSize - borderSize) / 2F, paint
        )

        // Both dot circles share a centre 8dp below the avatar, in the middle of the extra 16dp
        // strip. The 8dp border-coloured circle is drawn first and the 5dp status circle over it,
        // leaving a 3dp ring. At 3x density the centre is at y 48 px and the outer circle reaches
        // exactly to the bottom edge at 72 px.
        canvas.drawCircle(
            avatarSize / 2F, avatarSize.toFloat() + context.dpToPx(8).toFloat(),
            context.dpToPx(8).toFloat(), connectionDotBorderPaint
        )


        canvas.drawCircle(
            avatarSize / 2F, avatarSize.toFloat() + context.dpToPx(8).toFloat(),
            context.dpToPx(5).toFloat(), connectionDotPaint
        )

        return result
    }
}
