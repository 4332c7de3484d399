/*
 * Helpers the Robolectric tests share: a polling wait that runs the main looper, and a way to set
 * which SIM slots hold active subscriptions.
 */
package com.drabelia.smsgateway

import android.os.Looper
import android.telephony.SubscriptionManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Runs the main looper until the app's background work makes the condition true. */
fun waitFor(condition: () -> Boolean) {
    // 200 rounds with a 50 ms sleep give about 10 s before failing. Each round first runs posted
    // main-thread work, so results handed over from other threads can land.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("Condition not met in time")
}

/** Puts SIMs in the given zero-based slots, each with its carrier's name. */
fun insertSims(vararg carriers: Pair<Int, String>) {
    val manager = RuntimeEnvironment.getApplication()
        .getSystemService(SubscriptionManager::class.java)
    // This replaces the whole active list. The subscription id is 10 + slot index, so slot 0 gets
    // 10 and slot 1 gets 11, the ids the tests pass to getSmsManagerForSubscriptionId.
    shadowOf(manager).setActiveSubscriptionInfoList(carriers.map { (slotIndex, carrier) ->
        SubscriptionInfoBuilder.newBuilder()
            .setId(10 + slotIndex)
            .setSimSlotIndex(slotIndex)
            .setCarrierName(carrier)
            .buildSubscriptionInfo()
    })
}
