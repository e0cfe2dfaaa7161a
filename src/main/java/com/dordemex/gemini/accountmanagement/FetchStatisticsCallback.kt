/*
 * Callback delivering fetched statistics with a success flag and error.
 */
package com.dordemex.gemini.accountmanagement

import com.dordemex.gemini.models.Statistics

interface FetchStatisticsCallback {
    fun onCallback(stats: Statistics?, success: Boolean, error: String?)
}
