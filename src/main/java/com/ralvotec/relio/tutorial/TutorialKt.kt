/*
 * Null-tolerant JSONArray readers: a null array gives an empty list, otherwise one item per index.
 */
@file:JvmName("TutorialKt")

package com.ralvotec.relio.tutorial

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.jsonObjects(): List<JSONObject> =
    if (this == null) emptyList() else List(length()) { getJSONObject(it) }

fun JSONArray?.jsonStrings(): List<String> =
    if (this == null) emptyList() else List(length()) { getString(it) }
