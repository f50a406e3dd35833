/*
 * Shows conversation requests in a RecyclerView, one row per request with the sender's name,
 * message and photo, plus cancel and approve buttons. The constructor stores its list in a
 * companion-object field, so every instance shares it, and binding, counting and deletion all read
 * that one field. Each view holder wires its buttons once when it is created and reports taps by
 * adapter position to a weakly held listener. deleteRequestFromList only edits the shared list and
 * calls no notify method.
 */
package com.talnofen.vanilla.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.talnofen.vanilla.R
import com.talnofen.vanilla.models.ConversationRequestData
import com.talnofen.vanilla.transformations.CircleTransform
import com.talnofen.vanilla.utils.Utils

import java.lang.ref.WeakReference

class RequestsAdapter(mContext: Context, mRequestsList: MutableList<ConversationRequestData>, mClickListener: ClickListener) : RecyclerView.Adapter<RequestsAdapter.MyViewHolder>() {

    interface ClickListener {
        fun onCancelClicked(position: Int)
        fun onApproveClicked(position: Int)
    }

    companion object {
        /**
         * Shared by all instances: constructing another adapter replaces the list that every
         * existing adapter binds from.
         */
        var requestsList: MutableList<ConversationRequestData>? = mutableListOf()
    }

    private val context = mContext
    private val clickListener = mClickListener

    init {
        requestsList = mRequestsList
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RequestsAdapter.MyViewHolder? {
        val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.request_object_layout, parent, false)
        return MyViewHolder(itemView, clickListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
        // Marks the holder as not reusable, so a row whose buttons disableButtons dimmed is never
        // rebound to a different request.
        holder?.setIsRecyclable(false)
        val requestData = requestsList?.get(position)
        (holder as RequestsAdapter.MyViewHolder).bind(context, requestData?.userId as Int, requestData.username, requestData.message, requestData.profilePhotoURL)
    }

    override fun getItemCount(): Int {
        // Counts the shared companion list rather than a per-instance copy.
        return requestsList?.size as Int
    }

    class MyViewHolder(view: View, clickListener: ClickListener) : RecyclerView.ViewHolder(view) {
        private var requestView: View? = null
        /**
         * Held weakly so a row does not keep the listener alive; once it is collected, taps still
         * disable the buttons but report nothing.
         */
        private var clickListenerRef: WeakReference<ClickListener> = WeakReference(clickListener)

        init {
            requestView = view
            // Buttons are disabled before the callback runs, so a second tap on either button
            // cannot report the same request again.
            requestView?.findViewById<Button>(R.id.cancelButton)?.setOnClickListener { view ->
                disableButtons()
                clickListenerRef.get()?.onCancelClicked(adapterPosition)
            }
            requestView?.findViewById<Button>(R.id.approveButton)?.setOnClickListener { view ->
                disableButtons()
                clickListenerRef.get()?.onApproveClicked(adapterPosition)
            }
        }

        fun bind(context: Context, userId: Int, username: String?, requestMessage: String?, userProfilePhotoURL: String?) {
            requestView?.findViewById<TextView>(R.id.usernameTextView).let {
                it?.text = context.resources.getString(R.string.user_sent_you_request, username)
            }
            requestView?.findViewById<TextView>(R.id.requestMessageTextView).let {
                it?.text = requestMessage
            }

            // A null URL loads the bundled no_photo drawable. Any other value that passes the
            // check below is appended to the media base path. Both paths are fitted and
            // circle-cropped.
            if (userProfilePhotoURL != null) {
                // An empty or "null" URL leaves the image untouched
                if (userProfilePhotoURL.isNotEmpty() && userProfilePhotoURL != "null") {
                    Picasso.with(context).load("http://media.example/app/" + userProfilePhotoURL).fit().transform(CircleTransform()).into(requestView?.findViewById<ImageView>(R.id.userProfilePhotoImageView))
                }
            } else {
                Picasso.with(context).load(R.drawable.no_photo).fit().transform(CircleTransform()).into(requestView?.findViewById<ImageView>(R.id.userProfilePhotoImageView))
            }

            // Tapping the photo opens the requester's profile by userId.
            requestView?.findViewById<ImageView>(R.id.userProfilePhotoImageView)?.setOnClickListener {
                Utils.getUserProfile(null, context, userId, null, false)
            }
        }

        /**
         * Sets both buttons to 20% opacity and disables them. Nothing in this class re-enables
         * them, so a row stays inert after either tap.
         */
        private fun disableButtons() {
            requestView?.findViewById<Button>(R.id.cancelButton)?.isEnabled = false
            requestView?.findViewById<Button>(R.id.approveButton)?.isEnabled = false
            requestView?.findViewById<Button>(R.id.cancelButton)?.alpha = 0.2f
            requestView?.findViewById<Button>(R.id.approveButton)?.alpha = 0.2f
        }
    }

    /**
     * Removes only the first request whose userId matches. The break stops iteration right after
     * the removal, so the loop never continues over the changed list.
     */
    fun deleteRequestFromList(requesterUserId: Int) {
        if (requestsList != null) {
            for (req in requestsList!!) {
                if (req.userId == requesterUserId) {
                    requestsList?.remove(req)
                    break
                }
            }
        }
    }
}
