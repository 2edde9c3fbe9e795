/*
 * Builds a silent WAV file in memory, plays it through PlayLite.createAudioInputStream and checks
 * that the input was read to its end and that the expected number of "~~~WRITE" markers appeared
 * on a captured System.out.
 */
package melnelin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class PlayLiteTest{
	@Test
	public void playsTheWholeFileToTheLine()throws Exception{
		AudioFormat format=new AudioFormat(8000,16,1,true,false);
		ByteArrayOutputStream wav=new ByteArrayOutputStream();
		// 20000 frames of 2 bytes each cover exactly the 40000 zero bytes, so the WAVE writer
		// emits the whole buffer after its header.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[40000]),format,20000),
			AudioFileFormat.Type.WAVE,wav);
		ByteArrayInputStream in=new ByteArrayInputStream(wav.toByteArray());
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		PrintStream out=System.out;
		System.setOut(new PrintStream(printed,true));
		try{
			new PlayLite().createAudioInputStream(in,format);
		}finally{
			// Restoring in finally keeps a failed playback from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		assertEquals(0,in.available());
		//40044 bytes reach the line in chunks of 16384: three writes
		assertEquals(3,printed.toString().split("~~~WRITE").length-1);
	}
}
