package tormeVan;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

// Zvukove vlakno, ktore v realnom case cita vzorky zo syntetizera a posiela ich do sdl
// - Parametre: 
//   - sdl - vystupna linka
//   - format - format zvuku
//   - synthesizer - zdroj vzoriek signalu
//   - propertiesFileName - volitelny nazov suboru s parametrami 'sdlBufferSize' a 'arraySize';
//                          ak je null, pouziju sa default hodnoty
//   - audioFileName - Null ak sa nema zaznam ulozit do audio suboru, pripadne dany nazov suboru
// - Funkcia: Podla parametrov upravi vlastne nastavenia a vzorky signalu posiela do sdl,
//            pripadne aj do audio suboru.


public class RealTimeGenerator extends Thread
{
    // suborove parametre konstruktora
    private String _wavFile = null;  // nazov suboru, kde sa ma ukladat signal
    private Wav _wav = null;
    private boolean _generateWavFile = false;
    private SourceDataLine _sdl;
    private AudioFormat _format;
    private boolean _mute = false;

    
    // Predvolene nastavenia
    // nastavitelne parametrami 'sdlBufferSize' a 'arraySize'
    private int _arraySize = 256;  // Default: 256 (rozmedzie ohranicene v kode)
    private int _sdlBufferSize = 2048;  // Default: 2048 (rozmedzie ohranicene v kode)
    private int _samplingFrequency = 44100;  //Default: 44100


    private ISynthesizer _synthesizer;  // Objekt, z ktoreho sa cita signal

    
  
    // Constructor
    public RealTimeGenerator(SourceDataLine sdl, AudioFormat format, ISynthesizer synthesizer, 
							 String propertiesFileName, String audioFileName) throws Exception
    {
		_sdl = sdl;
		_format = format;
		_synthesizer = synthesizer;
		_wavFile = audioFileName;
		
		if (propertiesFileName != null)
		{
			// Otvorenie parameter suboru
	    	Properties appProperties = new Properties();
			// Missing or out-of-range parameters throw out of the constructor, so no generator is
			// created.
			try (FileInputStream propertiesStream = new FileInputStream(propertiesFileName))
			{
				appProperties.load(propertiesStream);
			}
			
			// Load 'sdlBufferSize'      
			_sdlBufferSize = loadInt(appProperties, "sdlBufferSize", 16, 65536);
			// Rounds up to a multiple of 4, e.g. 17 becomes 20; the byte count must be even
			// because each sample takes two bytes.
			_sdlBufferSize = ((_sdlBufferSize + 3) / 4) * 4;            
			
			// Load 'arraySize'
			_arraySize = loadInt(appProperties, "arraySize", 4, _sdlBufferSize);
			// This stays at most _sdlBufferSize, since that value is already a multiple of 4.
			_arraySize = ((_arraySize + 3) / 4) * 4;            		
		}
    }

    
    public void start()
    {
		// init runs on the calling thread before the audio thread exists, so the synthesizer is
		// ready before the first getSample, and isPlaying() is true as soon as start returns.
		_synthesizer.init();
		_isPlaying = true;
		super.start();
    }
    
    
    
    
    // Samotna funkcia opakovane citajuca signal zo syntetizera a posielajuca ho do sdl,
	// pripadne do audio suboru

    public void run()
    {
		// Set before opening so isPlaying() is true during startup; every early return resets it.
		_isPlaying = true;
		try
		{
			_sdl.open(_format, _sdlBufferSize);		
		}
		catch(LineUnavailableException eLineUnavailableException)
		{
			eLineUnavailableException.printStackTrace();
			_isPlaying = false;
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			_isPlaying = false;
			return;
		}
	
		_sdl.start();        
		// _arraySize bytes hold _arraySize/2 samples, e.g. 256 bytes = 128 samples.
		byte buf[] = new byte[_arraySize];
		int speakerSamples[] = new int[_arraySize / 2];
		startWavFileGenerating(_wavFile);
		
		while(!_stop)
		{
			// Naplnenie audio buffera (16-bitove vzorky v poradi little-endian)
			int speakerIndex = 0;
			for (int i=0; i<buf.length; i++)
			{
				// Vzorka zo syntetizera, orezana na rozsah short
				int sdlSample;
			
				// Volume is applied before clipping, so values above 1 can saturate at the short
				// limits.
				if(!_mute)
					sdlSample = (int)(_synthesizer.getSample() * _volume); 
				else
					sdlSample = 0;
				
				if(sdlSample < Short.MIN_VALUE)
					sdlSample = Short.MIN_VALUE;
				
				if(sdlSample > Short.MAX_VALUE)
					sdlSample = Short.MAX_VALUE;
	    
				buf[i] = (byte)(sdlSample & 0xFF);
				// The loop index advances twice per sample: low byte first, then high byte,
				// matching the little-endian format.
				i++;
				buf[i] = (byte)((sdlSample >> 8) & 0xFF);
	
				if(_wavFile != null)
				{
					speakerSamples[speakerIndex] = sdlSample;
					speakerIndex++;
				}
			}
			
			// write blocks until the line accepts the whole buffer, which paces this loop to the
			// playback rate.
			_sdl.write(buf, 0, buf.length);
	    
			// Ak bol spusteny generator suboru, vzorky sa uloza do suboru
			// The lock keeps startWavFileGenerating from closing _wav in the middle of this write.
			synchronized(this)
			{
				if(_generateWavFile)
				{
					try
					{
						_wav.writeArrayToOpenedWav(speakerSamples);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						stopWavFileGenerating();
					}
				}
			}
		}
		// Order matters: the line is released, the WAV header is completed, the synthesizer is
		// finished, and only then does isPlaying() turn false.
		_sdl.stop();
		_sdl.close();
		stopWavFileGenerating();
		_synthesizer.finish();
		_isPlaying = false;
    }
	

