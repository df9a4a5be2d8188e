/*
 * Sets up and watches the mobile data link of an Android device through the system telephony
 * content provider. The constructor starts two threads. One waits for a ready SIM, then keeps an
 * existing preferred APN or picks one that matches the SIM operator code, adding a new APN row
 * when none fits. The other checks a serial device node and mobile connectivity, and calls the
 * native resetMode when either is missing. All APN work goes through carriers, carriers/current
 * and carriers/preferapn, and an APN becomes preferred by writing its row _id to preferapn;
 * addAndSetApn lets a caller add an APN described in JSON and make it preferred.
 */
package com.ad.linsn.linsnandroidserver;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellularNet {
    /**
     * Used by every method to reach system services and the content resolver.
     */
    private Context mContext=null;
    private final String TAG="Celluar4g";

    public CellularNet(Context context)
    {
        mContext=context;
        // The APN setup runs on its own thread, so the constructor returns at once. The thread
        // polls up to 15 rounds of 20 s each, about 300 s in all. The modem check runs beside it.
        new setDefaultApn().start();
        new checkModeReset().start();
    }

    /**
     * Waits 60 s, then makes at most two checks. Each failed check calls resetMode and waits 100
     * s, so a run lasts at most about 60 + 100 + 100 = 260 s.
     */
    private class checkModeReset extends Thread
    {
        @Override
        public void run()
        {
            Utils.msDelay(60*1000);
            for(int i=0;i<2;i++)
            {
                // A missing device node counts as a failed check without looking at connectivity.
                File f=new File("/dev/ttyUSB2");
                if(f.exists()==false)
                {
                    Log.e(TAG,"start reset mode");
                    resetMode();
                    Utils.msDelay(100*1000);
                    continue;
                }
                // Only when the node exists and a mobile network is connected do the checks stop
                // without a reset.
                if(isCellularConnected())
                {
                    break;
                }
                Log.e(TAG,"start reset mode");
                resetMode();
                Utils.msDelay(100*1000);
            }
        }
    }

    /**
     * Each round needs a ready SIM. When a preferred APN already exists, the round applies the
     * global network type, checks the APN against the SIM and ends the thread. Otherwise it
     * selects an APN, and the check path is reached only on a later round, 20 s on.
     */
    private class setDefaultApn extends Thread
    {
        @Override
        public void run()
        {
            for(int i=0;i<15;i++)
            {
                if(hasReadyMobileRadio())
                {
                    if(isAPNselected())
                    {
                        setNetType();
                        if(isApnRight())
                        {
                            Log.e(TAG,"apn is right");
                        }
                        return;
                    }
                    // After setDefaultApn, the preferred APN is written again from the first
                    // default-type current row for the operator. A row is added first if none
                    // exists; setAPN ignores a null id if the add failed.
                    setDefaultApn();
                    String preferApn = getApnFromCurrent();
                    if(preferApn==null)
                    {
                        addApnAuto();
                        preferApn = getApnFromCurrent();
                    }
                    setAPN(preferApn);
                }
                Utils.msDelay(1000*20);
            }
        }
    }

    /**
     * Tries first to make an existing current APN of the SIM operator preferred, and adds one
     * through addNewApn only when none matches.
     */
    private void setDefaultApn()
    {
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneManager==null)
            return;
        // getSimOperator gives the MCC and MNC as one string, which every lookup here compares
        // with the mcc and mnc columns joined together.
        String curMCCMNC = phoneManager.getSimOperator();
        if(curMCCMNC==null)
            return;
        Uri APN_TABLE_URL = Uri.parse("content://telephony/carriers/current");
        Log.e(TAG,"add apn from current");
        if(setApnFromExist(APN_TABLE_URL,curMCCMNC))
        {
            return;
        }
        addNewApn();

    }

    private void addNewApn()
    {
        Log.e(TAG,"start add new apn");
        addApnAuto();
        String preferApn = getApnFromCurrent();
        setAPN(preferApn);
    }

    /**
     * Takes the first current row, in name order, whose mcc+mnc equals the SIM operator code and
     * whose apn is one of the three names that addApnAuto also writes. For example, operator
     * "46001" matches a row with mcc "460" and mnc "01".
     */
    private boolean setApnFromExist(Uri APN_TABLE_URL, String curMccMnc)
    {
        if(APN_TABLE_URL==null || curMccMnc==null)
            return false;
        String selectApnId=null;
        ContentResolver cr=mContext.getContentResolver();
        Cursor c = cr.query(APN_TABLE_URL, new String[]{
                "_id",             //0
                "mcc",        //1
                "mnc",        //2
                "apn"                //3
        },null,null,"name ASC");

        if(c==null)             //相当于判断游标是否存在
        {
            return false;
        }

        c.moveToFirst();//移动游标
        //循环遍历整个游标
        while(!c.isAfterLast())
        {
            String mcc =  c.getString(1);  //移动指针索引位置对应的值
            String mnc =  c.getString(2);
            // The match is an exact string compare, so a row with mnc "1" would not match "46001".
            if(mcc==null || mnc == null || curMccMnc.equals(mcc+mnc)==false)
            {
                c.moveToNext();
                continue;
            }
            String apn = c.getString(3);
            if(apn==null || (apn.equals("cmnet")==false && apn.equals("3gnet")==false && apn.equals("ctnet")==false))
            {
                c.moveToNext();
                continue;
            }
            selectApnId=c.getString(0);
            if(selectApnId!=null)
                break;
            c.moveToNext();
        }
        c.close();
        if(selectApnId==null)
            return false;

        return setAPN(selectApnId);
    }

    /**
     * Builds an APN row from the MNC of the first active subscription. Returns false when a
     * service or subscription is missing, or when the MNC falls outside the switch cases.
     */
    @SuppressLint("MissingPermission")
    private boolean addApnAuto()
    {
        SubscriptionManager manager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager==null || phoneManager==null)
            return false;
        List<SubscriptionInfo> subs = manager.getActiveSubscriptionInfoList();
        if(subs==null || subs.size()<1)
        {
            Log.e("linsn","get sub info error");
            return false;
        }
        SubscriptionInfo info = subs.get(0);
        if(info==null)
        {
            Log.e("linsn","get info error");
            return false;
        }
        String curMccMnc = phoneManager.getSimOperator();
        Log.e(TAG,"get mcc mnc "+curMccMnc);
        if(curMccMnc==null)
        {
            Log.e(TAG,"get mcc mnc is eroor ");
            return false;
        }
        String apn=null;
        String name=null;
        int mnc = info.getMnc();
        // Groups MNC values into three apn and name pairs; any other value leaves apn null, and
        // the method returns false below.
        switch (mnc)
        {
            case 0:
            case 2:
            case 4:
            case 7:
                apn="cmnet";
                name="linsnMoble";
                break;
            case 1:
            case 6:
            case 9:
                apn="3gnet";
                name="linsnUnicom";
                break;
            case 3:
            case 5:
            case 11:
                apn="ctnet";
                name="linsnTelecom";
                break;
        }
        // Pads the MNC to two digits, e.g. 1 gives "01" and 11 gives "11", so mcc+mnc can equal
        // the SIM operator code in later lookups.
        String pmnc="0"+String.valueOf(mnc);
        if(mnc>=10)
            pmnc= String.valueOf(mnc);
        if(apn==null)
            return false;
        Uri APN_TABLE_URL = Uri.parse("content://telephony/carriers");
        ContentResolver cr=mContext.getContentResolver();
        String default_update="default";            //需要插入的APN类型
        // Inserts an empty row, then fills it by updating the returned row URI. A null URI aborts
        // before anything is written.
        Uri newRowUri = cr.insert(APN_TABLE_URL, new ContentValues());
        if(newRowUri==null)
        {
            Log.e(TAG,"insert uri error");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("apn", apn);
        // mcc is fixed whatever the SIM, while numeric takes the full operator code from the SIM.
        values.put("mcc", "460");
        values.put("mnc", pmnc);
        values.put("numeric", curMccMnc);
        values.put("type",default_update);
        // Marked current so that getApnFromCurrent can find the new row right after the insert.
        values.put("current", 1);
        values.put("carrier_enabled", 1);
        // Only the ctnet row gets a user and password.
        if(apn.equals("ctnet"))
        {
            values.put("user", "ctnet@mycdma.cn");
            values.put("password", "vnet.mobi");
        }
        cr.update(newRowUri,values,null,null);
        return true;
    }

    /**
     * Returns null when name is null or the key is absent, because getString throws for a missing
     * key and the exception is caught here.
     */
    private String getMessageFromJSON(JSONObject obj,String name)
    {
        if(name==null)
            return null;
        String pStr=null;
        try {
            pStr= obj.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return pStr;
    }

    /**
     * path holds JSON text, not a file path: an array whose first object gives name and apn, plus
     * optional mcc, mnc, type, user, password and port. For example, [{"name":"a","apn":"b"}] adds
     * a default-type IPV4 row and tries to make it preferred.
     */
    public boolean addAndSetApn(String path)
    {
        Log.e(TAG,"get path is "+path);
        SubscriptionManager manager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager==null || phoneManager==null)
            return false;
        // Looks up subscription id 1 only to make sure it exists; its data is not used.
        SubscriptionInfo info = manager.getActiveSubscriptionInfo(1);
        if(info==null)
        {
            Log.e("linsn","get sub info error");
            return false;
        }
        String curMccMnc = phoneManager.getSimOperator();
        if(curMccMnc==null)
        {
            Log.e(TAG,"get mcc mnc is eroor ");
            return false;
        }
        JSONObject obj=null;
        try {
            JSONArray array = new JSONArray(path);
            obj=array.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String apn=null;
        String mcc=null;
        String mnc=null;
        String name=null;
        String port=null;
        name=getMessageFromJSON(obj,"name");
        apn=getMessageFromJSON(obj,"apn");
        mcc=getMessageFromJSON(obj,"mcc");
        mnc=getMessageFromJSON(obj,"mnc");
        // mcc and mnc may be null and are still put, while an empty or missing name or apn stops
        // the call before any write.
        if(name==null || apn==null || apn.length()<1 || name.length()<1)
            return false;
        ContentValues values = new ContentValues();
        ContentResolver cr=mContext.getContentResolver();
        values.put("name", name);
        values.put("apn", apn);
        values.put("mcc", mcc);
        values.put("mnc", mnc);
        values.put("numeric", curMccMnc);
        // marked current, as addApnAuto does, so that setSelectedAPN finds it under carriers/current
        values.put("current", 1);
        String apnType=getMessageFromJSON(obj,"type");
        if(apnType==null || apnType.length()<1)
            apnType="default";
        values.put("type",apnType);
        values.put("protocol","IPV4");
        values.put("roaming_protocol","IPV4");
        String usr = getMessageFromJSON(obj,"user");
        String pwd = getMessageFromJSON(obj,"password");
        // The credentials are written only when both are non-empty; one alone is dropped.
        if(usr!=null && pwd!=null && usr.length()>=1 && pwd.length()>=1)
        {
            values.put("user", usr);
            values.put("password", pwd);
        }
        port=getMessageFromJSON(obj,"port");
        if(port!=null && port.length()>=1)
        {
            values.put("port", port);
        }
        Uri APN_TABLE_URL = Uri.parse("content://telephony/carriers");
        // Uses the same pattern of an empty insert followed by an update as addApnAuto.
        Uri newRowUri = cr.insert(APN_TABLE_URL, new ContentValues());
        if(newRowUri==null)
        {
            Log.e(TAG,"insert uri error");
            return false;
        }
        cr.update(newRowUri,values,null,null);

        // The result depends on finding the new row again by name and apn under carriers/current.
        return setSelectedAPN(name, apn);
    }

    /**
     * Makes the first current row, in name order, whose name and apn both equal the given ones
     * preferred. Returns false when no row matches or the cursor is null.
     */
    private boolean setSelectedAPN(String name, String apn)
    {
        if(name==null || apn ==null)
            return false;
        Uri APN_TABLE_URL = Uri.parse("content://telephony/carriers/current");
        ContentResolver cr=mContext.getContentResolver();

        Cursor c = cr.query(APN_TABLE_URL, new String[]{
                "_id",             //0
                "name",          //1
                "apn"                //2
        },null,null,"name ASC");
        String selectApnId=null;
        if(c==null)             //相当于判断游标是否存在
        {
            Log.e(TAG,"setSelectedAPN:  get Cursor error ");
            return false;
        }

        c.moveToFirst();//移动游标
        //循环遍历整个游标
        while(!c.isAfterLast())
        {
            String sname =  c.getString(1);  //移动指针索引位置对应的值
            String sapn =  c.getString(2);
            if(sname==null || sapn==null || name.equals(sname)==false || apn.equals(sapn)==false)
            {
                c.moveToNext();
                continue;
            }
            selectApnId=c.getString(0);
            break;
        }
        c.close();
        if(selectApnId==null)
            return false;
        setAPN(selectApnId);
        return true;
    }

    @SuppressLint("MissingPermission")
    private boolean hasReadyMobileRadio()        //判断SIM卡初始化完成
    {
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if(phoneManager==null || subscriptionManager==null)
        {
            Log.e(TAG,"get manager error");
            return false;
        }
        List<SubscriptionInfo> subs = subscriptionManager.getActiveSubscriptionInfoList();
        if(subs==null || subs.size()<=0)
        {
            Log.e(TAG,"get sub info error");
            return false;
        }
        // isready is overwritten on each pass, so the result is the SIM state of the last
        // subscription in the list. For example, slots READY then ABSENT give false.
        boolean isready=false;
        for (SubscriptionInfo mSubInfo : subs)
        {
            int simState = phoneManager.getSimState(mSubInfo.getSimSlotIndex());
            if(simState!=TelephonyManager.SIM_STATE_READY)
            {
                isready=false;
                continue;
            }
            isready=true;
        }
        return isready;
    }

    /**
     * True when preferapn returns at least one row; a null cursor counts as not selected.
     */
    private boolean isAPNselected()        //判断是否已有首选APN
    {
        boolean isSelected=false;
        //检测是否有首选APN
        Uri PREFERAPN_URL = Uri.parse("content://telephony/carriers/preferapn");
        ContentResolver cr=mContext.getContentResolver();
        Cursor c = cr.query(PREFERAPN_URL, new String[]{
                "_id",             //0
        },null,null,"name ASC");
        if(c==null)             //相当于判断游标是否存在
        {
            return false;
        }
        if(c.getCount()>0)
        {
            isSelected=true;
        }
        c.close();
        if(isSelected)
        {
            Log.e(TAG,"apn is selected");
        }else
        {
            Log.e(TAG,"apn is not selected");
        }
        return isSelected;
    }

    /**
     * Returns true for any non-empty id, whatever the update reports, so a true result does not
     * prove that the row exists.
     */
    private boolean setAPN(String apnId)
    {
        Log.e(TAG,"setAPN");
        if(apnId==null || apnId.length()<1)
            return false;
        Uri PREFERAPN_URL = Uri.parse("content://telephony/carriers/preferapn");
        ContentResolver cr=mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("apn_id", apnId);
        cr.update(PREFERAPN_URL,values,null,null);
        return true;
    }

    /**
     * Returns the _id of the first current row, in name order, whose type contains "default" and
     * whose mcc+mnc equals the operator code, or null. Because of contains, a type such as
     * "default,supl" also matches.
     */
    private String getApnFromCurrent()
    {
        String selectApnId=null;
        Uri APN_TABLE_URL = Uri.parse("content://telephony/carriers/current");
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneManager==null)
            return null;
        String curMccMnc = phoneManager.getSimOperator();
        if(curMccMnc==null)
            return null;
        ContentResolver cr=mContext.getContentResolver();
        Cursor c = cr.query(APN_TABLE_URL, new String[]{
                "_id",             //0
                "mcc",        //1
                "mnc",        //2
                "type"           //3
        },null,null,"name ASC");

        if(c==null)             //相当于判断游标是否存在
        {
            return null;
        }


        c.moveToFirst();//移动游标
        //循环遍历整个游标
        while(!c.isAfterLast())
        {
            String type =  c.getString(3);  //移动指针索引位置对应的值
            if(type==null || type.contains("default")==false)
            {
                c.moveToNext();
                continue;
            }
            String mcc =  c.getString(1);
            String mnc =  c.getString(2);
            if(curMccMnc.equals(mcc+mnc)==false)
            {
                c.moveToNext();
                continue;
            }
            selectApnId=c.getString(0);
            if(selectApnId!=null)
                break;
            c.moveToNext();
        }
        c.close();
        return selectApnId;
    }


    /**
     * Reads every preferred row, logging its mcc, mnc and name, and compares it with the SIM
     * operator code.
     */
    private boolean isApnRight()
    {
        boolean isRight=false;
        //检测首选APN是否与当前SIM卡匹配
        Uri PREFERAPN_URL = Uri.parse("content://telephony/carriers/preferapn");
        ContentResolver cr=mContext.getContentResolver();
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneManager==null)
            return false;
        String curMccMnc = phoneManager.getSimOperator();
        if(curMccMnc==null)
            return false;
        Cursor c = mContext.getContentResolver().query(PREFERAPN_URL, new String[]{
                "_id",             //0
                "mcc",        //1
                "mnc",        //2
                "name"           //3
        },null,null,"name ASC");
        if(c==null)             //相当于判断游标是否存在
        {
            return false;
        }
        c.moveToFirst();//移动游标
        //循环遍历整个游标
        while(!c.isAfterLast())
        {
            String mcc =  c.getString(1);  //移动指针索引位置对应的值
            String mnc =  c.getString(2);
            String apnName = c.getString(3);
            Log.e(TAG,"apn mcc = "+mcc+" mnc = "+mnc+" name = "+apnName);
            // isRight becomes true if any preferred row matches the SIM operator, regardless of
            // the other rows. A preferred row of another operator is cleared.
            if(mcc==null || mnc==null || curMccMnc.equals(mcc+mnc)==false)
            {
                cr.delete(PREFERAPN_URL,c.getString(0),null);
            }else{
                isRight=true;
            }
            c.moveToNext();
        }
        c.close();


        return isRight;
    }

    /**
     * Called only when a preferred APN already exists, just before isApnRight.
     */
    private void setNetType()
    {
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneManager==null)
            return;
        phoneManager.setPreferredNetworkTypeToGlobal();
    }

    private boolean setCellNetType()
    {
        TelephonyManager phoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneManager==null)
        {
            Log.e(TAG,"get telephone manager is null");
            return false;
        }
        return false;
    }

    /**
     * Returns false when the manager is missing or no entry is of the mobile type.
     */
    private boolean isCellularConnected()
    {
        boolean isConnect=false;
        ConnectivityManager mManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mManager==null)
            return false;
        for(NetworkInfo info:mManager.getAllNetworkInfo()) {
            // Only the first mobile entry is inspected, because the loop breaks there whatever its
            // state.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE)
                continue;
            if(info.isConnected())
                isConnect=true;
            break;
        }
        return isConnect;
    }

    /**
     * Implemented in the serverControl library that the static block loads when the class is
     * initialised; only checkModeReset calls it.
     */
    public native void resetMode();
    static {
        System.loadLibrary("serverControl");
    }
}
