/*
 * Adapts an InputStream to TargetDataLine so an AudioInputStream can be built over it. read pulls
 * bytes from a buffered wrapper of the stream and available reports what that stream has. open,
 * start and stop only flip flags; positions are always 0, and no controls or listeners are kept.
 */
package melnelin;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * A TargetDataLine that reads its data from an InputStream.
 */
public class InputStreamTargetDataLine implements TargetDataLine{
	AudioFormat format=null;
	int bufferSize=0;
	InputStream stream=null;
	boolean open=false;
	boolean running=false;

    /**
     * Creates a line reading from the given stream.
     * @param stream the stream to read from
     * @param format the format of the data in the stream
     */
	public InputStreamTargetDataLine(InputStream stream,AudioFormat format){
		System.out.println("new line");
		// The parameter is wrapped before it is stored, so every read goes through the buffer.
		stream=new BufferedInputStream(stream);
		this.stream=stream;
		this.format=format;
	}

	public void open(){
		open=true;
	}

	/**
	 * Stream close failures are ignored; running is cleared but the open flag is left as it was.
	 */
	public void close(){
		try{
			stream.close();
		}catch(Exception e){
		}
		running=false;
		System.out.println("line.close() called");
	}

	public boolean isOpen(){
		return open;
	}

	public Control[] getControls(){
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control){
		return false;
	}

	/**
	 * Throws for every type, matching the empty getControls and isControlSupported returning
	 * false.
	 */
	public Control getControl(Control.Type control){
		throw new IllegalArgumentException();
	}

	public void addLineListener(LineListener listener){
	}

	public void removeLineListener(LineListener listener){
	}

	public void drain(){
		flush();
	}

	public void flush(){
	}

	public void start(){
		running=true;
	}

	public void stop(){
		running=false;
	}

	public boolean isRunning(){
		return running;
	}

	public boolean isActive(){
		return running;
	}

	public AudioFormat getFormat(){
		return format;
	}

	public int getBufferSize(){
		return bufferSize;
	}

	/**
	 * Stream errors are reported as zero bytes available.
	 */
	public int available(){
		try{
			return stream.available();
		}catch(Exception e){
			return 0;
		}
	}

	public int getFramePosition(){
		return 0;
	}

	public long getLongFramePosition(){
		return getFramePosition();
	}

	public long getMicrosecondPosition(){
		return 0;
	}

	public float getLevel(){
		return 1;
	}

	public void open(AudioFormat format,int bufferSize)
			throws LineUnavailableException{
		open(format);
		this.bufferSize=bufferSize;
	}

	/**
	 * Replaces the format given to the constructor; it does not set the open flag.
	 */
	public void open(AudioFormat format) throws LineUnavailableException{
		this.format=format;
	}

	/**
	 * Returns the stream's count, -1 at end of stream, or -1 after printing a read error.
	 */
	public int read(byte buffer[],int offset,int length){
		System.out.println("line.read() called");
		int amount=0;
		try{
			amount=stream.read(buffer,offset,length);
		}catch(Exception e){
			e.printStackTrace();
			amount=-1;
		}
		return amount;
	}

	public Line.Info getLineInfo(){
		return new Line.Info(getClass());
	}
}
