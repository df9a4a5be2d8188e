/*
 * Watches Ethernet state broadcasts and falls back to a fixed static IP when a state 1 broadcast
 * is not followed by another one. startMonitor opens eth0's operstate file and registers the
 * receiver, and DestroyRec closes the file and unregisters it. State 1 starts an EthernetSet
 * thread, which waits for a further broadcast or a set IP before applying the static address.
 * State 0 reads operstate, and when it reads "down" after a static setup, it clears the flags so
 * that the fallback can run again.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.EthernetManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EthernetConnectDO {
    private EthernetManager ethernetManager;
    private final String TAG="EthernetConnectDirectly";
    private Context mcontext=null;
    /**
     * Set true by state 0 and 2 broadcasts and reset to false at the start of each EthernetSet
     * run; written through the synchronized setter but read directly by the thread.
     */
    private boolean newBroad=false;
    private RecvNetStateChange recvNetStateChange;
    private boolean isDirected=false;
    private boolean newConnected=false;
    /**
     * Public, and read in the EthernetSet wait loop; here it is only cleared, when the link goes
     * down after a static setup.
     */
    public boolean ipSetted=false;
    FileInputStream is;

    public EthernetConnectDO(Context context,EthernetManager manager)
    {
        ethernetManager =manager;
        mcontext=context;
    }

    public void startMonitor()
    {
        try {
             is = new FileInputStream("/sys/class/net/eth0/operstate");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        IntentFilter filter=new IntentFilter();
        filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        recvNetStateChange = new RecvNetStateChange();
        mcontext.registerReceiver(recvNetStateChange,filter);
    }

    private class EthernetSet extends Thread
    {
        @Override
        public void run()
        {
            Log.e(TAG,"EthernetSet start run");
            if(isDirected || newConnected)
                return;
            setNewBroad(false);
            // wait up to 6 s for a new state broadcast before falling back to a static IP
            for(int i=0;i<12;i++)
            {
                if(newBroad || ipSetted)
                    return;
                Utils.msDelay(500);
            }
            // A connect state of 2 at the end of the wait also skips the static setup.
            if(ethernetManager.getEthernetConnectState()==2)
                return;
            setEthernetStaticIP();
        }
    }


    private class RecvNetStateChange extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            int  state = intent.getIntExtra("ethernet_state", -1);
            if (state== 2) {
                setNewBroad(true);
            } else if(state == 1) {
                new EthernetSet().start();
            } else if(state == 0){
                setNewBroad(true);
                // Reopens the file when startMonitor could not open it.
                if(is==null)
                {
                    openFile();
                }
                if(is!=null && isDisconnected() && isDirected)
                {
                    isDirected=false;
                    newConnected=false;
                    ipSetted=false;
                }
            }
        }
    }

    private void setEthernetStaticIP()
    {
        // isDirected is set before EthernetMa is built, so later EthernetSet threads return at
        // once.
        if(ethernetManager.getEthernetConnectState()==2 || isDirected==true)
            return;
        Log.e(TAG,"set ethernet static ip");
        isDirected=true;
        newConnected=true;
        EthernetMa ethernetMa = new EthernetMa(mcontext,ethernetManager);
        // Passes address, mask and gateway as one string, joined with '+', for EthernetMa to
        // parse.
        ethernetMa.analysisStrAndSetIP("192.168.0.8"+"+"+"255.255.255.0"+"+"+"192.168.0.1");
    }

    private synchronized void setNewBroad(boolean state)
    {
        newBroad=state;
    }

    public void DestroyRec()
    {
        if(is!=null)
        {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(recvNetStateChange!=null)
        {
            mcontext.unregisterReceiver(recvNetStateChange);
            recvNetStateChange=null;
        }
    }
    private void openFile()
    {
        try {
            if(is!=null)
                is.close();
            is = new FileInputStream("/sys/class/net/eth0/operstate");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isDisconnected()
    {
        int readRet=0;
        byte[] buffer = new byte[5];
        try {
            // Each call reads the current state from the start of the file. If the read throws,
            // readRet stays 0 and the call reports not disconnected.
            is.getChannel().position(0);
            readRet  = is.read(buffer,0,4 );
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A negative count means end of stream; a fresh stream is opened for the next call.
        if(readRet<0){
            openFile();
            return false;
        }
        if(readRet==0)
        {
            return false;
        }
        // Compares the first four bytes with "down". A file reading "up" plus a newline gives
        // readRet 3, and the string is not "down".
        String isValue = new String(buffer,0,4);
        if(isValue.equals("down"))
        {
            return true;
        }
        return false;
    }
}
