/*
 * Gathers device, network, carrier, locale and screen facts into one JSONObject. getDetails is the
 * entry point: it calls each private probe in a fixed order and stores each result under its own
 * key. Each probe catches its own exceptions and returns a default such as "", "0", 0 or false, so
 * one unavailable service rarely stops the whole object. The stored Context serves the
 * system-service, package and locale lookups, and the stored Activity serves the display size and
 * tablet checks.
 */
package com.dalravan.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

public class DeviceDetail {

    /**
     * Source of the TelephonyManager, WifiManager, ConnectivityManager, package and locale
     * lookups; if it is null, those probes throw inside their try blocks and fall back to their
     * defaults.
     */
    private Context context = null;

    /**
     * Used only for the screen width, height and tablet checks; a null activity makes them return
     * 0 or false.
     */
    private Activity activity = null;

    /**
     * Stores both references as given, with no null check; all work happens later in getDetails
     * and the probes.
     */
    public DeviceDetail(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
    }

    /**
     * Builds a new object on each call. Keys are put in order, so an exception part way keeps the
     * keys already added, skips the rest, prints the stack trace and still returns the partial
     * object. Under org.json, putting a null value removes the key, so a null local IP leaves
     * "device_local_ip" out.
     */
    public final JSONObject getDetails(){
        JSONObject jo = new JSONObject();

        try {
            jo.put("app_version", this.getAppVersion(this.context));
            jo.put("device_imei", this.imei());
            jo.put("device_mac_address", this.macaddr());
            jo.put("device_model_name", this.getDeviceName());
            jo.put("device_brand", android.os.Build.BRAND);

            jo.put("device_connection_type", this.getDeviceConnectionType());
            jo.put("device_local_ip", this.getLocalIpAddress());
            jo.put("device_is_tablet", this.isTablet());
            jo.put("device_screen_width", this.getScreenWidth(this.activity));
            jo.put("device_screen_height", this.getScreenHeight(this.activity));

            jo.put("operator_name", this.getOperatorName());
            jo.put("operator_mcc", this.getOperatorMcc());
            jo.put("operator_mnc", this.getOperatorMnc());

            jo.put("os_name", "Android");
            jo.put("os_version", this.getOSVersion());
            jo.put("os_language", this.getUserLang(this.context));
            jo.put("os_country", this.getUserCountry(this.context));

            jo.put("store_id", 2);

        } catch (Exception e){
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Takes the first three characters of the SIM operator code, which holds the MCC followed by
     * the MNC, so "31026" gives "310". A code of three characters or fewer, a device without a
     * phone radio, or any exception gives "0".
     */
    private String getOperatorMcc(){
        try {
            TelephonyManager telm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telm != null && telm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
                String allin = telm.getSimOperator();
                if (allin != null && allin.length() > 3){
                    return allin.substring(0, 3);
                }
            }
        } catch (Exception e){

        }

        return "0";
    }

    /**
     * Uses the same SIM operator code as getOperatorMcc but keeps everything after the third
     * character, so "31026" gives "26" and "310260" gives "260"; otherwise "0".
     */
    private String getOperatorMnc(){
        try {
            TelephonyManager telm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telm != null && telm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
                String allin = telm.getSimOperator();
                if (allin != null && allin.length() > 3){
                    return allin.substring(3);
                }
            }
        } catch (Exception e){

        }

        return "0";
    }

    /**
     * Returns the SIM operator name when the device has a phone radio, and "" when it has none or
     * the lookup throws.
     */
    private String getOperatorName(){
        try {
            TelephonyManager telm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telm != null && telm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
                return telm.getSimOperatorName();
            }
        } catch (Exception e){

        }

