/*
 * Empty ViewModel for the main screen that holds no state or logic.
 */
package com.dordemex.gemini.ui.main

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel()
