package com.quavevia.developer;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is up. Its callers hold no context, so the process's application is
 * looked up through ActivityThread.
 */
public final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    public static boolean isNetworkAvailable()
    {
        Context context = currentApplication();
        if (context == null)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static Application currentApplication()
    {
        try
        {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
