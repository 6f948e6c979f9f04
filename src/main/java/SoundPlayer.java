/*
 * Plays one sound at a time from resources /a<id>.mid or /a<id>.amr through the MIDP media API.
 * play stops the current player, then starts a thread that builds the new player, swaps it in
 * under the object lock, sets volume level 100 and starts it. stop, also synchronized, closes and
 * clears the current player. Sound 40 loops, while sound 9 and calls made while the static enabled
 * flag is false do nothing.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	public Player player;

	public boolean looping;

	public static int currentSound;

	public int[] midiIds;

	public static boolean enabled;

	public Thread thread;

	public static int pending;

	public int volumeLevel;

	public SoundPlayer()
	{
		player = null;
		midiIds = new int[] { 4, 5, 9, 11, 13, 14, 21, 25, 26, 29, 40, 43, 44, 46, 47, 48, 49, 50, 51 };
	}

	public final synchronized void stop()
	{
		try
		{
			if (player == null)
			{
				return;
			}
			player.stop();
			// The player is closed and cleared so the next play builds a new one; a failure here
			// is only printed.
			player.close();
			player = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void play(int soundId, boolean pan)
	{
		if (soundId == 9)
		{
			return;
		}
		if (!SoundPlayer.enabled)
		{
			return;
		}
		try
		{
			stop();
			if (soundId == 40)
			{
				looping = true;
			}
			else
			{
				looping = false;
			}
			// The thread reads this static when it runs to choose the file, so it is set before
			// start.
			SoundPlayer.currentSound = soundId;
			thread = new Thread()
			{
				public boolean type;

				public void run()
				{
					try
					{
						// Sounds listed in midiIds are MIDI files, the rest are AMR
						for (int i = 0; i < 19; i++)
						{
							if (SoundPlayer.currentSound == midiIds[i])
							{
								type = true;
							}
						}
						Player player = null;
						if (type)
						{
							player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/a").append(SoundPlayer.currentSound).append(".mid").toString()), "audio/midi");
						}
						else
						{
							player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/a").append(SoundPlayer.currentSound).append(".amr").toString()), "audio/amr");
						}
						// A player that an earlier play call's thread set meanwhile is closed first.
						synchronized (SoundPlayer.this)
						{
							stop();
							SoundPlayer.this.player = player;
						}
						SoundPlayer.this.player.realize();
						SoundPlayer.this.player.prefetch();
						if (SoundPlayer.this.player == null) {
							return;
						}
						VolumeControl volume = (VolumeControl) ((Controllable) SoundPlayer.this.player).getControl("VolumeControl");
						volume.setLevel(100);
						if (SoundPlayer.this.player != null)
						{
							if (looping)
							{
								// A loop count of -1 repeats until the player is stopped.
								SoundPlayer.this.player.setLoopCount(-1);
							}
							else
							{
								SoundPlayer.this.player.setLoopCount(1);
							}
							SoundPlayer.this.player.start();
						}
					}

					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			};
			thread.start();
		}
		catch (Exception ex)
		{

			ex.printStackTrace();
		}
	}

	public final void vibrate(int period)
	{
		// Vibration happens only when the options screen's vibrate value is 1; the period goes
		// straight to Display.vibrate in milliseconds.
		if (OptionsScreen.vibrate != 1)
		{
			return;
		}
		FkFk5.instance.display.vibrate(period);
	}
}
