/*
 * Hosts the app's fragments in one container, putting a main menu fragment there on a fresh start
 * and building a centred custom action bar. setTitle rebuilds that bar, picks its colours and sets
 * hideMenu before invalidateOptionsMenu, so onCreateOptionsMenu then shows or leaves out the edit
 * menu. The up arrow and the system back both go through onBackPressed, which pops the fragment
 * back stack unless the main menu is showing. showLoader shows or hides a spinner overlay and
 * blocks touches on the whole window while it is visible.
 */
package com.dordemex.gemini

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import com.dordemex.gemini.detailviews.EditDeviceNameFragment
import com.dordemex.gemini.ui.main.MainMenuFragment

class MainActivity : AppCompatActivity() {
    /**
     * Read by onCreateOptionsMenu; it starts false, so the edit menu is shown until setTitle sets
     * it to true.
     */
    var hideMenu = false
    var rcvdRequestCode = -1
    var rcvdResultCode = -1
    var nonceData:Intent? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        window.statusBarColor = Color.parseColor("#000000")
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = false


        // After a recreation the fragment manager restores the container's fragment, so a new
        // MainMenuFragment is only placed there on a fresh start.
        if (savedInstanceState == null) {
            Log.d("SAVE IS ", "NULL");
            val intent:Intent? = getIntent()
            val fragment = MainMenuFragment()
            if ((intent) != null) {
                // Arguments are only attached when the extra is exactly "true"; a missing or
                // different value leaves the fragment with no arguments.
                if(intent.getStringExtra("fromProvisioning") != null) {
                    if(intent.getStringExtra("fromProvisioning").equals("true")) {
                        var args = Bundle()
                        args.putString("fromProvisioning", "true")
                        fragment.arguments = args
                        Log.d("ADDED TO ", "BUNDLE");
                    }
                }
            }
            // commitNow runs the transaction at once, so the fragment is in the container before
            // onCreate returns.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "main_menu")
                .commitNow()
        }

        // Empty title for now; Gravity.CENTER with WRAP_CONTENT width centres the text, and
        // turning off the built-in title leaves only this view visible.
        val customView: View = getLayoutInflater().inflate(R.layout.action_bar, null)
        val layoutParams: ActionBar.LayoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        var titleTextView: TextView = customView.findViewById<TextView>(R.id.action_bar_title)
        titleTextView.setText("")

        supportActionBar!!.setCustomView(customView,layoutParams)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }



    /**
     * A new custom view is inflated on every call rather than reusing the old one. Null flags
     * count as false. For example, setTitle("X", true, true, null) gives a yellow bar with black
     * text, sets hideMenu to true and shows the up arrow. With withColor false or null, the bar
     * uses the header colour with white text and the menu is always hidden.
     */
    fun setTitle(
        title: String,
        showBack: Boolean,
        withColor: Boolean?,
        showMenu: Boolean?
    ) {
        Log.d("SET ", "TITLE");
        val customView: View = getLayoutInflater().inflate(R.layout.action_bar, null)
        val layoutParams: ActionBar.LayoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        var titleTextView: TextView = customView.findViewById<TextView>(R.id.action_bar_title)
        titleTextView.setText(title)

        // This is the default colour; the uncoloured branch changes it to white.
        titleTextView.setTextColor(resources.getColor(R.color.colorBlack))

        supportActionBar!!.show()
        supportActionBar!!.setCustomView(customView,layoutParams)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        if (withColor != null && withColor == true) {
            supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(
                        R.color.yellowButton
                    )
                )
            )
            titleTextView.setBackgroundColor(resources.getColor(R.color.yellowButton))
            customView.setBackgroundColor(resources.getColor(R.color.yellowButton))
            if(showMenu != null && showMenu == true) {
                hideMenu = false
            } else {
                hideMenu = true
            }
            // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, so
            // hideMenu has to be set before this line.
            invalidateOptionsMenu()



        } else {
            supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(
                        R.color.bgHeader
                    )
                )
            )
            titleTextView.setTextColor(resources.getColor(R.color.colorWhite))

            hideMenu = true
            invalidateOptionsMenu()
        }
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(showBack)
    }

    fun actionBarBlack() {

        // Only the bar background changes; the title view and the menu stay as they were.
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#000000")))
    }

    fun hideSupportBar() {
        supportActionBar!!.hide()
    }

    fun showKeyboard(activity: Activity, editText: EditText) {
        // Uses the given activity's input method service, not this activity's.
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow uses the same back handling as the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.menu_list_button) {
            // Added to the back stack, so back returns to the fragment it replaced.
            val fragment = EditDeviceNameFragment()
                    supportFragmentManager.beginTransaction().addToBackStack("").replace(
                        R.id.container,
                        fragment,
                        ""
                    ).commit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        if(!hideMenu) {
            getMenuInflater().inflate(R.menu.device_edit_menu, menu)

        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * When the main menu is showing, back does nothing and the activity stays open. Otherwise one
     * back stack entry is popped at once; with an empty stack popBackStackImmediate returns false
     * and nothing changes.
     */
    override fun onBackPressed() {
        var currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        if(currentFragment is MainMenuFragment) {
            Log.d("IS MAIN ", "FRAGMENT");
            return
        }
        supportFragmentManager.popBackStackImmediate()

    }

    fun showLoader(enable:Boolean) {
        var loadSpinner: ProgressBar = findViewById(R.id.accountLoader)
        var loadBackground: View = findViewById(R.id.accountLoaderBackground)
        // runOnUiThread runs the block right away on the UI thread and otherwise posts it there.
        runOnUiThread {
            loadSpinner.setVisibility(if (enable) View.VISIBLE else View.GONE)
            loadBackground.setVisibility(if (!enable) View.GONE else View.VISIBLE)
            // Block touches while the loader is shown
            if (enable) {
                // FLAG_NOT_TOUCHABLE stays set until showLoader(false) clears it, so every enable
                // needs a matching disable or the screen ignores all touches.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }


        }
    }
}
