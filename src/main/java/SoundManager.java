/*
 * Loads six WAV clips packed into one resource, decodes and splits them, and wraps each in a Sound
 * held in a static field. The constructor calls loadData once and then builds every Sound. Each
 * play method stops all six clips before starting its own.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {

	static Sound menuSound;
	static Sound hitSound;
	static Sound attackSound;
	static Sound effectSound;
	static Sound sparkSound;
	static Sound landingSound;
	
	/**
	 * Holds one WAV clip per sound: menu, hit, attack, effect, spark and landing, in that order.
	 */
	private byte[][] soundData = new byte[6][];
	
	public SoundManager(MIDlet midlet){
		try{
			// Index 0 selects the only size table, so the resource read is 20.png.
			soundData = loadData(0);
			landingSound = createSound(soundData[5],Sound.FORMAT_WAV);
			sparkSound = createSound(soundData[4],Sound.FORMAT_WAV);
			effectSound = createSound(soundData[3],Sound.FORMAT_WAV);
			attackSound = createSound(soundData[2],Sound.FORMAT_WAV);
			hitSound = createSound(soundData[1],Sound.FORMAT_WAV);
			menuSound = createSound(soundData[0],Sound.FORMAT_WAV);						
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads totalSizes[index] bytes, subtracting 5 from each, then copies consecutive runs of the
	 * listed sizes into separate arrays; the six sizes sum to 20364.
	 */
	protected byte[][] loadData(int index) {
		
		int baseIndex = 20;
		int[] totalSizes = { 20364};
                int[][] partSizes = { { 3358, 3362, 3180, 3388, 3544, 3532 } };
                byte[][] parts = new byte[partSizes[index].length][];
                int offset = 0;
                byte[] buffer = new byte[totalSizes[index]];
                InputStream in;
		try
		{
                  in = getClass().getResourceAsStream("/" + (index + baseIndex) + ".png");
			// stored bytes are shifted up by 5
			for (int i = 0; i < totalSizes[index]; i++)
			{
				// The byte cast keeps the low 8 bits, so a read value of 3 is stored as -2.
				buffer[i] = ((byte)(in.read() - 5));
			}
                        // split the buffer into one chunk per sound
                        for (int j = 0; j < partSizes[index].length; j++)
			{
                            parts[j] = new byte[partSizes[index][j]];
                            System.arraycopy(buffer, offset, parts[j], 0, partSizes[index][j]);
                            
                            // Part j starts at the sum of earlier sizes, e.g. part 2 starts at
                            // 3358 + 3362 = 6720.
                            offset += partSizes[index][j];
			}
			in.close();
			// Dropping the whole buffer before collection lets its memory be reclaimed while the
			// six parts stay referenced.
			buffer = null;
			in = null;
			System.gc();
			Thread.yield();
			return parts;
		}
		catch (Exception e)
		{
			System.out.println("createSound:" + (index + baseIndex) + ".png");
			e.printStackTrace();
		}
		// On failure, parts holds any chunks already copied and null for the rest.
		return parts;
	}
	
	public static Sound createSound(byte[] data, int format)
	throws Exception
	{
		return new Sound(data, format);
	}
	
	public void stopAll(){
		menuSound.stop();
		hitSound.stop();
		attackSound.stop();
		effectSound.stop();
		sparkSound.stop();
		landingSound.stop();
	}
	
	public void playSparkSound(){
		stopAll();
		play(sparkSound);
	}
	
	public void playMenuSound(){
		stopAll();
		play(menuSound);
	}
	
	public void playHitSound(){
		stopAll();
		play(hitSound);
	}
	
	public void playAttackSound(){
		stopAll();
		play(attackSound);
	}

	public void playEffectSound(){
		stopAll();
		play(effectSound);
	}

	public void playLandingSound(){
		stopAll();
		play(landingSound);
	}

	
	/**
	 * Starts the clip for one play only when it is not already playing.
	 */
	public void play(Sound sound){
		if (sound.getState() != Sound.SOUND_PLAYING)
        sound.play(1);
	}
}
