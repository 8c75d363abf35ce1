package com.welvatro.common.lib.eval;

import android.content.Context;

import org.json.JSONArray;

/**
 * An expression is a call, a JSONArray whose first element names it, or a plain value standing
 * for itself.
 */
public class Eval {
	private EvalHelper mHelper;
	private Context mContext;

	public Eval(EvalHelper helper) {
		this(helper, helper.mContext);
	}

	public Eval(EvalHelper helper, Context context) {
		mHelper = helper;
		mContext = context;
	}

	public Object eval(Object expr) {
		if (expr instanceof JSONArray) {
			return mHelper.eval((JSONArray) expr, mContext);
		}
		return expr;
	}

	public boolean boolValue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		return "true".equals(value);
	}
}
