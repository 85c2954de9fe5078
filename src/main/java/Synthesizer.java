/*
 * Models a note as 25 damped oscillators, one per harmonic, each advanced one step per getSample
 * call; every position is weighted by its amplitude and summed into the output sample. init must
 * run first, because it allocates the per-harmonic arrays and calls reset, which fills them
 * through setTone and setCenterHarmonic. setTone sets each harmonic's mass and nominal frequency,
 * and setCenterHarmonic and setOrganMode shape the amplitudes. addImpulse, the random forcing and
 * vibrato excite or modulate the motion. The setters are synchronized against each other, while
 * getSample, reset and init take no lock.
 */
import java.util.Random;

import tormeVan.ISynthesizer;

//=============================================================================================================================
public class Synthesizer implements ISynthesizer
{
    //-------------------------------------------------------------------------------------------------------------------------
    public void init()
    {
        _x = new double[MAX_HARMONIC_COUNT];
        _v = new double[MAX_HARMONIC_COUNT];
        _pnutie   = new double[MAX_HARMONIC_COUNT];
        _hmotnost = new double[MAX_HARMONIC_COUNT];
        _tlmenie  = new double[MAX_HARMONIC_COUNT];
        _amplitude = new double[MAX_HARMONIC_COUNT];
        _frequency = new float[MAX_HARMONIC_COUNT];
        
        reset();
    }


