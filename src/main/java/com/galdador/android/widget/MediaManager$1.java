package com.galdador.android.widget;

/**
 * Declares no members.
 */
class MediaManager$1 {
}
