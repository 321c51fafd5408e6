/*
 * Finds the phone's country as a two-letter ISO code and looks up its calling code in the packed
 * COUNTRY_CODES string. The country comes from the SIM, then the network, then the default locale,
 * each used only when the one before is empty. The lookup splits the string on commas on each call
 * and returns the number after the first pair whose prefix matches.
 */
package com.torrelin.baselib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Phone information.
 */
public class PhoneUtils {

    /**
     * ISO country code and international calling code, "ISO:code" pairs.
     */
    private static final String COUNTRY_CODES =
            "US:1,CA:1,PR:1,DO:1,JM:1,TT:1,BS:1,BB:1,EG:20,ZA:27,GR:30,NL:31,BE:32,FR:33,ES:34,HU:36,"
            + "IT:39,RO:40,CH:41,AT:43,GB:44,DK:45,SE:46,NO:47,PL:48,DE:49,PE:51,MX:52,CU:53,AR:54,"
            + "BR:55,CL:56,CO:57,VE:58,MY:60,AU:61,ID:62,PH:63,NZ:64,SG:65,TH:66,RU:7,KZ:7,JP:81,"
            + "KR:82,VN:84,CN:86,TR:90,IN:91,PK:92,AF:93,LK:94,MM:95,IR:98,MA:212,DZ:213,TN:216,"
            + "LY:218,GM:220,SN:221,ML:223,GN:224,CI:225,BF:226,NE:227,TG:228,BJ:229,MU:230,LR:231,"
            + "SL:232,GH:233,NG:234,TD:235,CF:236,CM:237,CV:238,GA:241,CG:242,CD:243,AO:244,SC:248,"
            + "SD:249,RW:250,ET:251,SO:252,DJ:253,KE:254,TZ:255,UG:256,BI:257,MZ:258,ZM:260,MG:261,"
            + "RE:262,ZW:263,NA:264,MW:265,LS:266,BW:267,SZ:268,KM:269,SS:211,ER:291,AW:297,FO:298,"
            + "GL:299,GI:350,PT:351,LU:352,IE:353,IS:354,AL:355,MT:356,CY:357,FI:358,BG:359,LT:370,"
            + "LV:371,EE:372,MD:373,AM:374,BY:375,AD:376,MC:377,SM:378,UA:380,RS:381,ME:382,XK:383,"
            + "HR:385,SI:386,BA:387,MK:389,CZ:420,SK:421,LI:423,BZ:501,GT:502,SV:503,HN:504,NI:505,"
            + "CR:506,PA:507,HT:509,BO:591,GY:592,EC:593,PY:595,SR:597,UY:598,BN:673,PG:675,FJ:679,"
            + "HK:852,MO:853,KH:855,LA:856,BD:880,TW:886,MV:960,LB:961,JO:962,SY:963,IQ:964,KW:965,"
            + "SA:966,YE:967,OM:968,PS:970,AE:971,IL:972,BH:973,QA:974,BT:975,MN:976,NP:977,TJ:992,"
            + "TM:993,AZ:994,GE:995,KG:996,UZ:998";

    /**
     * International calling code of the phone's country (SIM, then network, then locale); 1 when
     * the country is not known.
     */
    public static int getCountryCallingCode(Context context) {
        // Stays null when there is no telephony service, which sends the lookup to the locale.
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            // A phone without a SIM usually reports an empty SIM country, so the network's country
            // is tried next.
            if (TextUtils.isEmpty(iso)) {
                iso = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            // Locale.getCountry gives an empty string, not null, for a locale without a country,
            // so iso is never null below.
            iso = Locale.getDefault().getCountry();
        }
        // TelephonyManager reports lower-case codes such as "gb", hence the upper-casing; the
        // colon makes the whole code match, so "GB:" finds "GB:44" and returns 44.
        String key = iso.toUpperCase(Locale.US) + ":";
        for (String pair : COUNTRY_CODES.split(",")) {
            if (pair.startsWith(key)) {
                // Shared codes such as US:1 and CA:1 are harmless, because only the number after
                // the colon is returned.
                return Integer.parseInt(pair.substring(key.length()));
            }
        }
        // Also reached when the country is empty, since no pair starts with a bare ":".
        return 1;
    }
}