        return "";
    }

    /**
     * Reports "WIFI" when a Wi-Fi network is connected, otherwise the cellular radio type name
     * chosen by the switch.
     */
    public String getDeviceConnectionType(){
        // Kept as the result when anything inside the try throws, including the TelephonyManager
        // lookup.
        String res = "__ERROR__";

        try {
            String bearer = this.getNetworkBearer(this.context);

            TelephonyManager telm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // bearer is only ever "cell" or "wifi" here, so this test passes only for "cell"; a
            // null TelephonyManager also takes the else branch and reports "CELL".
            if (telm != null && "cell".endsWith(bearer)){
                switch (telm.getNetworkType()){
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        res = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        res = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        res = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        res = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        res = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        res = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        res = "HSPAP";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        res = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD :
                        res = "EHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        res = "EVDO_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        res = "EVDO_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        res = "EVDO_B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        res = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        res = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        res = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        res = "__UNKNOWN__";
                        break;
                    default:
                        // Codes without a case keep their number, so a code of 20 comes out as
                        // "__NETWORK_TYPE_20__".
                        res = "__NETWORK_TYPE_" + telm.getNetworkType() + "__";
                }

            } else {
                res = bearer.toUpperCase();
            }
        } catch (Exception e){

        }
        return res;
    }

    /**
     * Reads the MAC address from the current Wi-Fi connection info and upper-cases it; a missing
     * manager, info or address, or an exception, yields "".
     */
    private final String macaddr(){
        String o = "";
        try {
            WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null){
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                if (wifiInf != null){
                    String s = wifiInf.getMacAddress();
                    if (s != null){
                        o = s;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return o.toUpperCase();
    }

    /**
     * Returns the TelephonyManager device id, or "" when the service or id is missing or the call
     * throws, for example a SecurityException when phone-state permission is not granted.
     */
    private final String imei(){
        String o = "";
        try {
            TelephonyManager telm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telm != null){
                String s = telm.getDeviceId();
                if (s != null){
                    o = s;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return o;
    }


    /**
     * Static, since it reads only Build fields and no instance state.
     */
    private final static String getDeviceName() {
        String o;
        try {
            o = "";
            // MODEL wins whenever it is non-null; DEVICE is used only when MODEL is null, and the
            // trailing space added to it is removed by the trim below.
            if (android.os.Build.MODEL != null){
                o += android.os.Build.MODEL;
            } else if (android.os.Build.DEVICE != null){
                o += android.os.Build.DEVICE + " ";
            }
            o = o.trim();
        } catch (Exception e) {
            o = "";
        }
        return o;
    }

    private String getLocalIpAddress(){
        String output = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        output = inetAddress.getHostAddress();
                        return output;
                    }
                }
            }
        } catch (Exception e){
            output = "127.0.0.1";
        }
        return output;
    }

    /**
     * Starts at "cell" and switches to "wifi" only when the Wi-Fi NetworkInfo reports connected,
     * so a device with no connection at all still reads as "cell".
     */
    private String getNetworkBearer(Context context){
        String output = "cell";

        try {
            ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.isConnected()) {
                    output = "wifi";
                }
            }
        } catch (Exception e){

        }
        return output;
    }

    /**
     * Prefixes the versionName with "B"; a failed package lookup gives just "B", and a null
     * versionName gives "Bnull" through string concatenation.
     */
    private final String getAppVersion(Context context){
        String o = "";
        try {
            o = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e){

        }
        return "B" + o;
    }

    private final String getOSVersion(){
        String o = "";
        try {
            o = Build.VERSION.RELEASE;
        } catch (Exception e){

        }
        return o;
    }

    /**
     * Three-letter language code of the configuration locale, for example "eng"; "" if the call
     * throws.
     */
    private final String getUserLang(Context context){
        String o = "";
        try {
            o = context.getResources().getConfiguration().locale.getISO3Language();
        } catch (Exception e){

        }
        return o;
    }

    /**
     * Three-letter country code of the configuration locale, for example "USA"; "" when the locale
     * has no country or the call throws.
     */
    private final String getUserCountry(Context context){
        String o = "";
        try {
            o = context.getResources().getConfiguration().locale.getISO3Country();
        } catch (Exception e){

        }
        return o;
    }

    /**
     * Height in pixels of the default display; 0 when the activity is null or any call throws.
     */
    private final int getScreenHeight(Activity activity){
        int output = 0;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();

            // Display.getSize exists from API 13 (HONEYCOMB_MR2) on; older releases fall back to
            // the older getHeight call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point pt = new Point();
                display.getSize(pt);
                output = pt.y;
            } else {
                output = display.getHeight();
            }

        } catch (Exception e){

        }


        return output;
    }

    /**
     * Width counterpart of getScreenHeight, with the same API split and the same 0 fallback.
     */
    private final int getScreenWidth(Activity activity){
        int output = 0;
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                Point pt = new Point();
                display.getSize(pt);
                output = pt.x;
            } else {
                output = display.getWidth();
            }

        } catch (Exception e){

        }

        return output;
    }

    /**
     * True when the configuration's screen size bucket is LARGE or XLARGE; small, normal or
     * undefined sizes, a null activity or any exception give false.
     */
    public final boolean isTablet(){
        boolean output = false;
        try {
            Context context = this.activity.getApplicationContext();
            // Verifies if the Generalized Size of the device is XLARGE to be
            // considered a Tablet
            boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

            // Verifies if the Generalized Size of the device is LARGE to be
            // considered a Tablet
            boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

            if (xlarge == false && large == false){
                output = false;
            } else {
                output = true;
            }

        } catch (Exception e){

        }
        return output;
    }


}
