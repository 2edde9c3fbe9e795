package melnelin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays an audio stream on a SourceDataLine.
 */
public class Playback implements Runnable{
	AudioFormat format;
	AudioInputStream stream;
	int bufSize;

    /**
     * @param format the format of the stream
     * @param stream the stream to play
     * @param bufSize the number of bytes to copy at a time
     */
	public Playback(AudioFormat format,AudioInputStream stream,int bufSize){
		this.format=format;
		this.stream=stream;
		this.bufSize=bufSize;
	}

    /**
     * Copies the stream to a line for its format until the stream ends.
     * Where the system has no such line, the data goes to a
     * BlackHoleSourceDataLine.
     */
	public void run(){
		SourceDataLine line;
		try{
			line=AudioSystem.getSourceDataLine(format);
		}catch(Exception e){
			line=new BlackHoleSourceDataLine();
		}
		try{
			line.open(format,bufSize);
			line.start();
			byte[] buffer=new byte[bufSize];
			int amount;
			while((amount=stream.read(buffer))!=-1)
				line.write(buffer,0,amount);
			line.drain();
			line.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
