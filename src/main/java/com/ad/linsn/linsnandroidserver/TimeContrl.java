/*
 * Reads and sets the system clock from commands shaped key{year.month.day+hour:minute:second},
 * where the key picks automatic time (a), manual time (h) or a plain set (s). The h and s keys
 * switch the clock to 24-hour format. They then apply the time and then the date, each through
 * AlarmManager.setTime starting from the current clock. getDateAndTime returns the same date+time
 * shape. setDateAndTime is synchronized, so two commands cannot interleave their settings changes.
 */
package com.ad.linsn.linsnandroidserver;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimeContrl {
    private Context mcontext = null;

    public TimeContrl(Context c) {
        mcontext = c;
    }

    public synchronized String setDateAndTime(String s) {
        String status = "error command";
        // The text before the first '{' is the key. A command with no '{' makes substring throw.
        String param = s.substring(0, s.indexOf("{"));
        switch (param) {
            case "a":
                if(!isAutoTime()){
                    return setAutoTime(true) ? "ok" : "error";
                }
                // 已是自动时间
                return "ok";
            case "h":
                // Automatic time is switched off, then a date and time given with it are set
                if(isAutoTime()){
                    if(!setAutoTime(false))
                        return "error";
                    status = "ok";
                }
            // s arrives here directly and h by fall-through. For s, status stays "error command"
            // until a date and time are applied. For h, status is already "ok" if automatic time
            // was on.
            case "s":
                if(!is24Hours()){
                    set24Hours(true);
                }
                break;
            default:
                return " error command";
        }

        // A missing '}' makes substring throw.
        String str = s.substring(s.indexOf("{") + 1, s.indexOf("}"));

        // Without a '+', the command only switches settings. So "s{}" returns "error command", and
        // "h{}" returns "ok" only when it turned automatic time off.
        if (!str.isEmpty() && str.contains("+")) {
           // For s, automatic time is switched off as well, so network time does not overwrite the
           // value set below.
           if(isAutoTime()){
               setAutoTime(false);
           }
        } else {
            return status;
        }

        String time = str.substring(str.indexOf("+") + 1, str.length());
        String date = str.substring(0, str.indexOf("+"));

        if(time.isEmpty() || date.isEmpty()){
            return status;
        }

        // The time is set before the date. A failed time parse skips the date through
        // short-circuiting.
        if (setTime(time) && setDate(date)) {
            status = "ok";
        } else {
            status = "error";
        }
        return status;
    }

    public String getDateAndTime() {
        if(!is24Hours()){
            set24Hours(true);
        }
        return getDate() + "+" + getTime();
    }

    private String getDate() {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // Calendar months start at 0, hence the +1. Fields are not zero-padded, so 9:05:03 becomes
        // "9:5:3".
        return year + "." + (month + 1) + "." + day;
    }

    private String getTime() {

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        return hour + ":" + minute + ":" + second;
    }

    /**
     * Needs exactly two dots. A field outside its range (year 1911 to 3000, month 1 to 12, day 1
     * to 31) is skipped, and the current value is kept instead of failing. A non-numeric field
     * throws NumberFormatException. The lenient Calendar rolls day 31 of a 30-day month into the
     * next month.
     */
    private boolean setDate(String s) {

        int num = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '.') {
                num++;
            }
        }

        if (num != 2)
            return false;

        String str;
        int a;

        Calendar calendar = Calendar.getInstance();

        a = Integer.valueOf(s.substring(0, s.indexOf(".")));
        if ((a >= 1911) && (a <= 3000)) {
            calendar.set(Calendar.YEAR, a);
        }

        str = s.substring(s.indexOf(".") + 1, s.length());

        a = Integer.valueOf(str.substring(0, str.indexOf(".")));
        if ((a <= 12) && (a != 0)) {
            calendar.set(Calendar.MONTH, a - 1);
        }

        a = Integer.valueOf(str.substring(str.indexOf(".") + 1, str.length()));
        if ((a <= 31) && (a != 0)) {
            calendar.set(Calendar.DATE, a);
        }

        long when = calendar.getTimeInMillis();
        // The new time is applied only if its seconds since the epoch stay below
        // Integer.MAX_VALUE.
        if (when / 1000 < Integer.MAX_VALUE) {
            AlarmManager am = ((AlarmManager) mcontext
                    .getSystemService(Context.ALARM_SERVICE));
            if (am == null)
                return false;
            am.setTime(when);
            return true;
        }
        return false;
    }

    /**
     * Needs exactly two colons. Out-of-range fields keep the current value. Hour 24 is accepted,
     * and the lenient Calendar turns it into hour 0 of the next day. Milliseconds are zeroed, so
     * the clock lands on a whole second.
     */
    private boolean setTime(String s) {

        int num = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ':') {
                num++;
            }
        }

        if (num != 2)
            return false;

        String str;
        int a;

        Calendar calendar = Calendar.getInstance();

        a = Integer.valueOf(s.substring(0, s.indexOf(":")));
        if ((a <= 24) && (a >= 0)) {
            calendar.set(Calendar.HOUR_OF_DAY, a);
        }

        str = s.substring(s.indexOf(":") + 1, s.length());

        a = Integer.valueOf(str.substring(0, str.indexOf(":")));
        if ((a <= 59) && (a >= 0)) {
            calendar.set(Calendar.MINUTE, a);
        }

        a = Integer.valueOf(str.substring(str.indexOf(":") + 1, str.length()));
        if ((a <= 59) && (a >= 0)) {
            calendar.set(Calendar.SECOND, a);
        }

        calendar.set(Calendar.MILLISECOND, 0);

        long when = calendar.getTimeInMillis();

        if (when / 1000 < Integer.MAX_VALUE) {
            AlarmManager am = ((AlarmManager) mcontext
                    .getSystemService(Context.ALARM_SERVICE));
            if (am == null)
                return false;
            am.setTime(when);
            return true;
        }
        return false;
    }

    private boolean is24Hours(){
        return DateFormat.is24HourFormat(mcontext);
    }

    private void set24Hours(boolean isAlter){
        String timeFormatString = isAlter ? "24" : "12";
        // Writes "24" or "12" to the system 12/24-hour setting that is24Hours reads.
        Settings.System.putString(mcontext.getContentResolver(), Settings.System.TIME_12_24,timeFormatString);
    }

    private boolean isAutoTime(){
        try {
            // A missing setting is treated as automatic time off.
            return Settings.Global.getInt(mcontext.getContentResolver(), Settings.Global.AUTO_TIME)>0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean setAutoTime(boolean isAutoTime){
        // Returns whether the settings provider accepted the write.
        return Settings.Global.putInt(mcontext.getContentResolver(), Settings.Global.AUTO_TIME, isAutoTime?1:0);
    }

    private void setAutoZone(boolean isAutoZone){
        Settings.Global.putInt(mcontext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, isAutoZone?1:0);
    }
}
