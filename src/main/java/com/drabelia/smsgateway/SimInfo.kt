/*
 * Builds a summary for each SIM slot from the active subscriptions that SubscriptionManager
 * reports. Each active subscription becomes a ready entry labelled with its carrier name. Slots 1
 * and 2 are then filled with No SIM entries where missing, so both slots always appear. When the
 * subscription list cannot be read, the result is replaced by two entries that are not ready, and
 * their operator text tells a permission failure apart from any other error.
 */
package com.drabelia.smsgateway

import android.content.Context
import android.telephony.SubscriptionManager

object SimInfo {

    /**
     * slot is counted from 1, and ready is true only for entries built from an active
     * subscription.
     */
    data class SimStatus(
        val slot: Int,
        val operator: String,
        val ready: Boolean
    )

    fun getSimStatus(context: Context): List<SimStatus> {

        val list = mutableListOf<SimStatus>()

        try {

            // If the service is null this cast throws, which falls to the generic catch and
            // produces Unknown entries.
            val subscriptionManager =
                context.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE
                ) as SubscriptionManager

            val subList =
                subscriptionManager
                    .activeSubscriptionInfoList

            // A null or empty subscription list returns two No SIM entries straight away.
            if (subList.isNullOrEmpty()) {

                list.add(
                    SimStatus(
                        slot = 1,
                        operator = "No SIM",
                        ready = false
                    )
                )

                list.add(
                    SimStatus(
                        slot = 2,
                        operator = "No SIM",
                        ready = false
                    )
                )

                return list
            }

            for (sub in subList) {

                // simSlotIndex counts from 0, so the first physical slot becomes slot 1.
                val slot = sub.simSlotIndex + 1

                // A null or blank carrier name is shown as Unknown.
                val operator =
                    sub.carrierName
                        ?.toString()
                        .takeUnless { it.isNullOrBlank() }
                        ?: "Unknown"

                list.add(
                    SimStatus(
                        slot = slot,
                        operator = operator,
                        ready = true
                    )
                )
            }

            // Inserting at index slot - 1 keeps the added entries in slot order. With only slot 2
            // active, the list [2] becomes [1, 2]. With only slot 1 active, slot 2 is inserted at
            // index 1, which also gives [1, 2].
            for (slot in 1..2) {

                if (list.any { it.slot == slot }) continue

                list.add(
                    slot - 1,
                    SimStatus(
                        slot = slot,
                        operator = "No SIM",
                        ready = false
                    )
                )
            }

        } catch (_: SecurityException) {

            // SecurityException is caught before the general Exception because it is a subclass of
            // it. Clearing the list drops any entries added before the failure, so the two
            // replacement entries form the whole result.
            list.clear()

            list.add(
                SimStatus(
                    slot = 1,
                    operator = "Permission Required",
                    ready = false
                )
            )

            list.add(
                SimStatus(
                    slot = 2,
                    operator = "Permission Required",
                    ready = false
                )
            )

        } catch (_: Exception) {

            list.clear()

            list.add(
                SimStatus(
                    slot = 1,
                    operator = "Unknown",
                    ready = false
                )
            )

            list.add(
                SimStatus(
                    slot = 2,
                    operator = "Unknown",
                    ready = false
                )
            )
        }

        return list
    }
}
