/*
 * Checks connectivity in three steps of increasing cost: a local check for any connected network,
 * an HTTP GET to google.com, and a call to Service.init that must return a non-empty name.
 * hasActiveInternetConnection runs them in that order and stops at the first failure. It leaves a
 * readable reason in Error through CalcError. hasNetworkAccess runs only the HTTP step on an
 * AsyncTask and waits for its result.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class ConnectionDetector
{
    private Context _context;
    /**
     * Reason text from the last hasActiveInternetConnection call. It is null until that method has
     * run once, and the string "No" after a success.
     */
    public String Error = null;

    enum ErrorType
    {
        No,
        Disabled,
        No_Access,
        Server_Offline
    }

    public ConnectionDetector(Context context)
    {
        this._context = context;
    }

    /**
     * True as soon as any listed network reports CONNECTED. Null entries are skipped, and a
     * missing ConnectivityManager gives false.
     */
    public boolean isConnectingToInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info;


            // From Lollipop on, per-network info is gathered through getAllNetworks instead of the
            // older getAllNetworkInfo call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                info = getAllNetworkInfo();
            } else {
                info = connectivity.getAllNetworkInfo();
            }

            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i] != null && info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private NetworkInfo[] getAllNetworkInfo() {

        ConnectivityManager connService = (ConnectivityManager)
                _context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connService == null) {
            return null;
        }

        Network[] networks = connService.getAllNetworks();
        // Same length as networks. getNetworkInfo can return null for a network that went away in
        // the meantime, and isConnectingToInternet skips such entries.
        NetworkInfo[] networkInfo = new NetworkInfo[networks.length];
        for (int i = 0; i < networks.length; i++) {
            networkInfo[i] = connService.getNetworkInfo(networks[i]);
        }
        return networkInfo;
    }

    /**
     * Blocking network I/O, so it must run off the main thread, where Android forbids network
     * calls. Only a 200 response counts as success. Any exception, including the 15 s connect or
     * 10 s read timeout, yields false.
     */
    boolean canAccessGoogle() {

        boolean status=false;
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod("GET");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.connect();
            status= (connection.getResponseCode() == 200) ;
        } catch (Exception e) {
        }
        return status;
    }

    public boolean hasActiveInternetConnection()
    {
        // The cheapest check runs first, so the HTTP request and the server call are made only
        // when a network is up. Like canAccessGoogle, this method blocks and belongs off the main
        // thread.
        if (isConnectingToInternet())
        {
            if (canAccessGoogle())
            {
                try
                {
                    // An empty name and any exception from Service.init are both reported as
                    // Server is Offline.
                    String AdminName = Service.init();
                    if (AdminName.equals(""))
                    {
                        Error = CalcError(ErrorType.Server_Offline);
                        return false;
                    }
                    else
                    {
                        Error = CalcError(ErrorType.No);
                        return true;
                    }
                } catch (Exception e) {
                    Error = CalcError(ErrorType.Server_Offline);
                    return false;
                }
            }
            else
            {
                Error = CalcError(ErrorType.No_Access);
                return false;
            }
        }
        else
        {
            Error = CalcError(ErrorType.Disabled);
            return false;
        }
    }

    /**
     * Maps each ErrorType to the text stored in Error; No_Access becomes "No Access" with a space.
     */
    private String CalcError(ErrorType type)
    {
        String res = "";
        switch (type)
        {
            case No:
                res = "No";
                break;
            case Disabled:
                res = "Disabled";
                break;
            case No_Access:
                res = "No Access";
                break;
            case Server_Offline:
                res = "Server is Offline";
                break;
        }
        return res;
    }

    public boolean hasNetworkAccess(){
        CheckInternetAccessTask task = new CheckInternetAccessTask();
        try {
            // get blocks the caller until doInBackground finishes, which can take as long as the
            // connection timeouts. Interruption or a failed task returns false.
            return task.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    class CheckInternetAccessTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return canAccessGoogle();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

}
