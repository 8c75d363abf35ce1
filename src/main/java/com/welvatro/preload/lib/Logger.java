/*
 * Process-wide singleton that, once init is called, holds a context and the ActionHandler through
 * which a target is given a JSONArray of actions.
 */
package com.welvatro.preload.lib;

import android.content.Context;

import org.json.JSONArray;

public class Logger {
	public static final Logger inst = new Logger();

	private Context mContext;
	private ActionHandler mActionHandler;

	public void init(Context ctx, ActionHandler actionHandler) {
		mContext = ctx;
		mActionHandler = actionHandler;
	}

	public interface ActionHandler {
		public void doActions(String target, JSONArray actions);
	}
}
