/*
 * Reads the fields of an audio format from a POST request, parsing and logging each one, then
 * builds a Java Sound AudioFormat from them and logs it. Nothing is written to the response.
 */
package melnelin;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;

public class Info extends HttpServlet{
	public Info(){
	}

	public void doPost(HttpServletRequest req,HttpServletResponse resp){
		System.out.println("Got a request for info");
		String encoding=req.getParameter("Encoding");
			System.out.println("Encoding: "+encoding);
		// A missing or non-numeric value makes parseInt throw NumberFormatException here and in
		// the numeric parses below.
		int channels=Integer.parseInt(req.getParameter("Channels"));
			System.out.println("Channels: "+channels);
		float frameRate=Float.parseFloat(req.getParameter("FrameRate"));
			System.out.println("FrameRate: "+frameRate);
		int frameSize=Integer.parseInt(req.getParameter("FrameSize"));
			System.out.println("FrameSize: "+frameSize);
		float sampleRate=Float.parseFloat(req.getParameter("SampleRate"));
			System.out.println("SampleRate: "+sampleRate);
		int sampleSize=Integer.parseInt(req.getParameter("SampleSize"));
			System.out.println("SampleSize: "+sampleSize);
		// Only "true", in any case, gives true; a missing parameter gives false.
		boolean bigEndian=new Boolean(req.getParameter("BigEndian")).booleanValue();
			System.out.println("BigEndian: "+bigEndian);

		Encoding enc;
		// The parameter is compared to each encoding's string form.
		if(Encoding.ALAW.toString().equals(encoding))
			enc=Encoding.ALAW;
		else if(Encoding.PCM_SIGNED.toString().equals(encoding))
			enc=Encoding.PCM_SIGNED;
		else if(Encoding.PCM_UNSIGNED.toString().equals(encoding))
			enc=Encoding.PCM_UNSIGNED;
		else if(Encoding.ULAW.toString().equals(encoding))
			enc=Encoding.ULAW;
		else
			//Unknown encoding.. give it PCM_UNSIGNED
			enc=Encoding.PCM_UNSIGNED;

		// Argument order: encoding, sample rate, sample size in bits, channels, frame size, frame
		// rate, big-endian.
		AudioFormat format=new AudioFormat(
			enc,sampleRate,sampleSize,channels,frameSize,frameRate,bigEndian);
		System.out.println("format: "+format);

	}
}