    // Spusti generovanie a nastavi hodnotu _wav na prazdny subor s cestou 'audioFileName'
    // (existujuci subor bude prepisany). 
	// Vola sa pri starte vlakna v run().
	// Pre null sa generovanie neuskutocni.
    // Ak uz generovanie bezi, bezpecne sa ukonci
    public synchronized void startWavFileGenerating(String audioFileName)
    {
	// Ak uz generuje subor, skonci
	if(_generateWavFile)
	{
	    // skonci
	    _generateWavFile = false;
	    // A file already being written is closed first so its header gets its final sizes.
	    try
	    {
		_wav.closeOpenedWav();
	    }
	    catch(IOException e)
	    {
		e.printStackTrace();
	    }
	}
	_wavFile = audioFileName;
	
	// Ak sa ma generovat audio subor, tu zacneme
	if(_wavFile != null)
	{
	    _wav = new Wav();
	    try
	    {
		_wav.createBlankWav(_wavFile, _samplingFrequency);
		_generateWavFile = true;
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		_generateWavFile = false;
	    }
	}
    }
	
    // Konci generovanie audio suboru, ak nejake bezalo. 
    public synchronized void stopWavFileGenerating()
    {
		if(_generateWavFile)
		{
			_generateWavFile = false;
			try
			{
			_wav.closeOpenedWav();
			}
			catch(IOException e)
			{
			e.printStackTrace();
			}
		}
    }

	
    public synchronized void setVolume(float v)
    {
         _volume = v;
    }
    
    public synchronized void requestStopPlaying()
    {
		_stop = true;
    }
    
    public synchronized void setMute(boolean m)
    {
		_mute = m;
    }
    
    public synchronized boolean isPlaying()
    {
		return _isPlaying;
    }
    
    // Parametre audio vlakna
    private float _volume = 1;
    private volatile boolean _stop = false;
    private volatile boolean _isPlaying = false;
    
    private double _doladenieZvukovky = 1.0;
    
	/**
	 * Bounds are inclusive; a value that is not an integer reports the same "not found" text as a
	 * missing one.
	 */
	private int loadInt(Properties appProperties, String propertyName, int minValue, int maxValue)
											throws Exception 
	{
		// Nacita z <appProperties> int property s <propertyName> a skontroluje rozmedzie min-max
		// nastavenia a v pripade neuspechu hodi Exception s prislusnym textom.
		int value = 0;
		try
		{
			value = Integer.parseInt(loadString(appProperties, propertyName));
		}
		catch(NumberFormatException eNumberFormatException)
		{
			throw new Exception("Parameter '" + propertyName + "' nebol najdeny");
		}
		if(value < minValue)
			throw new Exception("Hodnota parametra '" + propertyName + "' musi byt aspon " + minValue);
		if(value > maxValue)
			throw new Exception("Hodnota parametra '" + propertyName + "' musi byt najviac " + maxValue);
		return value;
	}
	
	/**
	 * Text after the first ';' counts as a comment, and trailing spaces are removed before the
	 * value is returned.
	 */
	private String loadString(Properties appProperties, String propertyName) throws Exception 
	{
		// Nacita z <appProperties> String property s <propertyName>
		// a v pripade neuspechu hodi Exception s prislusnym textom
		String propertyValue = appProperties.getProperty(propertyName);
		if(propertyValue == null)
			throw new Exception("Parameter '" + propertyName + "' nebol najdeny");
		
		// Odstranenie komentara
		if(propertyValue.contains(";"))
			propertyValue = propertyValue.substring(0, propertyValue.indexOf(";"));
		
		// Odstranenie medzier na konci nastaveni
		propertyValue = rTrim(propertyValue);
		
		return propertyValue; 
	}
	
	private String rTrim(String str) 
	{
		// Odstrani medzery na konci
		
		if(str == null || str.equals(""))
			return "";

		int len = str.length() - 1;
		while(str.charAt(len) == ' ' && len > 0)
			len--; 
		
		return str.substring(0, len + 1);
	}
    
}
