/*
 * Records a short run of a RealTimeGenerator into a temporary WAV file, stops it, and checks the
 * header sizes, rate and samples, both muted and not. Hand-written config files, passed with null
 * audio parts, check which Struna.cfg texts the constructor accepts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tormeVan.MyAudio;
import tormeVan.RealTimeGenerator;

// Jobs 10, 11 and 13 through the generator playing the program's Synthesizer, and the Struna.cfg rules.
public class RealTimeGeneratorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns every sample after the 44-byte header, and reads the file only once isPlaying turns
     * false, so the header sizes must already be final.
     */
    private short[] record(boolean mute) throws Exception
    {
        MyAudio audio = new MyAudio();
        File wav = folder.newFile("record.wav");
        RealTimeGenerator generator = new RealTimeGenerator(audio.getSourceDataLine(), audio.getFormat(),
                new Synthesizer(), "Struna.cfg", wav.getPath());
        generator.setMute(mute);
        generator.start();
        // 8864 bytes is the header plus 4410 two-byte samples; waitForLength fails if they do not
        // arrive within 10 s.
        StrunaTest.waitForLength(wav, 44 + 2 * 4410);
        generator.requestStopPlaying();
        while (generator.isPlaying()) Thread.sleep(10);

        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 leaves out the first 8 bytes, and the data size at offset 40
        // leaves out the 44-byte header.
        assertEquals(bytes.limit() - 8, bytes.getInt(4));
        assertEquals(bytes.limit() - 44, bytes.getInt(40));
        assertEquals(44100, bytes.getInt(24));
        short[] samples = new short[(bytes.limit() - 44) / 2];
        bytes.position(44);
        // Little-endian order is set again because a slice of a ByteBuffer starts out big-endian.
        bytes.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void stopCompletesTheRecording() throws Exception
    {
        boolean sounds = false;
        for (short sample : record(false)) sounds |= sample != 0;
        assertTrue(sounds);
    }

    @Test
    public void muteRecordsSilence() throws Exception
    {
        for (short sample : record(true)) assertEquals(0, sample);
    }

    private String cfg(String text) throws Exception
    {
        File file = folder.newFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void strunaCfgIsCheckedAndRoundedUp() throws Exception
    {
        // The constructor succeeds with null line, format, synthesizer and path, ignores text
        // after a semicolon, and turns both 17 and 18 into 20.
        RealTimeGenerator generator = new RealTimeGenerator(null, null, null,
                cfg("sdlBufferSize = 17 ; comment\narraySize = 18 ; comment\n"), null);
        assertEquals(20, StrunaTest.field(generator, "_sdlBufferSize"));
        assertEquals(20, StrunaTest.field(generator, "_arraySize"));

        String[] badFiles = {cfg("sdlBufferSize = 2048\n"), cfg("sdlBufferSize = 15\narraySize = 4\n"),
                cfg("sdlBufferSize = 2048\narraySize = 2049\n"), cfg("sdlBufferSize = x\narraySize = 4\n"),
                folder.getRoot() + "/missing.cfg"};
        for (String badFile : badFiles)
        {
            try
            {
                new RealTimeGenerator(null, null, null, badFile, null);
                // fail throws AssertionError, which is not an Exception, so the catch below cannot
                // hide a constructor that accepted the file.
                fail(badFile);
            }
            catch (Exception expected)
            {
            }
        }
    }
}
