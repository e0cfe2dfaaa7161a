package com.dordemex.gemini.utilities;

import java.util.HashMap;

/**
 * Online status of each device, shared by the screens: serial number -> "true" or "false".
 * A serial that is missing has not been seen yet.
 */
public class GlobalStatus {
    public static HashMap<String, String> currentStatus = new HashMap<>();

    public static void setCurrentStatus(HashMap<String, String> status) {
        currentStatus = status;
    }
}
