package tormeVan;

import java.io.IOException;
import java.io.RandomAccessFile;

// Trieda na generovanie *.wav suborov (mono, 16 bit PCM)

public class Wav
{
    /**
     * The header written by this class is always 44 bytes, and samples start right after it.
     */
    private static final int PCM_CODE = 1;
    private static final int MONO = 1;
    private static final int BITS_PER_WORD = 16;
    private static final int BYTES_PER_WORD = 2;

    // Vytvori prazdny .wav subor s hlavickou pre danu samplingFrequency
    // Vzorky sa potom pridavaju cez writeArrayToOpenedWav
    public void createBlankWav(String audioFileName, int samplingFrequency) throws Exception
    {
		_file = new RandomAccessFile(audioFileName, "rw");  
		try
		{
			_file.setLength(0);  // Zmazanie stareho obsahu
		    _file.writeBytes("RIFF");  // ChunkID
		    // 36 is the header length minus the 8 bytes of "RIFF" and this size field, i.e. the size
		    // with no samples yet.
		    writeDoubleWord(_file, 36);  // ChunkSize; This is block size - 8 byte
		    _file.writeBytes("WAVE" + "fmt ");  // Format, subchunk1ID
		    writeDoubleWord(_file, 16);  // Subchunk1Size This is usually 16
			// Two 16-bit fields in one little-endian write: the low half is format code 1, the high
			// half is channel count 1.
			writeDoubleWord(_file, (MONO << 16) | (PCM_CODE & 0xFFFF));  // PCMCode + mono/stereo
			writeDoubleWord(_file, samplingFrequency);  // Sampling frequency
			// Byte rate for mono 16-bit, e.g. 2 * 44100 = 88200.
			writeDoubleWord(_file, BYTES_PER_WORD * samplingFrequency);  // Byte rate
			// The low half is block align 2, the high half is bits per sample 16.
			writeDoubleWord(_file, (BITS_PER_WORD << 16) | (BYTES_PER_WORD & 0xFFFF));  // Block align + bits per sample
			_file.writeBytes("data");  // Subchunk2ID
			// Placeholder; closeOpenedWav patches it together with the RIFF size.
			writeDoubleWord(_file, 0);  // Subchunk2Size = NumSamples * NumChannels * BitsPerSample/8 
			// = zatial ziadne vzorky = 0
		}
		catch(IOException e)
		{
			// A file whose header could not be written is closed before the error goes on.
			_file.close();
			throw e;
		}
	    
		_samplesWritten = 0;
    }
    
    
    // Prida vzorky wav_samples do otvoreneho suboru _file
    public void writeArrayToOpenedWav(int[] wav_samples) throws IOException
    {
		for (int i = 0, size = wav_samples.length; i < size; i++)
			writeWord(_file, wav_samples[i]);
		
		// Counts samples, not bytes; the sizes are doubled on close.
		_samplesWritten += wav_samples.length;
    }
    
    
    // Zatvori otvoreny subor a doplni velkosti chunkov na spravnu hodnotu
    public void closeOpenedWav() throws IOException
    {
		_file.seek(4);  // Chunk Size
		writeDoubleWord(_file, 36 + _samplesWritten * BYTES_PER_WORD);  // Velkost headera + zapisanych vzoriek v bytoch
		// Offset 40 = 12 (RIFF header) + 24 (fmt chunk) + 4 ("data"); e.g. 1000 samples give 2036
		// at offset 4 and 2000 here.
		_file.seek(40);  // Subchunk2Size
		writeDoubleWord(_file, _samplesWritten * BYTES_PER_WORD);  // Velkost tohto chunku v bytoch
		_file.close();
    }    
    
