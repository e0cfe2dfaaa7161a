/*
 * Checks a scanned barcode and forwards a valid one to AddDeviceToAccountFragment. getInstance
 * stores the barcode in the arguments, which barCode reads lazily. onCreateView calls
 * validateBarCode only while barCodeValidated is false. A three-part comma-separated code replaces
 * this screen with the account form under back stack name scan_complete. Any other part count
 * shows a dialog whose OK pops the back stack.
 */
package com.dordemex.gemini.scanning

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity

class ScanCompleted : Fragment() {

    private val barCode: String by lazy {
        arguments?.getString(ARGUMENT_BARCODE) as String
    }
    /**
     * This field lives on the fragment instance and is not kept in saved state, so an instance
     * rebuilt by the system starts with it false again.
     */
    private var barCodeValidated = false

    companion object {
        const val ARGUMENT_BARCODE = "barcode"

        fun getInstance(barcode: String): ScanCompleted {
            val bundle = Bundle()
            bundle.putString(ARGUMENT_BARCODE, barcode)
            return ScanCompleted().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_scan_complete, container, false)

        (activity as SplashActivity).setTitle("Scan Complete")

        // Runs while the view is first created, so a valid barcode replaces this screen right
        // away. A view created again by Back from the form does not validate again.
        if (!barCodeValidated) validateBarCode()
        barCodeValidated = true

        return view
    }

    fun validateBarCode() {

        Log.d("BAR ", "CODE: " + barCode)

        if (barCode == null){
            // error
            val builder = AlertDialog.Builder(requireActivity())

            builder.setTitle("No Bar Code Scanned")
            builder.setMessage("Please rescan the barcode to try again.")

            builder.setCancelable(true)
            builder.setNegativeButton("OK", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                requireActivity().supportFragmentManager.popBackStack()
            })

            builder.create().show()
        }
        else {
            // Example: "S1,U1,P1" splits into three parts and is forwarded. A code with no comma
            // gives one part, and "a,b,c,d" gives four; both show the dialog.
            val barSplit = barCode.split(",")
            if (barSplit.size == 3) {
                // continue - barcode is ok
                val uId = (barSplit[1])

                val cleanedUid = uId.replace("\\u{1B}", "")
                Log.d("UID ", "NOW: " + cleanedUid)  // filter out stray escape text that comes through in the scan

                // The whole unsplit barcode is passed on, and AddDeviceToAccountFragment splits it
                // again itself.
                requireActivity().supportFragmentManager.beginTransaction()
                    .replace(R.id.container, AddDeviceToAccountFragment.getInstance(barCode))
                    .addToBackStack("scan_complete")
                    .commit()
            } else {
                val builder = AlertDialog.Builder(requireActivity())

                builder.setTitle("Incorrect Bar Code")
                builder.setMessage("This is not our barcode... Please scan the barcode for the device.")

                builder.setCancelable(true)
                builder.setNegativeButton("OK", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // popBackStack is asynchronous and returns to whatever entry sat below this
                    // screen.
                    requireActivity().supportFragmentManager.popBackStack()
                })

                builder.create().show()

            }
        }


    }

}
