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
			// The command is read when the thread runs, not when it is built; args must match it:
			// 3 one string, 4 two strings, 5 a string and a Packet.
			switch(StreamManager.currentCommand)
			{
				case 1:
					StreamManager.access$2800();
					break;
				case 2:
					StreamManager.access$200();
					break;
				case 3:
					StreamManager.access$3200((String)args[0]);
					break;
				case 4:
					StreamManager.access$2900((String)args[0], (String)args[1]);
					break;
				case 5:
					StreamManager.access$3100((String)args[0], (Packet)args[1]);
					break;
				case 6:
					StreamManager.access$600();
					break;
			}
			// Runs after every command value, including unmatched ones.
			StreamManager.access$3000();
		}
	}
}
