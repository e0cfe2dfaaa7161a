/*
 * Shows a screen with a button that starts the BLEProvisionLanding activity. When this fragment's
 * own arguments set "from_main" to true, the button passes that flag on. Its options menu has a
 * skip action that replaces the container with WiFiWarningFragment.
 */
package com.dordemex.gemini.connectdevice

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dordemex.gemini.R
import com.google.android.material.button.MaterialButton

class ConnectToWifiFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_wifi_search, container, false)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked, so
        // the skip action would not appear.
        setHasOptionsMenu(true)
        v.findViewById<MaterialButton>(R.id.connect_to_wifi_button).setOnClickListener {
            val intent = Intent(activity, BLEProvisionLanding::class.java)
            // The null check keeps requireArguments from throwing when the fragment was built
            // without a bundle. A missing key reads as false, so no extra is added.
            if(arguments!=null && requireArguments().getBoolean("from_main")) {
                intent.putExtra("from_main",true)
            }
            requireActivity().startActivity(intent)
        }
        return v
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        requireActivity().menuInflater.inflate(R.menu.skip_menu,menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_skip_wifi) {
            // Adding the transaction to the back stack under "wifi_skip" lets Back return here
            // from the warning screen.
            requireActivity().supportFragmentManager.beginTransaction()
                .addToBackStack("wifi_skip")
                .replace(R.id.container, WiFiWarningFragment()).commit()
        }
        // The skip item also falls through to the super result, so its selection is not reported
        // as handled here.
        return super.onOptionsItemSelected(item)
    }
}
