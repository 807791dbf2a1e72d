/*
 * Formats a millisecond count as mm:ss after rounding to the nearest second.
 */
package com.teltario.microfilm.util;

public class TimeFormat {

    public static String msecToTimeFormat(int value){
        // 59500 ms rounds to 60 s and prints 01:00; minutes are not wrapped into hours, so 3600000
        // ms prints 60:00.
        int resultint = Math.round(value/1000f);
        String retStr ="";
        if(resultint>=60){
            int minutes = resultint/60;
            if(minutes<10){
                retStr += "0"+String.valueOf(minutes)+":";
            }else{
                retStr += String.valueOf(minutes)+":";
            }
            int seconds = resultint%60;
            if(seconds<10){
                retStr += "0"+String.valueOf(seconds);
            }else{
                retStr += String.valueOf(seconds);
            }
        }else{
            // Under a minute the minutes part is always 00, so 1499 ms gives 00:01.
            retStr += "00:";
            int seconds = resultint%60;
            if(seconds < 10){
                retStr += "0"+String.valueOf(seconds);
            }else{
                retStr += String.valueOf(seconds);
            }
        }

        return retStr;
    }

}
