/*
 * Binds the activity's chat messages into list rows showing sender, content and time. Count, items
 * and rows all come from activity.messages rather than the list given to the ArrayAdapter
 * constructor. Callers must therefore change activity.messages and then notify the adapter.
 */
package com.selderix.passenger

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class OrderDetailActivityMessageAdapter(
    private val activity: OrderDetailActivity,
    resource: Int,
    list: MutableList<String>
) : ArrayAdapter<String>(activity, resource, list) {

    override fun getCount(): Int {
        return activity.messages.size
    }

    override fun getItem(position: Int): String? {
        // An out-of-range position returns null instead of throwing.
        return if (position < activity.messages.size) activity.messages[position].content else null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused when the list supplies one; otherwise a new row is inflated.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.passenger_item_message, parent, false)

        if (position < activity.messages.size) {
            val message = activity.messages[position]
            view.findViewById<TextView>(R.id.messageSenderText).text = message.sender
            view.findViewById<TextView>(R.id.messageContentText).text = message.content
            view.findViewById<TextView>(R.id.messageTimeText).text = message.time
        }

        return view
    }
}