    //-------------------------------------------------------------------------------------------------------------------------
    public void reset()
    {
        for (int i=0; i<MAX_HARMONIC_COUNT; i++)
        {
            _x[i] = 0.0;
            _v[i] = 0.0;
            // The restoring coefficient grows with the square of the harmonic number (0.05, 0.2,
            // 0.45, ... 31.25). With the shared mass from setTone, harmonic i moves at a
            // per-sample rate sqrt(k/m) that is i+1 times the first one's, matching _frequency.
            _pnutie[i] = 0.05 * Math.pow(i + 1, 2);
            // Velocity is multiplied by this factor every sample, so damping rises with the
            // harmonic: 0.9999 for the first and 0.9975 for the 25th.
            _tlmenie[i] = 1.0 - 0.0001 * (i + 1.0);
        }
        // Re-applies the stored tone and centre, so the mass, frequency and amplitude arrays are
        // filled; init relies on this for its freshly allocated arrays.
        setTone(_tone);
        setCenterHarmonic(_centerHarmonic);
    }
    
    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized double getVibratoLevel()
    {
        return _vibratoLevel;
    }
    public synchronized void setVibratoLevel(double vibratoLevel)
    {
        _vibratoLevel = vibratoLevel;
    }  

    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized void setCenterHarmonic(int centerHarmonic)
    {
        _centerHarmonic = centerHarmonic;
        // Clamped to 0..24, so out-of-range requests from the key handler stick at the ends.
        if (_centerHarmonic < 0) _centerHarmonic = 0; 
        if (_centerHarmonic > MAX_HARMONIC_COUNT-1) _centerHarmonic = MAX_HARMONIC_COUNT-1; 
        
        if (!_organMode)
        {
            for (int i=0; i<MAX_HARMONIC_COUNT; i++)
            {
                // Amplitude falls off with distance from the centre: 1 at the centre, 0.5 one
                // harmonic away, about 0.289 two away.
                _amplitude[i] = 1.0 / (Math.pow(Math.abs(i - _centerHarmonic), 1.3) + 1.0);
            }
        }
        else
        {
            for (int i=0; i<MAX_HARMONIC_COUNT; i++)
            {
                // Organ mode: harmonics up to the centre sound at full level and the rest are
                // silent.
                if (i <= _centerHarmonic) _amplitude[i] = 1.0;
                else _amplitude[i] = 0.0;
            }
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized int getCenterHarmonic()
    {
        return _centerHarmonic;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized void setTone(int tone)
    {
        _tone = tone;
        
        // Mass quarters per octave (tone 45 gives 51, tone 57 gives 12.75); since the oscillator
        // rate goes as 1/sqrt(mass), this doubles the rate per octave, in step with the frequency
        // below.
        double mass = 51.0 * Math.pow(4.0, -(tone-45) / 12.0);

        for (int i=0; i<MAX_HARMONIC_COUNT; i++)
        {
            _hmotnost[i] = mass;
            // Nominal frequency of harmonic i+1: tone 45 gives 220 Hz, tone 57 gives 440 Hz with
            // its second harmonic at 880 Hz.
            _frequency[i] = (float)(220. * Math.pow(2., (tone-45) / 12.0) * (i+1));
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized float getFundamentalFrequency()
    {
        return _frequency[0];
    }
    
    

    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized void setSlakEnable(boolean enable)
    {
        _slakEnable = enable;
    }

    public synchronized boolean isSlakEnable()
    {
        return _slakEnable;
    }


    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized void setOrganMode(boolean organMode)
    {
        _organMode = organMode;
        // Rebuilds the amplitudes for the new mode.
        setCenterHarmonic(_centerHarmonic);
    }
    
    
    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized boolean isOrganMode()
    {
        return _organMode;
    }

    

    
    //-------------------------------------------------------------------------------------------------------------------------
    public synchronized void addImpulse(double v)
    {
        // The same velocity is added to every harmonic, including those that getSample then holds
        // at rest.
        for (int i=0; i<MAX_HARMONIC_COUNT; i++) _v[i] += v;
    }
    
    
    //-------------------------------------------------------------------------------------------------------------------------
    public double getSample()
    {
        double y = 0.0;
        double s;

        // Random forcing, uniform in [-100, 100); one value is drawn per sample and shared by all
        // harmonics.
        if (_slakEnable) s = (_random.nextDouble() - 0.5) * 200.0;
        else s = 0.0;

        // fc scales the mass: a vibrato level of 0.012 moves it by up to 1.2%, which shifts the
        // rate by about 0.6%.
        double fc = 1.0 + _vibratoLevel * Math.sin(_vibratoAngle);
        
        // in organ mode only the harmonics of the _nextOrganIndex chain are stepped; an index past the array ends the loop
        for (int i=0; i<MAX_HARMONIC_COUNT; )
        {
            // Harmonics at or above MAX_FREQUENCY are held at rest; at tone 69 (880 Hz) the 16th
            // harmonic is 14080 Hz and stays silent.
            if (_frequency[i] < MAX_FREQUENCY)
            {
                double a = -_pnutie[i] * _x[i] + s;
                // Velocity is updated from the acceleration and damped first, then the new
                // velocity moves the position.
                _v[i]  = _tlmenie[i] * (_v[i] + (a / (_hmotnost[i] * fc)));
                _x[i] += _v[i];
            }
            else
            {
                _v[i] = 0.0;
                _x[i] = 0.0;
            }

            // A harmonic held at rest adds 0, since its position was just zeroed.
            y += _x[i] * _amplitude[i];
            
            if (!_organMode) i++;
            else i = _nextOrganIndex[i];
        }
        
        // At 0.00075 rad per sample, one vibrato cycle takes about 8378 samples.
        _vibratoAngle += _vibratoAngleIncrement;
        while (_vibratoAngle > PI2) _vibratoAngle = (float)(_vibratoAngle - PI2);

        return y;
    }


    //-------------------------------------------------------------------------------------------------------------------------
    public void finish()
    {
    }


    //-------------------------------------------------------------------------------------------------------------------------
    private final int   MAX_HARMONIC_COUNT = 25;
    private final float MAX_FREQUENCY      = 13979.7f;

    private double[] _x;  // pole poloh
    private double[] _v;  // pole rychlosti
    private double[] _pnutie;
    private double[] _hmotnost;
    private double[] _tlmenie;
    private double[] _amplitude;  // pole amplitud jednotlivych harmonickych
    private float[]  _frequency;
    private boolean  _slakEnable = true;

    private int _centerHarmonic = 1;
    private int _tone = 57;

    private float _vibratoAngle = 0;
    private float _vibratoAngleIncrement = 0.00075f; // uhlova rychlost leti [rad / vzorka]
    private double _vibratoLevel = 0.0;
    
    private boolean _organMode = false;
    /**
     * Only entries 0, 1, 3, 7, 11, 15 and 23 are ever read, i.e. harmonics 1, 2, 4, 8, 12, 16 and 24.
     * Entry 23 leads to 31, which is past MAX_HARMONIC_COUNT and ends the loop.
     */
    private int[] _nextOrganIndex = {1, 3, 100, 7, 100, 100, 100, 11, 100, 100, 100, 15, 100, 100, 100, 23, 100, 100,
            100, 100, 100, 100, 100, 31, 100, 100, 100, 100, 100, 100, 100, 47, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    

    private static final java.util.Random _random = new java.util.Random();
    private static final double PI = 3.141592653589793;
    private static final double PI2 = 6.283185307179586;
}
