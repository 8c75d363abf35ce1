package com.welvatro.common.lib.eval;

import android.content.Context;

import com.welvatro.util.Log;

import org.json.JSONArray;

/**
 * The calls common to every helper; subclasses handle their own and hand the rest here.
 */
public class EvalHelper {
	public static final String LOG_ID = "common.lib.EvalHelper";
	protected Context mContext;

	public Object eval(JSONArray spec, Context ctx) {
		Log.w(LOG_ID, "eval: unknown call " + spec.toString());
		return null;
	}
}
