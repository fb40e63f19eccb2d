/*
 * Loads Nokia tone sounds from resources named by index ("/0.ott" up to soundCount) and plays them
 * by index. Load errors are printed and leave the missing entries null.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer {
    private static int soundCount = 1;
    public static Sound[] sounds = new Sound[soundCount];

    public SoundPlayer(MIDlet midlet) {
        try {
            byte[] readBuffer = new byte[1000];
            for (int i = 0; i < soundCount; i++) {
                sounds[i] = loadSound(midlet, "/" + i + ".ott", readBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only what a single read returns, at most the 1000-byte shared buffer, and copies it
     * into an array of exactly that length for the Sound.
     */
    public static Sound loadSound(MIDlet midlet, String path, byte[] readBuffer) throws Exception {
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        try {
            byte[] data = new byte[stream.read(readBuffer)];
            System.arraycopy(readBuffer, 0, data, 0, data.length);
            return new Sound(data, Sound.FORMAT_TONE);
        } finally {
            stream.close();
        }
    }

    /**
     * Sound 0 plays at gain 50 and the others at 100. A sound that is already playing is not
     * restarted, so repeated triggers don't cut it off.
     */
    public void play(int index, int loops) {
        try {
            if (index != 0) {
                sounds[index].setGain(100);
            } else {
                sounds[index].setGain(50);
            }
            if (sounds[index].getState() != Sound.SOUND_PLAYING) {
                sounds[index].play(loops);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
