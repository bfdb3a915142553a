// Stand-in for the Nokia phone API (com.nokia.mid.sound), which no registry serves. It hands the
// WAV bytes to MIDP's media Manager, so a machine with an audio line plays them. Where there is
// none, createPlayer throws, nothing plays and the state follows play() and stop(). It never
// throws into the game.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener
{
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private final byte[] data;
	private Player player = null;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int format)
	{
		this.data = data;
	}

	/**
	 * Plays the clip once; the game asks for one loop. MicroEmulator's player closes itself when
	 * it stops, so each play opens a new one.
	 */
	public void play(int loops)
	{
		this.state = SOUND_PLAYING;
		try
		{
			this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/x-wav");
			this.player.addPlayerListener(this);
			this.player.start();
		}
		catch (Exception e)
		{
			// no audio line: nothing plays
			this.player = null;
		}
	}

	public void stop()
	{
		this.state = SOUND_STOPPED;
		try
		{
			if (this.player != null)
			{
				this.player.stop();
			}
		}
		catch (Exception e)
		{
		}
		this.player = null;
	}

	public int getState()
	{
		return this.state;
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		if (player == this.player && PlayerListener.END_OF_MEDIA.equals(event))
		{
			this.state = SOUND_STOPPED;
		}
	}
}
