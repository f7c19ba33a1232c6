/*
 * Stand-in for the lunar-calendar lookup (nongli.php at lunar.example, HTTP on 127.0.0.1:80, started by
 * ApiServer.start()): n_year, n_month, n_day name a lunar date; the reply gives it and its solar date
 * under item0, worked out by cn.6tail:lunar. A lunar date that doesn't exist gives a reply without item0.
 */
package stubs;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class NongliServer {

    /** For tests: while a lunar day is set here, its lookups wait, so that their replies come after later ones. */
    public static volatile String heldDay;

    static JSONObject lookup(Map<String, String> p) {
        while (p.get("n_day").equals(heldDay)) LockSupport.parkNanos(10_000_000);
        // cn.6tail:lunar keeps its caches in plain HashMaps: one thread at a time uses it, here and in ApiServer
        synchronized (ApiServer.class) {
            try {
                Lunar lunar = Lunar.fromYmd(Integer.parseInt(p.get("n_year")), Integer.parseInt(p.get("n_month")), Integer.parseInt(p.get("n_day")));
                Solar solar = lunar.getSolar();
                return new JSONObject().put("item0", new JSONObject()
                        .put("nongli", "农历" + lunar.toString())
                        .put("gongli", "公历" + solar.getYear() + "年" + solar.getMonth() + "月" + solar.getDay() + "日 星期" + solar.getWeekInChinese())
                        .put("nongli_info", lunar.getYearInGanZhi() + "年 属" + lunar.getYearShengXiao())
                        .put("year", solar.getYear()).put("month", solar.getMonth()).put("day", solar.getDay()));
            } catch (IllegalArgumentException | JSONException e) {
                return new JSONObject();
            }
        }
    }
}
