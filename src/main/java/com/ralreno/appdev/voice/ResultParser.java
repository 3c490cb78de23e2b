/*
 * Joins the first candidate word of each entry in a dictation result's ws array into one string.
 * On malformed JSON the exception is printed and the text gathered so far is returned, so a bad
 * first entry yields an empty string.
 */
package com.ralreno.appdev.voice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 听写结果解析：一条结果（JSON）中各词的第一个候选词（ws[i].cw[0].w）依次相连
 */
public class ResultParser {

    public static String parseResultText(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
