import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {

	static Sound sound0;
	static Sound sound1;
	static Sound sound2;
	static Sound sound3;
	static Sound sound4;
	static Sound sound5;
	
	/**
	 * Holds one WAV clip per sound, index matching the sound field number.
	 */
	private byte[][] soundData = new byte[6][];
	
	public SoundManager(MIDlet midlet){
		try{
			soundData = loadData(0);
			sound5 = createSound(soundData[5],Sound.FORMAT_WAV);
			sound4 = createSound(soundData[4],Sound.FORMAT_WAV);
			sound3 = createSound(soundData[3],Sound.FORMAT_WAV);
			sound2 = createSound(soundData[2],Sound.FORMAT_WAV);
			sound1 = createSound(soundData[1],Sound.FORMAT_WAV);
			sound0 = createSound(soundData[0],Sound.FORMAT_WAV);						
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only index 0 has sizes here; the resource name is index plus 20, so "/20.png".
	 */
	protected byte[][] loadData(int index) {
		
		int baseIndex = 20;
		int[] totalSizes = { 20364};
                // Part sizes sum to the total, 20364, so every byte is assigned to a clip.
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
				buffer[i] = ((byte)(in.read() - 5));
			}
                        // split the buffer into one chunk per sound
                        for (int j = 0; j < partSizes[index].length; j++)
			{
                            parts[j] = new byte[partSizes[index][j]];
                            System.arraycopy(buffer, offset, parts[j], 0, partSizes[index][j]);
                            
                            // Chunk j starts at the sum of earlier sizes, e.g. chunk 2 at 6720.
                            offset += partSizes[index][j];
			}
			in.close();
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
		// On failure the array is still returned; unfilled entries stay null.
		return parts;
	}
	
	public static Sound createSound(byte[] data, int format)
	throws Exception
	{
		return new Sound(data, format);
	}
	
	/**
	 * Stops every clip so only one sound plays at a time.
	 */
	public void stopAll(){
		sound0.stop();
		sound1.stop();
		sound2.stop();
		sound3.stop();
		sound4.stop();
		sound5.stop();
	}
	
	public void playSound4(){
		stopAll();
		play(sound4);
	}
	
	public void playSound0(){
		stopAll();
		play(sound0);
	}
	
	public void playSound1(){
		stopAll();
		play(sound1);
	}
	
	public void playSound2(){
		stopAll();
		play(sound2);
	}

	public void playSound3(){
		stopAll();
		play(sound3);
	}

	public void playSound5(){
		stopAll();
		play(sound5);
	}

	
	public void play(Sound sound){
		if (sound.getState() != Sound.SOUND_PLAYING)
        sound.play(1);
	}
}
