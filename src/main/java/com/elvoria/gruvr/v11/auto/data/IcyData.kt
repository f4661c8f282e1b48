/*
 * Holds the latest ICY stream metadata and notifies observers whenever a different value is
 * assigned.
 */
package com.elvoria.gruvr.v11.auto.data

import com.google.android.exoplayer2.metadata.icy.IcyInfo
import java.util.Observable

class IcyData : Observable() {
    var data: IcyInfo? = null
        set(value) {
            // Assigning null always throws, and assigning an equal value is ignored without
            // notifying.
            if (field == null || value != field) {
                if (value != null) {
                    field = value
                    setChanged()
                    notifyObservers()
                } else {
                    throw NullPointerException()
                }
            }
        }

    public override fun clearChanged() {
        super.clearChanged()
    }
}
