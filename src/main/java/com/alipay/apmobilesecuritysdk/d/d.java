/*
 * Collects device attributes once into static sorted maps and serves them from that cache until it
 * is cleared. b_3 merges several sources, and later sources override earlier ones on duplicate
 * keys. a returns the merged map, b turns it into a sorted key=value string for a further call,
 * and the no-argument a drops the cache so the next call collects again. All entry points lock the
 * class, so nested calls re-enter the same lock.
 */
package com.alipay.apmobilesecuritysdk.d;

import android.content.Context;

import com.alipay.security.mobile.module.b.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 终端信息采集类.
 */
public final class d {

    /**
     * Merged result; null means nothing has been collected yet, which is what triggers collection.
     */
    private static Map<String, String> a_3 = null;
    /**
     * Intermediate map holding every source except the one merged last into a_3.
     */
    private static Map<String, String> b_4 = null;

    /**
     * 获取终端信息, 首次调用时执行采集.
     */
    public static synchronized Map<String, String> a(Context context,
                                                     Map<String, String> map) {
        // The map argument is only used when collecting; later calls ignore it until a() clears
        // the cache.
        if (a_3 == null) {
            b_3(context, map);
        }
        return a_3;
    }

    /**
     * 执行清空上一次采集的数据操作.
     */
    public static synchronized void a() {
        b_4 = (a_3 = null);
    }

    /**
     * 将终端信息按键排序拼接(跳过AC3)后交给处理方法, 返回其结果.
     */
    public static synchronized String b(Context context,
                                        Map<String, String> map) {
        a(context, map);
        Map<String, String> collected = a_3;
        String joined;
        if (collected == null) {
            joined = null;
        } else {
            StringBuffer buffer = new StringBuffer();
            List keys = new ArrayList(collected.keySet());
            // Natural string order, so "AD10" sorts before "AD2".
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);
                if (key != null && key.equals("AC3")) {
                    continue;
                }
                String str = (String) collected.get(key);
                // The separator is left out only at index 0, e.g. entries AD1=x and AD2=y give
                // "AD1=x&AD2=y".
                buffer.append((i == 0 ? "" : "&") + (key + "=") + str);
            }
            joined = buffer.toString();
        }
        return com.alipay.security.mobile.module.a.a.a(joined);
    }

    private static synchronized void b_3(Context context, Map<String, String> workSpaceMap) {
        b_4 = new TreeMap<String, String>();
        a_3 = new TreeMap<String, String>();
        // Order matters: c.a entries override b.a entries with the same key.
        b_4.putAll(b.a(context, workSpaceMap));
        b_4.putAll(c.a(context));

        // Alias of b_4, so the AD entries written through it land in b_4 and override earlier
        // sources.
        Map<String, String> workCopyMap2 = b_4;
        a_2 instance = a_2.a();
        Map<String, String> resultMapY = new HashMap<String, String>();
        resultMapY.put("AD1", a_2.a(context));
        resultMapY.put("AD2", a_2.b(context));
        resultMapY.put("AD3", a_2.c(context));
        resultMapY.put("AD5", a_2.d(context));
        resultMapY.put("AD6", a_2.e(context));
        resultMapY.put("AD7", a_2.f(context));
        resultMapY.put("AD8", a_2.g(context));
        resultMapY.put("AD9", a_2.h(context));
        resultMapY.put("AD10", a_2.i(context));
        resultMapY.put("AD11", a_2.b());
        resultMapY.put("AD12", instance.c());
        resultMapY.put("AD13", a_2.d());
        resultMapY.put("AD14", a_2.e());
        resultMapY.put("AD15", a_2.f());
        resultMapY.put("AD16", a_2.g());
        resultMapY.put("AD17", "");
        resultMapY.put("AD18", a_2.h());
        resultMapY.put("AD19", a_2.j(context));
        resultMapY.put("AD20", a_2.i());
        workCopyMap2.putAll(resultMapY);
        a_3.putAll(b_4);
        // Applied last, so these entries override any same-named key from b_4.
        a_3.putAll(a.a(context));
    }
}
