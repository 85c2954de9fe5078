/*
 * Opens an AWT window that plays a synthesized string tone and lets the keyboard change it. main
 * takes the output line and format from MyAudio. The constructor builds a header row of caption
 * and value labels, plus a main area showing the note name, centre harmonic and frequency. It then
 * creates a Synthesizer and a RealTimeGenerator that is handed it, sets the volume and starts the
 * generator. MyKeyListener maps keys to synthesizer settings, recording and volume; _tone and
 * _volume live here and are pushed to the synthesizer or generator after each change, and the
 * labels they feed are redrawn. Closing the window or pressing Escape stops playback before the
 * process exits.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import tormeVan.MyAudio;
import tormeVan.RealTimeGenerator;

//--------------------------------------------------------------------------------------------------------------------------------------------------
public class Struna extends Frame
{
    /**
     * Bounds for _volume, a gain factor shown as a percentage, so 0.01 reads as 1% and 100 as
     * 10000%; MIN_VOLUME only decides whether one more division is allowed.
     */
    private static final float MIN_VOLUME = 0.01f;
    private static final float MAX_VOLUME = 100.0f;

    /**
     * main returns right away; the visible frame and the started generator keep running until
     * finishStruna calls System.exit.
     */
    public static void main(String[] args)
    {
        MyAudio audio = new MyAudio();
        new Struna(audio.getSourceDataLine(), audio.getFormat());
    }


    //----------------------------------------------------------------------------------------------------------------------------------------------
    public Struna(SourceDataLine sourceDataLine, AudioFormat audioFormat)
    {
        super("Struna");
        _pnlMode = new Panel();
        _lblModeLbl = new Label();
        _lblMode = new Label();
        _lblSwitchDetuneLbl = new Label();
        _lblSwitchDetune = new Label();
        _lblShapeLbl = new Label();
        _lblShape = new Label();
        _lblVolumeLbl = new Label();
        _lblVolume = new Label();
        _pnlMain = new Panel();
        _pnlFrequency = new Panel();
        _lblFrequency = new Label();
        _pnlTone = new Panel();
        _lblTone = new Label();
        _lblHarmonicCenter = new Label();
                
        // Header row: eight cells in grid row 0, alternating a 12-point caption and an 18-point
        // value; every caption after the first gets a 15-pixel left inset to separate the pairs.
        _pnlMode.setBackground(new Color(0, 0, 100));
        _pnlMode.setForeground(new Color(255, 255, 255));
        _pnlMode.setLayout(new GridBagLayout());
        _pnlMode.setMinimumSize(new Dimension(20, 20));
                _lblModeLbl.setFont(new Font("Arial", Font.PLAIN, 12));
                _lblModeLbl.setText("Mode:");
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 5, 10, 5);
                _pnlMode.add(_lblModeLbl, gridBagConstraints);
                _lblMode.setFont(new Font("Arial", Font.PLAIN, 18));
                _lblMode.setText("---");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 0, 10, 0);
                _pnlMode.add(_lblMode, gridBagConstraints);
                _lblSwitchDetuneLbl.setFont(new Font("Arial", Font.PLAIN, 12));
                _lblSwitchDetuneLbl.setText("Switch detune:");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 2;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.insets = new Insets(0, 15, 10, 5);
                _pnlMode.add(_lblSwitchDetuneLbl, gridBagConstraints);
                _lblSwitchDetune.setFont(new Font("Arial", Font.PLAIN, 18));
                _lblSwitchDetune.setText("---");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 3;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 0, 10, 0);
                _pnlMode.add(_lblSwitchDetune, gridBagConstraints);
                _lblShapeLbl.setFont(new Font("Arial", Font.PLAIN, 12));
                _lblShapeLbl.setText("Shape:");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 4;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 15, 10, 5);
                _pnlMode.add(_lblShapeLbl, gridBagConstraints);
                _lblShape.setFont(new Font("Arial", Font.PLAIN, 18));
                _lblShape.setText("---");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 5;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 0, 10, 0);
                _pnlMode.add(_lblShape, gridBagConstraints);
                _lblVolumeLbl.setFont(new Font("Arial", Font.PLAIN, 12));
                _lblVolumeLbl.setText("Volume:");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 6;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 15, 10, 5);
                _pnlMode.add(_lblVolumeLbl, gridBagConstraints);
                _lblVolume.setFont(new Font("Arial", Font.PLAIN, 18));
                _lblVolume.setText("100");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 7;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 0, 10, 10);
                _pnlMode.add(_lblVolume, gridBagConstraints);
        // The header goes to the frame's north edge and the main panel fills the centre.
        add(_pnlMode, BorderLayout.NORTH);
        // Main area: the tone panel sits in grid row 0 above the frequency panel in row 1, and
        // both have weighty 0.4, so they share extra height equally.
        _pnlMain.setBackground(new Color(0, 0, 100));
        _pnlMain.setForeground(new Color(255, 255, 255));
        _pnlMain.setLayout(new GridBagLayout());            
            _pnlFrequency.setLayout(new GridBagLayout());
            _pnlFrequency.setMinimumSize(new Dimension(20, 20));
                _lblFrequency.setFont(new Font("Arial", Font.PLAIN, 60));
                _lblFrequency.setAlignment(Label.CENTER);
                _lblFrequency.setText("---");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.weightx = 1.0;
                gridBagConstraints.weighty = 1.0;
                gridBagConstraints.insets = new Insets(0, 10, 0, 10);
                _pnlFrequency.add(_lblFrequency, gridBagConstraints);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.4;
            _pnlMain.add(_pnlFrequency, gridBagConstraints);
            _pnlTone.setLayout(new GridBagLayout());
            _pnlTone.setMinimumSize(new Dimension(20, 20));
                _lblTone.setFont(new Font("Arial", Font.PLAIN, 60));
                _lblTone.setAlignment(Label.CENTER);
                _lblTone.setText("---");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                // Note name on the left and centre harmonic on the right, each taking half of the
                // extra width.
                gridBagConstraints.anchor = GridBagConstraints.WEST;
                gridBagConstraints.weightx = 0.5;
                gridBagConstraints.weighty = 1.0;
                gridBagConstraints.insets = new Insets(0, 20, 0, 0);
                _pnlTone.add(_lblTone, gridBagConstraints);
                _lblHarmonicCenter.setFont(new Font("Arial", Font.PLAIN, 60));
                _lblHarmonicCenter.setAlignment(Label.CENTER);
                _lblHarmonicCenter.setText("---");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.anchor = GridBagConstraints.EAST;
                gridBagConstraints.weightx = 0.5;
                gridBagConstraints.weighty = 1.0;
                gridBagConstraints.insets = new Insets(0, 0, 0, 20);
                _pnlTone.add(_lblHarmonicCenter, gridBagConstraints);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.4;
            _pnlMain.add(_pnlTone, gridBagConstraints);
        add(_pnlMain, BorderLayout.CENTER);
        // pack computes preferred sizes, then setSize forces a fixed 600x200 window; the key
        // listener sits on the Frame itself, so it gets keys only while the frame has focus.
        pack();
        addKeyListener(new MyKeyListener());
        setSize(600, 200);
        setVisible(true);
        
        // Replaces the initial "100" text with the formatted "100%" for the starting factor 1.0.
        displayInfo(_volume);

        // Registered after the window is shown; a close that arrives before the generator is
        // created reaches finishStruna with a null generator and exits at once.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent windowEvent)
            {
                finishStruna();
            }
        });


        // The synthesizer must exist before the generator, which is handed it as its ISynthesizer.
        _synthesizer = new Synthesizer();

        try
        {
            // The generator is given the file name Struna.cfg; any failure prints the trace and
            // ends the process with status 1, so code after the try can rely on _realTimeGenerator
            // being set.
            _realTimeGenerator = new RealTimeGenerator(sourceDataLine, audioFormat, _synthesizer, "Struna.cfg", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }

        // The current factor is passed before start, so playback begins at it.
        _realTimeGenerator.setVolume(_volume);
        _realTimeGenerator.start();
        
        // Shows the synthesizer's own starting centre harmonic, since this class keeps no copy of
        // it.
        _lblHarmonicCenter.setText("" + _synthesizer.getCenterHarmonic());
        // setTone writes per-harmonic arrays that exist only after the synthesizer's init() has
        // run; pushing this class's _tone keeps the label and the synthesizer on the same note.
        _synthesizer.setTone(_tone);
        displayTone();
        displayFrequency();
    }


    /**
     * Each key is tested in a separate if, but a key code matches at most one branch; Escape exits
     * inside finishStruna, so nothing after it runs.
     */
    public class MyKeyListener extends KeyAdapter
    {
        public void keyPressed(KeyEvent keyEvent)
        {
            int keyCode = keyEvent.getKeyCode();

            if (keyCode == KeyEvent.VK_ESCAPE) finishStruna();
            // Space toggles the random forcing that the synthesizer adds to every harmonic on each
            // sample.
            if (keyCode == KeyEvent.VK_SPACE) _synthesizer.setSlakEnable(!_synthesizer.isSlakEnable());
            if (keyCode == KeyEvent.VK_RIGHT)
            {
                // Tone is an unbounded semitone count, and each step changes the fundamental by a
                // factor of 2^(1/12): 57 is 440 Hz, 58 about 466.16 Hz. Both labels are redrawn
                // from the new value.
                _tone++;
                _synthesizer.setTone(_tone);
                
                displayTone();
                displayFrequency();
            }
            if (keyCode == KeyEvent.VK_LEFT)
            {
                _tone--;
                _synthesizer.setTone(_tone);
                
                displayTone();
                displayFrequency();
            }
            if (keyCode == KeyEvent.VK_UP)
            {
                // The synthesizer clamps the centre to 0..24, so the label is read back from it
                // rather than taken from the requested value; at either limit the key changes
                // nothing.
                _synthesizer.setCenterHarmonic(_synthesizer.getCenterHarmonic() + 1);
                _lblHarmonicCenter.setText("" + _synthesizer.getCenterHarmonic());
            }
            if (keyCode == KeyEvent.VK_DOWN)
            {
                _synthesizer.setCenterHarmonic(_synthesizer.getCenterHarmonic() - 1);
                _lblHarmonicCenter.setText("" + _synthesizer.getCenterHarmonic());
            }
            if (keyCode == KeyEvent.VK_V)
            {
                // Toggles vibrato: any level below 1e-5 counts as off and is set to 0.012,
                // otherwise it is set back to 0.0.
                if (_synthesizer.getVibratoLevel() < 0.00001) _synthesizer.setVibratoLevel(0.012);
                else _synthesizer.setVibratoLevel(0.0);   
            }
            if (keyCode == KeyEvent.VK_I)
            {
                // The fundamental frequency in hertz is added as a velocity to every harmonic, so
                // higher notes get a stronger kick: 440 at tone 57, 220 at tone 45.
                _synthesizer.addImpulse(_synthesizer.getFundamentalFrequency());
            }
            if (keyCode == KeyEvent.VK_O)
            {
                _synthesizer.setOrganMode(!_synthesizer.isOrganMode());
            }
            if (keyCode == KeyEvent.VK_W)
            {
                // Asks the generator to start writing struna.wav; each press repeats the request
                // with the same file name.
                _realTimeGenerator.startWavFileGenerating("struna.wav");   
            }
            if (keyCode == KeyEvent.VK_R)
            {
                // Zeroes all oscillator motion and rebuilds the coefficients; tone and centre
                // harmonic are kept, so the labels stay valid.
                _synthesizer.reset();
            }
            // The bound is checked before dividing, so the last step can fall just under
            // MIN_VOLUME: 0.0107 / 1.3 is about 0.0082, and further presses are then ignored.
            if (keyCode == KeyEvent.VK_SUBTRACT && _volume > MIN_VOLUME)
            {
                _volume /= 1.3f;
                displayInfo(_volume);
                _realTimeGenerator.setVolume(_volume);   
            }
            if (keyCode == KeyEvent.VK_ADD)
            {
                // Each press multiplies by 1.3 (1.0, 1.3, 1.69, ...) and clamps at MAX_VOLUME; the
                // new factor goes to both the label and the generator.
                _volume *= 1.3f;
                if (_volume > MAX_VOLUME) _volume = MAX_VOLUME;
                displayInfo(_volume);
                _realTimeGenerator.setVolume(_volume);   
            }
        }
    }


    private void displayInfo(float volume)
    {
        // Shows the factor as a truncated percentage, so 0.769 becomes 76%; validate re-lays the
        // header because the label's text width changes.
        _lblVolume.setText("" + (int)(volume * 100.0f) + "%");
        _pnlMode.validate();
    }
    
    private void finishStruna()
    {
        // requestStopPlaying only asks; the empty loop spins until isPlaying turns false, so
        // System.exit runs only after the generator reports it has stopped.
        if (_realTimeGenerator != null)
        {
            _realTimeGenerator.requestStopPlaying();
            while (_realTimeGenerator.isPlaying()) ;
        }
        System.exit(0);
    }


    private void displayTone()
    {
        String s = "";
        // floorMod and floorDiv keep negative tones consistent: tone 57 gives index 9 and octave
        // 4, shown as "A 4"; tone -1 gives index 11 and octave -1, shown as "H -1". Natural notes
        // get a trailing space, so every name is two characters wide.
        switch(Math.floorMod(_tone, 12))
        {
            case  0: s += "C "; break;
            case  1: s += "C#"; break;
            case  2: s += "D "; break;
            case  3: s += "D#"; break;
            case  4: s += "E "; break;
            case  5: s += "F "; break;
            case  6: s += "F#"; break;
            case  7: s += "G "; break;
            case  8: s += "G#"; break;
            case  9: s += "A "; break;
            case 10: s += "A#"; break;
            case 11: s += "H "; break;
        }

        int octave = Math.floorDiv(_tone, 12);
        s += octave;
        
        _lblTone.setText(s);
    }
    

    private void displayFrequency()
    {
        // The float's string form is cut to 9 characters to fit the 60-point label; 466.16376 is
        // exactly 9 and stays whole, while a longer form loses its tail.
        String s = "" + _synthesizer.getFundamentalFrequency();
        if (s.length() > 9) s = s.substring(0, 9);
        _lblFrequency.setText(s);
    }
    
    

    
    //-----------------------------------------------------------------------------------------------------------------------------------------------

    
    private float _volume = 1.0f;
    private java.awt.Label _lblHarmonicCenter;
    private java.awt.Label _lblFrequency;
    private java.awt.Label _lblMode;
    private java.awt.Label _lblModeLbl;
    private java.awt.Label _lblShape;
    private java.awt.Label _lblShapeLbl;
    private java.awt.Label _lblSwitchDetune;
    private java.awt.Label _lblSwitchDetuneLbl;
    private java.awt.Label _lblTone;
    private java.awt.Label _lblVolume;
    private java.awt.Label _lblVolumeLbl;
    private java.awt.Panel _pnlFrequency;
    private java.awt.Panel _pnlMain;
    private java.awt.Panel _pnlMode;
    private java.awt.Panel _pnlTone;
    private java.awt.TextField _textField;

    /**
     * Null until the constructor creates it; finishStruna checks for null because the window can
     * be closed earlier.
     */
    private RealTimeGenerator _realTimeGenerator = null;
    private Synthesizer _synthesizer = null;

    /**
     * Starting note; under the synthesizer's mapping tone 45 is 220 Hz, so 57 is 440 Hz and is
     * shown as "A 4".
     */
    private int _tone = 57;

    private static final double PI  = 3.141592653589793;
    private static final double PI2 = 6.283185307179586;
}
