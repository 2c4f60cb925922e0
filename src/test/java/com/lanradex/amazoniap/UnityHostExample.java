package com.lanradex.amazoniap;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Unity's part for the plug-in. It makes the game's Activity, takes
 * AmazonIAPPlugin.instance() and makes each call that the system property "calls" names, as
 * Unity's AndroidJavaObject.Call does, e.g. -Dcalls="getUserData; purchase sword".
 * Calls are separated by ';', a call's words by spaces; a String[] is a comma-separated list.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AmazonIAPPlugin plugin = AmazonIAPPlugin.instance();

        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            invoke(plugin, words);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void invoke(AmazonIAPPlugin plugin, String[] words) throws Exception {
        for (Method method : AmazonIAPPlugin.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                args[i] = types[i] == String[].class ? word.split(",")
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word) : word;
            }
            method.invoke(plugin, args);
            return;
        }
        throw new IllegalArgumentException("no method " + words[0] + " with " + (words.length - 1) + " arguments");
    }
}
