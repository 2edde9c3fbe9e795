/*
 * Plays audio from a raw InputStream: the stream becomes an InputStreamTargetDataLine, an
 * AudioInputStream is built on that line, and a Playback with a 16384-byte buffer runs on the
 * calling thread. main takes the format from the header of test.wav and feeds the same file in as
 * a plain stream.
 */
package melnelin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

public class PlayLite{
	final int bufSize=16384;
	AudioInputStream audioInputStream;

	public void createAudioInputStream(InputStream stream,AudioFormat format)
			throws Exception{
		TargetDataLine line=new InputStreamTargetDataLine(stream,format);
		// This AudioInputStream constructor takes its format from the line's getFormat.
		audioInputStream=new AudioInputStream(line);
		Playback playback=new Playback(format,audioInputStream,bufSize);

		System.out.println("Starting playback ---1-12-1-1--1");
		playback.run();
	}

	public static void main(String[] args)throws Exception{
		PlayLite play=new PlayLite();

		File file=new File("test.wav");
		AudioInputStream ais=AudioSystem.getAudioInputStream(file);
		InputStream is=new FileInputStream(file);
		play.createAudioInputStream(is,ais.getFormat());
	}
}
