/*
 * Shows a license agreement that the user must accept before reaching the scan landing screen. A
 * round image button acts as a checkbox: each tap flips the agreed field and swaps the button's
 * background between checked and unchecked drawables. The continue button reads that field. When
 * it is set, the button stores "terms" = "true" in the app's preferences and moves to the scan
 * landing fragment on the back stack; otherwise it shows a dialog asking for agreement. The stored
 * string is the lasting record of acceptance, while the agreed field lasts only as long as this
 * fragment instance.
 */
package com.dordemex.gemini.accountmanagement

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.scanning.ScanLandingFragment
import com.google.android.material.button.MaterialButton

class TermsAndConditionsFragment : Fragment() {
    /**
     * Held in memory only and not saved to the instance state bundle; it starts false for every
     * new fragment instance.
     */
    var agreed: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false)
        val text: TextView = view.findViewById(R.id.terms_text)
        val checkBox: ImageButton = view.findViewById(R.id.terms_checkbox)
        val continueButton: MaterialButton = view.findViewById(R.id.terms_continue_button)

        // The agreement is one concatenated literal with blank lines between the section headings;
        // the TextView shows it exactly as built, so any wording change is made here.
        text.text =
            "Gemini App End-User License Agreement (\"Agreement\")\n" +
                    "\n" +
                    "Last updated: February 26, 2020\n" +
                    "\n" +
                    "Please read this End-User License Agreement (\"Agreement\") carefully before clicking the \"I Agree\" button or using the Gemini App (\"Application\"). \n" +
                    "\n" +
                    "By clicking the \"I Agree\" button, downloading or using the Application, you are agreeing to be bound by the terms and conditions of this Agreement. If you do not agree to the terms of this Agreement, do not click on the \"I Agree\" button and do not use the Application. \n" +
                    "\n" +
                    "The Application is protected by copyright laws and international copyright treaties, as well as other intellectual property laws and treaties.\n" +
                    "\n" +
                    "License \n" +
                    "\n" +
                    "Northwind Lasers, LLC (“Company”) grants you a revocable, non-exclusive, non-transferable, limited license to download, install and use the Application solely for use with your Gemini laser system, strictly in accordance with the terms of this Agreement. \n" +
                    "\n" +
                    "You agree that you will not (a) reproduce, modify, distribute, transfer, rent, disclose, or make available to any third party any portion of the Application in any form; (b) reverse engineer, decompile, disassemble, or otherwise attempt to derive the source code for the Application; or (c) publish any performance or benchmark data or analyses relating to the Application or the use thereof. \n" +
                    "\n" +
                    "Modifications to Application \n" +
                    "\n" +
                    "The Company reserves the right to modify, suspend or discontinue, temporarily or permanently, the Application or any service to which it connects, with or without notice and without liability to you. \n" +
                    "\n" +
                    "Warranties and Liabilities\n" +
                    "\n" +
                    "You acknowledge that the Application may contain normal bugs and errors. Any Application from the Company is provided to you “as is” and any use of the Application is at your own risk. To the extent legally permitted under the applicable law, the Company disclaims any warranty for the Application. The Application and any related documentation are provided “as is” without warranty of any kind, either express or implied, including, without limitation, the implied warranties of merchantability or fitness for a particular purpose. The entire risk arising out of use or performance of the Application products remains with you.\n" +
                    "\n" +
                    "Limitation of Liability\n" +
                    "\n" +
                    "The Company will not, under any circumstances, be responsible or liable for any loss of use, production, profit, business, contracts, revenues or anticipated savings, any loss of information, any loss of opportunity, goodwill or reputation, any loss of, damage to or corruption of data, any increase in operating costs, any product recall or corrective action costs or any other financial or economic loss or any indirect or consequential loss or damage whatsoever whether suffered by you or by any third party. The Company will not, under any circumstances be liable for any direct or indirect damages arising out of the use or inability to use the Application, even if the Company has been advised of the possibility of such damages.\n" +
                    "\n" +
                    "Confidentiality\n" +
                    "The Company considers the Application and any technical information, content or data supplied to you to be proprietary. You agree to treat the Application as confidential material. You agree not to permit any third-party access to the Application, content or data generated by the Application without the Company’s advance written approval.\n" +
                    "Term and Termination \n" +
                    "\n" +
                    "This Agreement shall remain in effect until terminated by you or the Company. The Company may, in its sole discretion, at any time and for any or no reason, suspend or terminate this Agreement with or without prior notice. This Agreement will terminate immediately, without prior notice from the Company, in the event that you fail to comply with any provision of this Agreement. You may also terminate this Agreement by deleting the Application and all copies thereof from your mobile device. Upon termination of this Agreement, you shall cease all use of the Application and delete all copies of the Application from your mobile device. \n" +
                    "\n" +
                    "Severability \n" +
                    "\n" +
                    "If any provision of this Agreement is held to be unenforceable or invalid, such provision will be changed and interpreted to accomplish the objectives of such provision to the greatest extent possible under applicable law and the remaining provisions will continue in full force and effect. \n" +
                    "\n" +
                    "Amendments to this Agreement \n" +
                    "\n" +
                    "The Company reserves the right, at its sole discretion, to modify or replace this Agreement at any time. If a revision is material we will provide at least fifteen (15) days' notice prior to any new terms taking effect. What constitutes a material change will be determined at our sole discretion. \n" +
                    "\n" +
                    "Contact Information \n" +
                    "\n" +
                    "If you have any questions about this Agreement, please contact us at info@northwind.example.\n" +
                    "\n"


        // Each tap flips agreed and sets the matching drawable in the same branch, so the picture
        // and the flag change together.
        checkBox.setOnClickListener {
            if (!agreed) {
                checkBox.setBackgroundResource(R.drawable.checked_circle)
                agreed = true
            } else {
                checkBox.setBackgroundResource(R.drawable.unchecked_circle)
                agreed = false
            }
        }

        continueButton.setOnClickListener {
            // Continue proceeds only after the user has ticked the checkbox; otherwise it shows an
            // explanatory dialog.
            if (agreed) {
                // Uses the same file name as the default shared preferences, so the flag can be
                // read through either API.
                val preferences = requireActivity().getSharedPreferences(
                    requireActivity().packageName + "_preferences",
                    Context.MODE_PRIVATE
                )
                val editor = preferences.edit()
                // Stored as the string "true" rather than a boolean, so readers must call
                // getString and compare the text.
                editor.putString("terms", "true")
                // commit() writes synchronously before the navigation below, so the flag is on
                // disk before the screen changes; apply() would write it later in the background.
                editor.commit()

                // Because the transaction is added to the back stack, Back from the scan landing
                // screen returns to this agreement.
                requireActivity().supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ScanLandingFragment.getInstance())
                    .addToBackStack(null).commit()
            } else {
                // Shown when continue is pressed without agreeing; OK only dismisses it and leaves
                // the user on this screen.
                val builder =
                    AlertDialog.Builder(requireActivity())
                builder.setTitle("Please Agree")
                builder.setMessage("You must agree to the Terms and Conditions to continue.")
                builder.setCancelable(true)
                builder.setNegativeButton(
                    "OK"
                ) { dialog, which ->
                    dialog.dismiss()
                }
                val alert = builder.create()
                alert.show()
            }
        }

        return view
    }

    companion object {

        /**
         * Returns an instance with no arguments; the fragment reads no arguments, so this matches
         * calling the constructor directly.
         */
        fun newInstance(): TermsAndConditionsFragment {
            return TermsAndConditionsFragment()
        }
    }
}
