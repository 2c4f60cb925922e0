// Stand-in for Unity's player class (the engine can't be had here): the plug-in finds it by
// reflection, takes the game's Activity from it and sends its answers to the game through it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Every message sent to the game, as printed: "gameObject.methodName message". */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        messages.add(line);
        System.out.println(line);
    }
}
