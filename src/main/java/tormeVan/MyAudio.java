package tormeVan;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Finds an output line that can open 44100 Hz, 16-bit, mono, signed, little-endian audio, and
 * stores the working device index in MyAudio.cfg.
 */
public class MyAudio
{
	public MyAudio()
	{
		findSourceDataLine(); // Povinne volanie
	}
	
	
	// Zisti sound device ktory by bol pouzitelny
	private void findSourceDataLine()
	{
		int SoundDeviceIndexOffset = 0;  // Od ktoreho index sound devica skusime zacat
		
		// Nastavenie indexu ktory sound device sa ma hladat ako prvy, ideme od toho
		File configFile = new File(CFG_FILE_NAME);
		if(configFile.exists())
		{
			try (RandomAccessFile configFileStream = new RandomAccessFile(CFG_FILE_NAME, "r"))
			{
	            configFileStream.seek(0);
	            SoundDeviceIndexOffset = configFileStream.readInt();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Postupne sa skusaju vsetky sound devices
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		_format = new AudioFormat(44100, 16, 1, true, false);
		_sdl = null;
		boolean sourceDataLineFound = false;  // Pouzitelny sound device bol najdeny
		int workDeviceIndex = 0;  // Ktory sound device bol najdeny
		
		for (int j=0; j < mixerInfo.length; j++)
		{
			// Devices are tried in rotation from the stored index; e.g. offset 2 with 4 devices
			// tries 2, 3, 0, 1.
			int i = (SoundDeviceIndexOffset + j) % mixerInfo.length;
			
			System.out.print("Sound device #" + (i+1) + ": " + mixerInfo[i]);
			try
			{
				_sdl = AudioSystem.getSourceDataLine(_format, mixerInfo[i]);
				// Opening and closing only test the device; the line is left closed so
				// RealTimeGenerator can open it with its own buffer size.
				_sdl.open(_format);  // Pokus o otvor sound device
				_sdl.close();   // Device je pouzitelny, uzavrieme ho
				workDeviceIndex = i;
				sourceDataLineFound = true;
				System.out.println(" -> OK");
				break;
			} catch(IllegalArgumentException e) {
				System.out.println(" -> Fail");
			} catch(LineUnavailableException e) {
				System.out.println(" -> Fail");	
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if (!sourceDataLineFound || _sdl == null)
		{
			System.out.println("ERROR: Supported sound device not found");
			// With no usable device, including when there are no mixers at all, the whole process
			// ends here.
			System.exit(1);
		}
		
		// Index najdeneho sound devicu sa ulozi, aby sa nabuduce skusal ako prvy
		try
		{
			RandomAccessFile configFileStream = new RandomAccessFile(CFG_FILE_NAME, "rw");  
            configFileStream.seek(0);
            // Written as a 4-byte int so the readInt above reads it back; "rw" creates the file if
            // it is missing.
            configFileStream.writeInt(workDeviceIndex);
            configFileStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
  
  
  public AudioFormat getFormat()
  {
		return _format;
  }
  
  
  public SourceDataLine getSourceDataLine()
  {
		return _sdl;
  }
  
  
  private AudioFormat _format = null;
  private SourceDataLine _sdl = null;
  private static final String CFG_FILE_NAME = "MyAudio.cfg";

}
