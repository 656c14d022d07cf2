/*
 * Application subclass whose static helpers talk to a SOAP web service and inspect the device.
 * init probes candidate URLs with CHECK_3G and keeps the first one answering "true" in WIP.
 * ServerAccess runs init before every call and then reuses the envelope that init created. setInfo
 * copies phone, SIM, account and app details into Global_Variables. checkDevice runs setInfo and
 * then shows a blocking dialog if the SIM or the automatic-time check fails. decompress unpacks
 * Base64 gzip replies.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Service extends Application {
    private static String URL0 = "https://www.service.example/Service.asmx";
    private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Created by init and reused by ServerAccess, so init must run before any request; all callers
	 * share this single instance.
	 */
	private static SoapSerializationEnvelope envelope;
    private static String initMethodName = "CHECK_3G";
	/**
	 * Last URL that passed the probe. An empty value means none is known, and then only URL0 is
	 * tried.
	 */
	public static String WIP = "";
	/**
	 * Filled by setInfo and read straight back into Global_Variables in the same call.
	 */
	private static String[] Info;
    private static String[] DualSimInfo;


    /**
     * With WIP empty, only URL0 is probed; otherwise WIP is tried first, then URL0. If no URL
     * replies "true", WIP becomes "" and "" is returned.
     */
    public static String init() {
        String[] URLs;
        if( WIP.equals(""))  URLs = new String[]{URL0};
        else URLs = new String[]{WIP, URL0};
        String serviceURL = "";
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            SoapObject request = new SoapObject(NAMESPACE, initMethodName);
            envelope.setOutputSoapObject(request);
            for (String aURLs : URLs) {
                HttpTransportSE transport = new HttpTransportSE(aURLs);
                try {
                    transport.call(NAMESPACE + initMethodName, envelope);
                    String result = ((SoapPrimitive) envelope.getResponse()).toString();
                    // Only the exact reply "true" is accepted; any other reply, or an exception,
                    // moves on to the next URL.
                    if (result.equals("true")) {
                        serviceURL = aURLs;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            WIP = serviceURL;
        return serviceURL;
    }

    /**
     * Arguments alternate name and value. For example, ("id","5","n","a") adds the properties id=5
     * and n=a. Because length/2 rounds down, a trailing unpaired name is ignored. The result is ""
     * on a failure or null response, and "error" when no URL passed the probe.
     */
    public static String ServerAccess(String methodName, String ... PropertyAndValues) {
        String res;
        String serviceURL = init();
        if(!serviceURL.equals(""))
        {
            SoapObject request = new SoapObject(NAMESPACE, methodName);
            PropertyInfo propInfo[] = new PropertyInfo[PropertyAndValues.length];
            for(int i=0;i<PropertyAndValues.length/2;i++)
            {
                propInfo[i] = new PropertyInfo();
                propInfo[i].setName(PropertyAndValues[i*2]);
                propInfo[i].setValue(PropertyAndValues[i*2+1]);
                request.addProperty(propInfo[i]);
            }
            envelope.setOutputSoapObject(request);
            // In ksoap2 the second argument is the timeout in milliseconds, so this call waits
            // about 100 seconds.
            HttpTransportSE transport = new HttpTransportSE(serviceURL, 99999);
            try {
                transport.call(NAMESPACE + methodName, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res= response==null?"":response.toString();
            } catch (Exception e) {
                res = "";
                e.printStackTrace();
            }
        } else {
            res = "error";
            WIP = "";
        }
        return res;
    }

    /**
     * Base64-decodes the input, skips a 4-byte prefix, gunzips the rest one byte at a time until
     * -1, and decodes the result as UTF-8. Input of 4 bytes or fewer yields "".
     */
    public static String decompress(String value) throws IOException {
        byte[] compressed = Base64.decode(value);
        if (compressed.length <= 4) return "";
        else{
            // the first 4 bytes are skipped before the gzip data
            ByteArrayInputStream bais = new ByteArrayInputStream(compressed, 4, compressed.length - 4);
            GZIPInputStream gZIPInputStream = new GZIPInputStream(bais);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b = 0;
            while (b != -1) {
                b = gZIPInputStream.read();
                if (b != -1)  out.write(b);
            }
            gZIPInputStream.close();
            out.close();
            // Both branches decode as UTF-8; the StandardCharsets form needs API 19.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                return new String(out.toByteArray(),StandardCharsets.UTF_8);
            else return new String(out.toByteArray(),"UTF-8");
        }
    }

    public static boolean autoDateTimeStatus(Context context){
       // AUTO_TIME is read with a default of 1 when it is unset. A SIM in the ready state is also
       // required, so the result is false without one even when automatic time is on.
       return (Settings.System.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1)==1) && CheckSim(context);
    }

	/**
	 * Returns {device id, SIM serial, operator name}. Each entry becomes "" if its read throws,
	 * for example a SecurityException when phone-state permission is missing. The two SIM entries
	 * stay "" unless CheckSim passes.
	 */
	public static String[] GetPhoneInfo(Context context){
		String[] Info = new String[3];
		TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            try{Info[0] = mTelephonyMgr.getImei();}catch(Exception e){ Info[0] = "";}
        }else {
            try{Info[0] = mTelephonyMgr.getDeviceId();}catch(Exception e){ Info[0] = "";}
        }
		if(CheckSim(context))
		{
			try{Info[1] = mTelephonyMgr.getSimSerialNumber();
			}catch(Exception e){ Info[1] = "";}
			try{Info[2] = mTelephonyMgr.getNetworkOperatorName();
			}catch(Exception e){  Info[2] = "";}
		}
		else
		{
			Info[1] = "";
			Info[2] = "";
		}
		return Info;
	}

    /**
     * Nine entries in this order: dual-SIM flag, SIM1 and SIM2 IMSI, SIM1 and SIM2 ready flags,
     * serials, operators. Any exception blanks all nine, including values already read.
     */
    public static String[] DualSimInfo(Context context){
        String[] Info = new String[9];
        try{
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
            String imeiSIM1 = telephonyInfo.getImsiSIM1();
            String imeiSIM2 = telephonyInfo.getImsiSIM2();
            String SIM1SN = telephonyInfo.getSIM1SN(context);
            String SIM2SN = telephonyInfo.getSIM2SN(context);
            String SIM1OP = telephonyInfo.getSIM1OP(context);
            String SIM2OP = telephonyInfo.getSIM2OP(context);
            boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
            boolean isSIM2Ready = telephonyInfo.isSIM2Ready();
            boolean isDualSIM = telephonyInfo.isDualSIM();
            Info[0] =String.valueOf(isDualSIM);
            Info[1] =imeiSIM1;
            Info[2] =imeiSIM2;
            Info[3] =String.valueOf(isSIM1Ready);
            Info[4] =String.valueOf(isSIM2Ready);
            Info[5] =SIM1SN;
            Info[6] =SIM2SN;
            Info[7] =SIM1OP;
            Info[8] =SIM2OP   ; }
        catch(Exception e){
            Info[0] = "";
            Info[1] = "";
            Info[2] = "";
            Info[3] = "";
            Info[4] = "";
            Info[5] = "";
            Info[6] = "";
            Info[7] = "";
            Info[8] = "";}
        return Info;
    }

	/**
	 * True only for SIM_STATE_READY. Absent and every other state, such as PIN required, give
	 * false.
	 */
	public static boolean CheckSim(Context context)
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
		if(mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT){
    	 return false;
			}
		else 
		if(mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY){
			 return true;
 			}
		return false;
		}
	
	public static boolean CheckLocProvider(Context context,String provider)
	{
		boolean b;
		try{
			// The leading space puts any real match at index 1 or higher, so >0 means the name
			// occurs in the list. For example, "gps" in " network,gps" is found at index 9. This
			// is a substring test, not a per-entry comparison.
			b = (" " + Settings.System.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED)).indexOf(provider,0)>0;
		}catch(Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			b=false;};

		return b;
	}

	public static boolean checkMock(Context context)
	{
        // Same check as MockLocationDetector.isMockSettingsOn, but through the ALLOW_MOCK_LOCATION
        // constant.
        return !android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).contentEquals("0");
       }

    public static void setMock(Context context)
    {
        // Writes "0" only when the value is exactly "1"; any other value is left as it is.
        if(android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).contentEquals("1"))
             android.provider.Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION,"0");
	   }

	/**
	 * Returns the labels of updated system apps and user apps, and skips plain system apps.
	 * FLAG_SYSTEM has the bit value 1, so comparing with ==1 tests that flag.
	 */
	public static String[] getInstalledApp(Context context){
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
		List<ApplicationInfo> tmpList = new ArrayList<>();
		for (ApplicationInfo list:packageList) {
			if((list.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0)	tmpList.add(list);
			else if ((list.flags & ApplicationInfo.FLAG_SYSTEM) == 1)  continue;
			else tmpList.add(list);
		}
		String[] appList = new String[tmpList.size()];
		for (int i = 0; i < tmpList.size();i++){
			appList[i] = tmpList.get(i).loadLabel(context.getPackageManager()).toString();
		}
		return appList;
	}
	
	/**
	 * Exact, case-sensitive comparison of package names; the loop stops at the first hit.
	 */
	public static boolean hasPackage(String package_name,Context cx )
	  {boolean  isOk = false;
		  final List<ApplicationInfo> packages = cx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	 	   package_name.toLowerCase();
 	   for (final ApplicationInfo applicationInfo : packages) {
	 	     if(applicationInfo.packageName.equals(package_name))
	 	      {	isOk=true; break;
	 	      }}	   
	 	   return isOk;
	  }
  public static String getAccount(Context context){
        // Takes the first account of any type and throws when there are none; setInfo catches this
        // and stores "N/A".
        return AccountManager.get(context).getAccounts()[0].name;}

  /**
   * Each Global_Variables assignment is wrapped on its own, so one failure leaves the others set.
   * If pkgInfo stays null, reading versionName throws and Version becomes "N/A".
   */
  public static void setInfo(Context context,boolean setApp){
      Info = GetPhoneInfo(context);
      DualSimInfo = DualSimInfo(context);
      PackageInfo pkgInfo = null;
      try {
          pkgInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      }
      catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
      try{Global_Variables.Version = pkgInfo.versionName;}catch(Exception e){Global_Variables.Version = "N/A";}
      if(setApp){
          try{
              String[] appList = getInstalledApp(context);
              StringBuilder applist_str = new StringBuilder();
              for (String aList : appList) {
                  applist_str.append(aList).append(";");
              }
              Global_Variables.AppString = applist_str.toString();}catch (Exception e){Global_Variables.AppString ="N/A";}
          // With setApp set, this gives "Ver = <version>;Apps =<label1>;<label2>;". The prefix is
          // added even after a failed scan, giving "...Apps =N/A".
          Global_Variables.AppString = "Ver = " + Global_Variables.Version + ";" + "Apps ="  + Global_Variables.AppString;}
      try{Global_Variables.DeviceID = Info[0];}catch (Exception e){Global_Variables.DeviceID ="N/A";}
      try{Global_Variables.SimID = Info[1];}catch (Exception e){Global_Variables.SimID ="N/A";}
      try{Global_Variables.NetworkOP = Info[2];}catch (Exception e){Global_Variables.NetworkOP ="N/A";}
      try{Global_Variables.GMail = getAccount(context);}catch (Exception e){Global_Variables.GMail ="N/A";}
      try{Global_Variables.PhoneName = android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL;}catch (Exception e){Global_Variables.PhoneName ="N/A";}
      try{Global_Variables.FingerPrint = android.os.Build.FINGERPRINT;}catch (Exception e){Global_Variables.FingerPrint ="N/A";}
      try{Global_Variables.isDualSim = DualSimInfo[0];}catch (Exception e){Global_Variables.isDualSim ="N/A";}
      try{Global_Variables.imeiSIM1 = DualSimInfo[1];}catch (Exception e){Global_Variables.imeiSIM1 ="N/A";}
      try{Global_Variables.imeiSIM2 = DualSimInfo[2];}catch (Exception e){Global_Variables.imeiSIM2 ="N/A";}
      try{Global_Variables.isSIM1Ready = DualSimInfo[3];}catch (Exception e){Global_Variables.isSIM1Ready ="N/A";}
      try{Global_Variables.isSIM2Ready = DualSimInfo[4];}catch (Exception e){Global_Variables.isSIM2Ready ="N/A";}
      try{Global_Variables.SIM1SN = DualSimInfo[5];}catch (Exception e){Global_Variables.SIM1SN ="N/A";}
      try{Global_Variables.SIM2SN = DualSimInfo[6];}catch (Exception e){Global_Variables.SIM2SN ="N/A";}
      try{Global_Variables.SIM1OP = DualSimInfo[7];}catch (Exception e){Global_Variables.SIM1OP ="N/A";}
      try{Global_Variables.SIM2OP = DualSimInfo[8];}catch (Exception e){Global_Variables.SIM2OP ="N/A";}
  }

	/**
	 * setInfo runs first, so Global_Variables is filled before a dialog can exit the process. The
	 * SIM check comes first and at most one dialog is shown; autoDateTimeStatus is only reached
	 * when the SIM is ready.
	 */
	public static void checkDevice(Context context){
        setInfo(context,false);
            if(!CheckSim(context))
                InvalidSimNotice(context);
            else if(!autoDateTimeStatus(context))
                showAutoDateTimeNotice(context);
	       }

    /**
     * The dialog cannot be cancelled. "Ok" exits the whole process, while "Settings" opens date
     * settings without exiting.
     */
    private static void showAutoDateTimeNotice(final Context context){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Notice :");
        alert.setMessage(" Your phone time is not set to [Automatic] ! " + "\nthis may affect the performance of the application. ");
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        alert.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            }
        });
        alert.create().show();
    }

    /**
     * Error dialog that cannot be cancelled; its single neutral button dismisses it and exits the
     * process.
     */
    private static void InvalidSimNotice(final Context context){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("خطأ:");
        alert.setMessage("لم يتم التعرف على خط الشركة" + "\n"
                +"سيتم الخروج من التطبيق الآن" + "\n" + "برجاء تركيب خط الشركة وإعادة المحاولة");
        alert.setCancelable(false);
        alert.setNeutralButton("موافق", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                System.exit(0);
            }});
        alert.create().show();}
}
