/*
 * Runs shell commands through su, logs their output and returns their exit status.
 */
package com.welvatro.preload.lib;

import com.welvatro.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellCommand {
	private static final String LOG_ID = "ShellCommand";

	public final Shell su = new Shell("su");

	public class Shell {
		private String mShell;

		Shell(String shell) {
			mShell = shell;
		}

		public int runWaitFor(String cmd) {
			return runWaitFor(cmd, null);
		}

		// Runs cmd and waits for it; input, when given, is fed to the command's standard input.
		public int runWaitFor(String cmd, InputStream input) {
			try {
				// redirectErrorStream merges stderr into the output read below, so a single reader
				// drains everything and the process cannot stall on a full error pipe.
				Process p = new ProcessBuilder(mShell, "-c", cmd).redirectErrorStream(true).start();
				if (input != null) {
					ZipExpander.copyFile(input, p.getOutputStream());
				} else {
					// Closing stdin gives the command end of input at once.
					p.getOutputStream().close();
				}
				BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = out.readLine()) != null) {
					Log.i(LOG_ID, cmd + ": " + line);
				}
				return p.waitFor();
			} catch (Exception e) {
				Log.e(LOG_ID, cmd + ": " + e.toString());
				// -1 stands for any failure to start, feed, read or wait.
				return -1;
			}
		}
	}
}
