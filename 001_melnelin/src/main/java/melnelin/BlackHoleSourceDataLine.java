/*
 * Accepts audio as a SourceDataLine and discards it. open and close change nothing, isOpen always
 * reports true, and writes only log and report success. The format and buffer size given to the
 * open overloads are stored and returned by getFormat and getBufferSize; positions are always 0
 * and no controls are offered.
 */
package melnelin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class BlackHoleSourceDataLine implements SourceDataLine{
	AudioFormat format=null;
	int bufferSize=0;

	public BlackHoleSourceDataLine(){
		System.out.println("~~~NEW LINE");
	}

	public void open(){
	}

	public void close(){
	}

	public boolean isOpen(){
		return true;
	}

	public Control[] getControls(){
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control){
		return false;
	}

	public Control getControl(Control.Type control){
		return null;
	}

	public void addLineListener(LineListener listener){
	}

	public void removeLineListener(LineListener listener){
	}

	public void drain(){
	}

	public void flush(){
	}

	public void start(){
	}

	public void stop(){
	}

	public boolean isRunning(){
		return false;
	}

	public boolean isActive(){
		return false;
	}

	public AudioFormat getFormat(){
		return format;
	}

	public int getBufferSize(){
		return bufferSize;
	}

	public int available(){
		// Always reports one byte free.
		return 1;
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

	/**
	 * Delegates to open(format) first, then records the buffer size.
	 */
	public void open(AudioFormat format,int bufferSize)
			throws LineUnavailableException{
		open(format);
		this.bufferSize=bufferSize;
	}

	public void open(AudioFormat format) throws LineUnavailableException{
		System.out.println("~~~OPEN");
		this.format=format;
	}

	public int write(byte buffer[],int offset,int length){
		System.out.println("~~~WRITE");
		// Nothing is copied; the whole array's length is reported as written, whatever offset and
		// length are.
		return buffer.length;
	}

	public Line.Info getLineInfo(){
		return new Line.Info(getClass());
	}

	/**
	 * Prints each field of the format on its own line.
	 */
	private void writeHeader(AudioFormat format){
		System.out.println("Encoding: "+format.getEncoding());
		System.out.println("Channels: "+format.getChannels());
		System.out.println("FrameRate: "+format.getFrameRate());
		System.out.println("FrameSize: "+format.getFrameSize());
		System.out.println("SampleRate: "+format.getSampleRate());
		System.out.println("SampleSize: "+format.getSampleSizeInBits());
		System.out.println("BigEndian: "+format.isBigEndian());
	}
}
