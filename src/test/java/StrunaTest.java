/*
 * Opens one Struna window over the line MyAudio provides and drives it key by key, reading its
 * labels and its synthesizer's private fields by reflection. Tests run in name order and share the
 * static window. Each job that moves tone, centre harmonic, organ mode or mute moves it back
 * before it ends, and the next job relies on that.
 */
import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tormeVan.MyAudio;
import tormeVan.RealTimeGenerator;

// Jobs 1 to 10 through one window built as Struna.main builds it, with keys sent to its own key listener.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StrunaTest
{
    /**
     * Set once in openWindow and shared by every test; the synthesizer and generator are the
     * window's own instances, read out of it.
     */
    private static Struna _struna;
    private static Synthesizer _synthesizer;
    private static RealTimeGenerator _generator;

    @BeforeClass
    public static void openWindow() throws Exception
    {
        // Deleting MyAudio.cfg first means the 4-byte file job01 expects was written during this
        // run.
        new File("MyAudio.cfg").delete();
        MyAudio audio = new MyAudio();
        _struna = new Struna(audio.getSourceDataLine(), audio.getFormat());
        _synthesizer = (Synthesizer) field(_struna, "_synthesizer");
        _generator = (RealTimeGenerator) field(_struna, "_realTimeGenerator");
    }

    @AfterClass
    public static void closeWindow()
    {
        // what finishStruna does, without System.exit
        _generator.requestStopPlaying();
        while (_generator.isPlaying()) Thread.yield();
        _struna.dispose();
    }

    static Object field(Object object, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass is not found.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    // A new line on PulseAudio takes a moment before it takes audio at the playback rate.
    static long waitForLength(File file, long length) throws InterruptedException
    {
        // Polls every 20 ms for up to 10 s, and the returned length can exceed the target because
        // recording goes on.
        long end = System.currentTimeMillis() + 10000;
        while (file.length() < length && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(file.length() >= length);
        return file.length();
    }

    private static String label(String name) throws Exception
    {
        return ((Label) field(_struna, name)).getText();
    }

    /**
     * Calls the first registered key listener directly with a synthetic KEY_PRESSED event and
     * skips the AWT event queue, so each key has been handled by the time press returns.
     */
    private static void press(int... keyCodes)
    {
        for (int keyCode : keyCodes)
            _struna.getKeyListeners()[0].keyPressed(
                    new KeyEvent(_struna, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    private static void pressTimes(int keyCode, int times)
    {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    // Muted, the generator leaves the synthesizer to the test; without excitation a pluck sounds the same each time.
    private static void quiet(boolean quiet) throws Exception
    {
        _generator.setMute(quiet);
        _synthesizer.setSlakEnable(!quiet);
        Thread.sleep(100);
    }

    private static double[] pluck(int count)
    {
        press(KeyEvent.VK_R, KeyEvent.VK_I);
        double[] samples = new double[count];
        for (int i = 0; i < count; i++) samples[i] = _synthesizer.getSample();
        return samples;
    }

    /**
     * Needs quiet(true), because the plain and toggled plucks are compared exactly; pressing the
     * key twice leaves the setting as it was.
     */
    private static void assertKeyTogglesTheSound(int keyCode)
    {
        double[] plain = pluck(2000);
        press(keyCode);
        assertFalse(Arrays.equals(plain, pluck(2000)));
        press(keyCode);
        assertArrayEquals(plain, pluck(2000), 0.0);
    }

    @Test
    public void job01StartShowsA4AndPlays() throws Exception
    {
        assertEquals("A 4", label("_lblTone"));
        assertEquals("440.0", label("_lblFrequency"));
        assertEquals("1", label("_lblHarmonicCenter"));
        assertEquals("100%", label("_lblVolume"));
        assertEquals(4, new File("MyAudio.cfg").length());
        Thread.sleep(200);
        assertTrue(_generator.isPlaying());
    }

    @Test
    public void job02ArrowsStepSemitones() throws Exception
    {
        press(KeyEvent.VK_RIGHT);
        assertEquals("A#4", label("_lblTone"));
        // One semitone up gives 440 × 2^(1/12) ≈ 466.16376, shown in the float's string form.
        assertEquals("466.16376", label("_lblFrequency"));
        press(KeyEvent.VK_RIGHT);
        assertEquals("H 4", label("_lblTone"));
        press(KeyEvent.VK_RIGHT);
        assertEquals("C 5", label("_lblTone"));
        assertEquals(523.25116f, _synthesizer.getFundamentalFrequency(), 0.0f);
        // From C 5, which is three semitones above A 4, 15 steps down land twelve below A 4, on A
        // 3 at 220 Hz.
        pressTimes(KeyEvent.VK_LEFT, 15);
        assertEquals("A 3", label("_lblTone"));
        assertEquals("220.0", label("_lblFrequency"));
        pressTimes(KeyEvent.VK_LEFT, 10);
        // This is 22 semitones below A 4: 440 / 2^(22/12) ≈ 123.47082.
        assertEquals("H 2", label("_lblTone"));
        assertEquals("123.47082", label("_lblFrequency"));
        // The net change is zero, so later jobs start again from A 4.
        pressTimes(KeyEvent.VK_RIGHT, 22);
        assertEquals("440.0", label("_lblFrequency"));
    }

    @Test
    public void job03CentreHarmonicIsClampedAndShapesAmplitudes() throws Exception
    {
        double[] amplitude = (double[]) field(_synthesizer, "_amplitude");
        // Thirty steps each way show the centre clamped to 24 and to 0, and the centre harmonic's
        // amplitude is 1.0.
        pressTimes(KeyEvent.VK_UP, 30);
        assertEquals("24", label("_lblHarmonicCenter"));
        assertEquals(1.0, amplitude[24], 0.0);
        pressTimes(KeyEvent.VK_DOWN, 30);
        assertEquals("0", label("_lblHarmonicCenter"));
        press(KeyEvent.VK_UP);
        assertEquals("1", label("_lblHarmonicCenter"));
        assertEquals(1.0, amplitude[1], 0.0);
        // With the centre back at 1, its neighbour at index 0 gets half the level.
        assertEquals(0.5, amplitude[0], 1e-12);
    }

    @Test
    public void job04SpaceTogglesTheRandomForce() throws Exception
    {
        quiet(true);
        press(KeyEvent.VK_R);
        assertEquals(0.0, _synthesizer.getSample(), 0.0);
        press(KeyEvent.VK_SPACE);
        assertTrue(_synthesizer.isSlakEnable());
        // With the string at rest, the random force alone makes the sample non-zero.
        assertNotEquals(0.0, _synthesizer.getSample(), 0.0);
        press(KeyEvent.VK_SPACE);
        assertFalse(_synthesizer.isSlakEnable());
        quiet(false);
    }

    @Test
    public void job05ImpulseAddsTheFundamentalToEveryHarmonic() throws Exception
    {
        quiet(true);
        press(KeyEvent.VK_R, KeyEvent.VK_I);
        double[] velocity = new double[25];
        Arrays.fill(velocity, 440.0);
        assertArrayEquals(velocity, (double[]) field(_synthesizer, "_v"), 0.0);
        quiet(false);
    }

    @Test
    public void job06VibratoTogglesAndChangesTheSound() throws Exception
    {
        quiet(true);
        assertKeyTogglesTheSound(KeyEvent.VK_V);
        quiet(false);
    }

    @Test
    public void job07OrganModeStepsOnlyTheChainAtFullLevel() throws Exception
    {
        quiet(true);
        assertKeyTogglesTheSound(KeyEvent.VK_O);
        press(KeyEvent.VK_O);
        // With organ mode on, two steps up move the centre from 1 to 3; harmonics 0 to 3 are then
        // all at 1.0 and harmonic 4 is at zero.
        pressTimes(KeyEvent.VK_UP, 2);
        double[] amplitude = (double[]) field(_synthesizer, "_amplitude");
        assertArrayEquals(new double[] {1.0, 1.0, 1.0, 1.0, 0.0}, Arrays.copyOf(amplitude, 5), 0.0);
        pluck(10);
        double[] position = (double[]) field(_synthesizer, "_x");
        assertEquals(0.0, position[2], 0.0);  // not in the chain of _nextOrganIndex
        assertNotEquals(0.0, position[3], 0.0);
        // Undoes the centre and organ changes so later jobs see the defaults.
        pressTimes(KeyEvent.VK_DOWN, 2);
        press(KeyEvent.VK_O);
        quiet(false);
    }

    @Test
    public void job08ResetRestsTheStringAndKeepsToneAndCentre() throws Exception
    {
        quiet(true);
        // Moves to A#4 and centre 2 first, so the checks after R can tell kept values from
        // defaults.
        press(KeyEvent.VK_RIGHT, KeyEvent.VK_UP);
        pluck(10);
        press(KeyEvent.VK_R);
        assertEquals(0.0, _synthesizer.getSample(), 0.0);
        assertEquals(466.16376f, _synthesizer.getFundamentalFrequency(), 0.0f);
        assertEquals(2, _synthesizer.getCenterHarmonic());
        press(KeyEvent.VK_LEFT, KeyEvent.VK_DOWN);
        quiet(false);
    }

    @Test
    public void job09KeypadChangesVolumeWithinLimits() throws Exception
    {
        press(KeyEvent.VK_ADD);
        assertEquals("130%", label("_lblVolume"));
        // Forty more presses end at 10000%, the upper limit.
        pressTimes(KeyEvent.VK_ADD, 40);
        assertEquals("10000%", label("_lblVolume"));
        pressTimes(KeyEvent.VK_SUBTRACT, 35);
        assertEquals("1%", label("_lblVolume"));
        pressTimes(KeyEvent.VK_SUBTRACT, 5);
        assertEquals("0%", label("_lblVolume"));
        // The label reads 0% while _volume is still about 0.0079, not zero.
        assertEquals(0.0079f, (Float) field(_struna, "_volume"), 0.0001f);
    }

    @Test
    public void job10WRecordsAndRestartsStrunaWav() throws Exception
    {
        File wav = new File("struna.wav");
        // struna.wav is written in the working directory, and a second W starts it over, so the
        // file ends up shorter than what had been recorded.
        press(KeyEvent.VK_W);
        long recorded = waitForLength(wav, 44 + 2 * 4410);
        press(KeyEvent.VK_W);
        assertTrue(wav.length() < recorded);
        // W must restart the recording even when it comes while the audio thread writes a block.
        for (int i = 0; i < 100; i++)
        {
            press(KeyEvent.VK_W);
            // Each restart must grow the file past the header and 128 samples within 10 s.
            waitForLength(wav, 44 + 2 * 128);
        }
    }
}
