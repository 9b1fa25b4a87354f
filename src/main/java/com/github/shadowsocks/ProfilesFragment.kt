/*
 * Lists the stored servers and acts on a tap. The list read in onViewCreated supplies the row
 * labels and, by position, the profile that a tap picks. Core.switchProfile stores that choice,
 * the host activity is told the server's name and flag, and the back stack is popped.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.aradapps.aravpn.R
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.utils.Util

/** The server list: a tap switches to that server and goes back to the connect screen. */
class ProfilesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profiles, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val profiles = ProfileManager.getActiveProfiles().orEmpty()
        val list = view.findViewById<ListView>(R.id.profile_list)
        list.adapter = ArrayAdapter(view.context, R.layout.profile_item,
            profiles.map { "${it.formattedName} ${Util.countryCodeToEmoji(it.flag)}" })
        // The host activity must implement ServerSelectListener, or the cast in this listener
        // throws.
        list.setOnItemClickListener { _, _, position, _ ->
            val profile = profiles[position]
            Core.switchProfile(profile.id)
            (requireActivity() as ServerSelectListener).onServerSelect(profile.formattedName, profile.flag)
            parentFragmentManager.popBackStack()
        }
    }
}
