package melnelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import Freenet.contrib.xmlrpc.lib.XmlRpcClient;
import Freenet.contrib.xmlrpc.lib.XmlRpcException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest{
	static XmlRpcClient client;

	/**
	 * Has only a String constructor, so the test can read back what the loader passed into it.
	 */
	public static class Named{
		String name;
		public Named(String name){
			this.name=name;
		}
	}

	/**
	 * Bean with an int setter, for which GuiMaker builds a slider; the level field shows what the
	 * slider sent.
	 */
	public static class Level{
		int level;
		public int getLevel(){
			return level;
		}
		public void setLevel(int level){
			this.level=level;
		}
	}

	static Object call(String method,Object... params)throws Exception{
		return client.execute(method,new Vector(Arrays.asList(params)));
	}

	/**
	 * The connection is only opened here; the request is sent by the first call to
	 * getResponseCode, getInputStream or getOutputStream.
	 */
	static HttpURLConnection http(String path)throws Exception{
		return (HttpURLConnection)new URL("http://localhost:9090"+path).openConnection();
	}

	@BeforeClass
	public static void start()throws Exception{
		System.setProperty("melnelin.host","localhost");
		Config.main(new String[0]);
		client=new XmlRpcClient("http://localhost:9090/");
		//no module is loaded yet; the servlets were initialised at the start all the same
		assertEquals(500,http("/module/ddr").getResponseCode());
		// Every later test relies on "ddr" being registered here, which is why this happens once,
		// before any test runs.
		call("loader.load","ddr.DDRServer","ddr");
	}

	@AfterClass
	public static void stop()throws Exception{
		Config.server.stop();
	}

	@Test
	public void modulesAnswerOverXmlRpcAndStreamOverHttp()throws Exception{
		assertTrue(((Vector)call("system.listMethods")).contains("ddr.setInput"));
		File control=File.createTempFile("control",".txt");
		control.deleteOnExit();
		Files.write(control.toPath(),new byte[]{1,2,3});
		// The file's URI becomes the "control" input, which GET /module/ddr then streams back byte
		// for byte.
		call("ddr.setInput","control",control.toURI().toString());
		assertArrayEquals(new byte[]{1,2,3},http("/module/ddr").getInputStream().readAllBytes());
		//a handler that is no module gives nothing
		assertEquals(0,http("/module/loader").getInputStream().readAllBytes().length);

		HttpURLConnection info=http("/info");
		// Writing a body turns the request into a POST; its form fields describe the AudioFormat
		// that the server prints.
		info.setDoOutput(true);
		info.getOutputStream().write(("Encoding=PCM_SIGNED&Channels=1&FrameRate=8000&FrameSize=2"
			+"&SampleRate=8000&SampleSize=16&BigEndian=false").getBytes());
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		PrintStream out=System.out;
		System.setOut(new PrintStream(printed,true));
		try{
			assertEquals(200,info.getResponseCode());
		}finally{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(
			"format: PCM_SIGNED 8000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian"));
		try{
			call("ddr.noSuchMethod");
			throw new AssertionError("no fault");
		}catch(XmlRpcException e){
		}
	}

	@Test
	public void loaderGivesTheNameToAStringConstructor()throws Exception{
		// A nested class needs its binary name with "$" to be found by name.
		call("loader.load","melnelin.ServerTest$Named","named");
		assertEquals("named",((Named)ModuleLoader.getInstance().manager.getHandler("named")).name);
	}

	@Test
	public void avatarsAnswerTheirVelocityAsAnArray()throws Exception{
		call("loader.load","ddr.DisplayServer","display");
		call("display.addCube","cube",0,-1,14);
		// addCube registers the new avatar as a handler of its own, so "cube.*" calls reach it
		// directly.
		call("cube.setVelocity",0,30,0);
		// VoidInvoker turns the numeric array into an object array, which comes back as a Vector
		// and equals the List.
		assertEquals(Arrays.asList(0,30,0),call("cube.getVelocity"));
	}

	@Test
	public void guiMakerShowsALabelPerSetter()throws Exception{
		// GuiMaker opens a real frame, so the test is skipped where there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		GuiMaker maker=new GuiMaker();
		maker.initialize();
		List labels=new ArrayList();
		Component[] parts=((Container)maker.frame.getContentPane().getComponent(0)).getComponents();
		for(int i=0;i<parts.length;i++)
			if(parts[i] instanceof JLabel)
				labels.add(((JLabel)parts[i]).getText());
		maker.frame.dispose();
		assertEquals(Arrays.asList("Input"),labels);

		//a setter that takes a number gets a slider that sends what it is moved to
		call("loader.load","melnelin.ServerTest$Level","level");
		// Initialising again rebuilds the frame so that it includes the "level" handler loaded
		// just above.
		maker.initialize();
		parts=((Container)maker.frame.getContentPane().getComponent(0)).getComponents();
		for(int i=0;i<parts.length;i++)
			if(parts[i] instanceof JSlider)
				((JSlider)parts[i]).setValue(30);
		maker.frame.dispose();
		assertEquals(30,((Level)ModuleLoader.getInstance().manager.getHandler("level")).level);
	}
}
