// Stand-in for the handset's Nokia sound API (not served by any registry). The speaker is a
// device and is not rebuilt: no audio comes out, but the state is real. getState() answers 0
// while the clip plays (its length, read from the WAV header, times the loops; 0 loops repeat
// until stop()) and 1 once it is stopped; the listener hears each change.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_WAV = 1;

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private long lengthMillis;
	private int state = STOPPED;
	private int plays;
	private SoundListener listener;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	/**
	 * Reads the clip's length from the RIFF chunks: the byte rate in "fmt " and the size of
	 * "data".
	 */
	public void init(byte[] data, int type)
	{
		// The type argument is never read: every array is parsed as WAV, where Nokia's class
		// rejects a type it does not support.
		long byteRate = 0;
		long dataSize = 0;
		for (int at = 12; at + 8 <= data.length; )
		{
			String id = new String(data, at, 4);
			long size = littleEndian(data, at + 4);
			if (id.equals("fmt ") && at + 20 <= data.length)
			{
				byteRate = littleEndian(data, at + 16);
			}
			else if (id.equals("data"))
			{
				dataSize = size;
				break;
			}
			at += 8 + size + (size & 1);
		}
		lengthMillis = byteRate == 0 ? 0 : dataSize * 1000 / byteRate;
	}

	private static long littleEndian(byte[] data, int at)
	{
		return (data[at] & 0xFFL) | (data[at + 1] & 0xFFL) << 8 | (data[at + 2] & 0xFFL) << 16 | (data[at + 3] & 0xFFL) << 24;
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	public synchronized void play(int loops)
	{
		final int play = ++plays;
		changeState(PLAYING);
		if (loops == 0)
		{
			return;
		}
		final long length = lengthMillis * loops;
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(length);
				}
				catch (InterruptedException e)
				{
				}
				end(play);
			}
		}.start();
	}

	private synchronized void end(int play)
	{
		if (play == plays)
		{
			changeState(STOPPED);
		}
	}

	public synchronized void stop()
	{
		plays++;
		changeState(STOPPED);
	}

	public synchronized int getState()
	{
		return state;
	}

	private void changeState(int newState)
	{
		if (state != newState)
		{
			state = newState;
			if (listener != null)
			{
				listener.soundStateChanged(this, newState);
			}
		}
	}
}
