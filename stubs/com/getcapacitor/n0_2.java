/*
 * Stand-in for Cordova's config.xml parser: f(context) reads res/xml/config.xml when the app has
 * one, collecting its <preference> values in e and its <feature> plugin classes in b. This app
 * ships no config.xml, so both stay empty.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.res.XmlResourceParser;

import androidx.emoji2.text.d_2;

import java.util.ArrayList;

import l1.p_2;

import org.xmlpull.v1.XmlPullParser;

public class n0_2 {
    public final p_2 e = new p_2();
    public final ArrayList<String> b = new ArrayList<>();

    public void f(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            d_2.c("res/xml/config.xml is missing; no Cordova preferences or plugins");
            return;
        }
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("preference".equals(xml.getName())) {
                    e.b.put(xml.getAttributeValue(null, "name").toLowerCase(), xml.getAttributeValue(null, "value"));
                } else if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    b.add(xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception ex) {
            d_2.e("Error parsing config.xml", ex);
        }
    }
}