    public void makeWav(String wav_filename, int samplingFrequency, int[] wav_samples, boolean normalize) throws Exception
    {
		int wav_samples_length = wav_samples.length;

		try (RandomAccessFile file = new RandomAccessFile(wav_filename, "rw"))
		{
			file.setLength(0);  // Zmazanie stareho obsahu
			file.writeBytes("RIFF");  // ChunkID
			writeDoubleWord(file, wav_samples_length * BYTES_PER_WORD + 36);  // ChunkSize; This is block size - 8 byte
			file.writeBytes("WAVE" + "fmt ");  // Format, subchunk1ID
			writeDoubleWord(file, 16);  // Subchunk1Size This is usually 16
			writeDoubleWord(file, (MONO << 16) | (PCM_CODE & 0xFFFF));  // PCMCode + mono/stereo
			writeDoubleWord(file, samplingFrequency);  // Sampling frequency
			writeDoubleWord(file, BYTES_PER_WORD * samplingFrequency);  // Byte rate
			writeDoubleWord(file, (BITS_PER_WORD << 16) | (BYTES_PER_WORD & 0xFFFF));  // Block align + bits per sample
			file.writeBytes("data");  // Subchunk2ID
			writeDoubleWord(file, wav_samples_length * BYTES_PER_WORD);  // Subchunk2Size == velkost tohto chunku v bytoch

			for(int i = 0; i < wav_samples_length; i++)
				writeWord(file, wav_samples[i]);  // Zapise samples
		}
    }
    
    
    // Zapise 16-bitovu hodnotu do suboru 'file' v poradi little-endian
    private void writeWord(RandomAccessFile file, int val) throws IOException
    {
		file.writeByte(val & 255);
		file.writeByte((val >> 8) & 255);
    }       
    
    
    // Na pozicii file_pos v subore file precita 16-bitovu hodnotu v poradi little-endian
    private int readWord(RandomAccessFile file, long file_pos) throws IOException
    {
		file.seek(file_pos);
		return file.readUnsignedByte() + (file.readUnsignedByte() << 8);
    }
    
    
    // Zapise do suboru 'file' dolnych 32 bitov hodnoty 'val' v poradi little-endian
    private void writeDoubleWord(RandomAccessFile file, long val) throws IOException
    {
		file.writeByte((int)(val & 255));
		file.writeByte((int)((val >> 8) & 255));
		file.writeByte((int)((val >> 16) & 255));
		file.writeByte((int)((val >> 24) & 255));
    }
    
    
    // Konvertuje pole floatov na pole int wav vzoriek, cyklicky posunute o centerOffset
	// a orezane na rozsah short
	public int[] convertfloatSamplesToWavSamples(float[] inputFloatArray, int centerOffset)
	{
    	int length = inputFloatArray.length;
    	int[] _returnSamples = new int[length];
    	int floatround;
    	// Math.round rounds to the nearest integer and halves up, so 2.4 becomes 2, 2.5 becomes 3
    	// and -2.4 becomes -2. The index wraps only once, so centerOffset must be within 0..length.
    	for(int i = 0; i < length; i++)
    	{
    		// Za koncom pola sa pokracuje od zaciatku
    		floatround = (i + centerOffset < length) ? 
    				Math.round(inputFloatArray[i + centerOffset]) : 
    					Math.round(inputFloatArray[i + centerOffset - length]);
    		// Clipped to short range so writeWord's 16 bits hold the value.
    		if(floatround > Short.MAX_VALUE)
    		{
    			floatround = Short.MAX_VALUE;
    		}
    		if(floatround < Short.MIN_VALUE)
    		{
    			floatround = Short.MIN_VALUE;
    		}
    		_returnSamples[i] = floatround;
    	}
    	return _returnSamples;
    }    
    
    
    // Najde poziciu v periodickom signale, pre ktoru je vazeny sucet absolutnych
    // hodnot 10 nasledujucich vzoriek najmensi (pri zhode prva taka pozicia)
    public int findBestZeroPoint(float[] inputSignal)
    {
    	// Indices wrap modulo the array length, so the window also works for arrays shorter than
    	// 10; an empty array returns 0.
    	int mySignalPeriod = inputSignal.length;
    	float bestFound = Float.MAX_VALUE;
    	float trying;
    	int currPos = 0, bestPos = 0;
    	while(currPos < mySignalPeriod)
    	{
    		trying = Math.abs(inputSignal[currPos])  // Center first
		    		+ 0.9F * Math.abs(inputSignal[(currPos + 1) % mySignalPeriod]) 
	        		+ 0.8F * Math.abs(inputSignal[(currPos + 2) % mySignalPeriod])
	        		+ 0.7F * Math.abs(inputSignal[(currPos + 3) % mySignalPeriod])
	    			+ 0.6F * Math.abs(inputSignal[(currPos + 4) % mySignalPeriod])
	    			+ 0.5F * Math.abs(inputSignal[(currPos + 5) % mySignalPeriod])
	    			+ 0.4F * Math.abs(inputSignal[(currPos + 6) % mySignalPeriod])
	    			+ 0.3F * Math.abs(inputSignal[(currPos + 7) % mySignalPeriod])
	    			+ 0.2F * Math.abs(inputSignal[(currPos + 8) % mySignalPeriod])
	    			+ 0.1F * Math.abs(inputSignal[(currPos + 9) % mySignalPeriod]);
    		
    		// Strict comparison keeps the first of equal scores.
    		if(trying < bestFound)
    		{
    			bestFound = trying;
    			bestPos = currPos;
    		}    		
    		currPos++;
    	}
  		return bestPos;
    }
	
    private RandomAccessFile _file;
    private int _samplesWritten = 0;

}
