/*
 * Checks three Wav helpers on tiny inputs: a written file read back through Java Sound, float
 * samples turned into 16-bit integers, and the zero point of a short signal.
 */
package tormeVan;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Job 12: the WAV helpers.
public class WavTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void makeWavWritesAFileThatJavaSoundReads() throws Exception
    {
        File file = folder.newFile("made.wav");
        new Wav().makeWav(file.getPath(), 8000, new int[] {1, -2, 32767}, false);

        AudioInputStream stream = AudioSystem.getAudioInputStream(file);
        AudioFormat format = stream.getFormat();
        assertEquals(8000.0f, format.getSampleRate(), 0.0f);
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(1, format.getChannels());
        assertEquals(3, stream.getFrameLength());
        // Little-endian 16-bit samples store 1 as 01 00, -2 as FE FF and 32767 as FF 7F; the 44
        // header bytes plus these 6 make 50, and the RIFF size is 50 − 8 = 42.
        assertArrayEquals(new byte[] {1, 0, -2, -1, -1, 127}, stream.readAllBytes());
        assertEquals(50, file.length());
        assertEquals(42, ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
    }

    @Test
    public void floatSamplesAreShiftedRoundedAndClipped()
    {
        int[] samples = new Wav().convertfloatSamplesToWavSamples(new float[] {1.0f, 2.5f, 40000f, -40000f}, 1);
        // With the argument 1, output i takes input i+1 and wraps round. So 2.5 becomes 3, ±40000
        // clip to 32767 and −32768, and 1.0 moves to the end.
        assertArrayEquals(new int[] {3, 32767, -32768, 1}, samples);
    }

    @Test
    public void bestZeroPointIsTheStartOfTheQuietestWindowAcrossTheEnd()
    {
        float[] signal = new float[20];
        for (int i = 5; i < 15; i++) signal[i] = 5.0f;
        // Read cyclically, the zeros run from 15 to 19 and on from 0 to 4, so the quiet stretch
        // starts at 15.
        assertEquals(15, new Wav().findBestZeroPoint(signal));
    }
}
