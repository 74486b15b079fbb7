/*
 * Maps a vehicle's status text to one of four car drawables and its compass-direction text to a
 * rotation angle in degrees.
 */
package com.galvonex.its.act.util;

import com.galvonex.its.act.R;

public class EfmsUtil {
    private static final String tag = "util.EfmsUtil";

    /**
     * 取得車輛Resource Id
     *
     * @param Status 車輛狀態
     * @return 車輛圖示Resource Id
     */
    public static int getCarResource(String Status) {

        // The checks run in a fixed order and the first match wins, using substring tests rather
        // than equality: any of the seven listed keywords gives car_online_0; otherwise 熄火, 解除告警
        // or 檢測回報 gives car_offline_0; otherwise 逾時停留 or 怠速 gives car_idle_0; anything else,
        // including an empty string, gives car_event_0. For example, "熄火怠速" gives the offline icon
        // because the offline test runs before the idle one. A null Status throws
        // NullPointerException.
        return Status.indexOf("作業") == -1 &&
                Status.indexOf("值勤中") == -1 &&
                Status.indexOf("待命") == -1 &&
                Status.indexOf("休息") == -1 &&
                Status.indexOf("發動") == -1 &&
                Status.indexOf("出勤") == -1 &&
                Status.indexOf("退勤") == -1 ? (Status.indexOf("熄火") == -1 &&
                Status.indexOf("解除告警") == -1 &&
                Status.indexOf("檢測回報") == -1 ?
                (Status.indexOf("逾時停留") == -1 &&
                        Status.indexOf("怠速") == -1 ?
                        R.drawable.car_event_0 :
                        R.drawable.car_idle_0) : R.drawable.car_offline_0) : R.drawable.car_online_0;
    }

    /**
     * 取得車輛方位
     *
     * @param Direction 車輛方位
     * @return 角度
     */
    public static int getCarDirection(String Direction) {
        // Only exact matches count. The angle rises by 45 degrees clockwise from 東北 = 45 to 西北 =
        // 315, and any other text, including 北 or an unknown value, falls through to 0. A null
        // Direction throws NullPointerException.
        return Direction.equals("東北") ? 45 : (Direction.equals("東") ? 90 : (Direction.equals("東南") ? 135 : (Direction.equals("南") ? 180 : (Direction.equals("西南") ? 225 : (Direction.equals("西") ? 270 : (Direction.equals("西北") ? 315 : 0))))));
    }

}
