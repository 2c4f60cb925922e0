/*
 * Checks that a plug-in made with new instead of instance() shows each message to the game as a
 * toast and logs it under AmazonIAPPluginBase.TAG, instead of passing it to
 * UnityPlayer.UnitySendMessage.
 */
package com.lanradex.amazoniap;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs in a JVM of its own, where instance() has not looked up UnityPlayer. */
@RunWith(RobolectricTestRunner.class)
public class OutsideUnityTest
{
    @Test
    public void messagesShowAsToastAndInTheLog() {
        // The Activity is given to the plug-in base directly, since here it is not taken from
        // UnityPlayer.currentActivity.
        AmazonIAPPluginBase._activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AmazonIAPPlugin().getUserData();
        // Runs the user-data answer that the shadow posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("UnitySendMessage:\nonUserDataResponseSuccess\n{\"success\":true"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AmazonIAPPluginBase.TAG))
            logged |= item.msg.startsWith("UnitySendMessage: AmazonIAPManager, onUserDataResponseSuccess, {");
        assertTrue(logged);
        // Nothing may reach UnitySendMessage when the plug-in runs outside Unity.
        assertEquals(0, UnityPlayer.messages.size());
    }
}
