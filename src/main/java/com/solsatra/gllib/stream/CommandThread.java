/*
 * Runs the CloudStorage operation chosen by CloudStorage.currentCommand on its own thread, then
 * calls CloudStorage.finish, but only when RenderConfig.useVoice is set.
 */
package com.solsatra.gllib.stream;

import com.solsatra.gllib.render.RenderConfig;

final class CommandThread extends Thread
{
	private Object[] args;

	public CommandThread(Object[] _args) {
	  args = _args; }

	@Override
	public final void run()
	{
		if(RenderConfig.useVoice) {
			// The command code is read when the thread runs, not when it is built. args must hold
			// the strings and the Packet that cases 3 to 5 cast. Any other code runs nothing but
			// still reaches finish.
			switch(CloudStorage.currentCommand)
			{
				case 1:
					CloudStorage.runUpload();
					break;
				case 2:
					CloudStorage.runFileList();
					break;
				case 3:
					CloudStorage.runLatest((String)args[0]);
					break;
				case 4:
					CloudStorage.runKeyLoad((String)args[0], (String)args[1]);
					break;
				case 5:
					CloudStorage.runFileLoad((String)args[0], (Packet)args[1]);
					break;
				case 6:
					CloudStorage.runFlush();
					break;
			}
			CloudStorage.finish();
		}
	}
}
