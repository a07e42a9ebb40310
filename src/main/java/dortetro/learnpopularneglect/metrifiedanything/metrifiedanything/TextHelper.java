/*
 * Static helpers that join strings, append to StringBuilders and build small values such as a Pair
 * or a billing result; no method keeps state between calls.
 */
package dortetro.learnpopularneglect.metrifiedanything.metrifiedanything;

import androidx.fragment.app.Fragment;

import android.util.Pair;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 字符串拼接等辅助方法
 */
public class TextHelper {

    public static StringBuilder concatToBuilder(String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(suffix);
    }

    /**
     * Adds element to the raw list, then returns a new Pair built from a and b, so the returned
     * pair is not the one that was added.
     */
    public static Pair<String, String> addAndCreateEntry(List list, Pair<String, String> element, String a, String b) {
        list.add(element);
        return new Pair<>(a, b);
    }

    /**
     * Builds a fresh BillingResult that carries the given response code and debug message.
     */
    public static BillingResult buildBillingResult(int code, String msg) {
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(code);
        builder.setDebugMessage(msg);
        return builder.build();
    }

    public static String concatWithNumber(String prefix, int number) {
        return prefix + number;
    }

    /**
     * String concatenation uses the fragment's toString() text between prefix and suffix, and a
     * null fragment becomes "null".
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatTwo(String str1, String str2) {
        return str1 + str2;
    }

    public static String concatThree(String str1, String str2, String str3) {
        return str1 + str2 + str3;
    }

    /**
     * Appends to the caller's builder in place, so the builder still holds both strings after its
     * full text is returned.
     */
    public static String appendTwoToBuilder(StringBuilder builder, String str1, String str2) {
        builder.append(str1);
        builder.append(str2);
        return builder.toString();
    }

    public static String appendParserDescription(XmlPullParser parser, StringBuilder builder, String str) {
        builder.append(parser.getPositionDescription());
        builder.append(str);
        return builder.toString();
    }

    public static StringBuilder newBuilderWith(String text) {
        return new StringBuilder().append(text);
    }
}
