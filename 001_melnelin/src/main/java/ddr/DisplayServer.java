/*
 * Shows named 3D objects in a 640x480 applet window and moves them from velocities that can be set
 * over XML-RPC. The constructor opens a jazzframe around the applet, waits on initLock until
 * init() has built the world, renderer, loaders and light, then starts a thread running run().
 * addObject names each object, wraps it in an Avatar, registers that Avatar with the shared call
 * manager and keeps it in objects. animate() reads every Avatar's velocities on each frame, and
 * removeObject drops an object's entries and its world object.
 */
package ddr;

import com.pelnerel.jazz3d3.Light;
import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Render;
import com.pelnerel.jazz3d3.RenderSolid;
import com.pelnerel.jazz3d3.World;
import com.pelnerel.jazz3d3.loader.LoadFactory;
import com.pelnerel.jazz3d3.loader.Loader3DS;
import com.pelnerel.jazz3d3.loader.LoaderASC;
import com.pelnerel.jazz3d3.loader.LoaderGEM;
import com.pelnerel.jazz3d3.loader.LoaderGEO;
import com.pelnerel.jazz3d3.loader.LoaderLWO;
import com.pelnerel.jazz3d3.loader.LoaderOBJ;
import com.pelnerel.jazz3d3.loader.Model3d;
import com.pelnerel.jazz3d3.primitive.Cube3d;

import melnelin.Module;
import melnelin.XmlRpcServlet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.jazzframe;

/**
 * Display module.
 * This implementation of Display
 * displays 3D models on screen.
 */
public class DisplayServer extends Applet implements Module,Display,Runnable{
	Thread thread;
	World world;
	Render render;
	Light light;
	LoadFactory loader;
	/**
	 * Set only at the end of init(); the constructor, addObject and run wait on initLock until it
	 * is true.
	 */
	boolean initted=false;
	public Object initLock=new Object();

	/**
	 * Avatars keyed by model name; the same name is given to the world object and used as the call
	 * handler name.
	 */
	Hashtable objects=new Hashtable();
	/**
	 * Per-name Velocity holding the sub-unit remainders from animate(); created on first use and
	 * dropped by removeObject.
	 */
	Hashtable leftovers=new Hashtable();

	/**
	 * Time of the previous animate() call in milliseconds, first set in run().
	 */
	long lastTime;

	/**Shows two sample models.*/
	public static void main(String[] arg)throws Exception{
		DisplayServer d=new DisplayServer("");
		d.addModel("BALLOON.3DS","balloon",0,0,8);
		d.addModel("r_cube.3ds","cube",0,0,8);
	}

	public DisplayServer(String ignoreme){
		// The frame is given this applet; the wait below ends only after init() has set initted
		// and notified initLock.
		new jazzframe(this,new String[0],640,480);

		try{
			synchronized(initLock){
				System.out.println("waiting for init lock");
				while(!initted)initLock.wait();
				System.out.println("got init lock");
			}

		}catch(Exception e){e.printStackTrace();}

		thread=new Thread(this);
		thread.start();
	}

	/**
	 * Fixed headers that ModuleServlet sends before this module's stream.
	 */
	public Hashtable getHeaders(){
		Hashtable h=new Hashtable();
		h.put("Channels","1");
		h.put("SampleSize","16");
		h.put("SampleRate","100");
		return h;
	}

	/**
	 * Must finish before anything uses world, render or loader; its last step sets initted and
	 * wakes every waiter.
	 */
	public void init(){
		System.out.println("calling init");
		world=new World(this);
		world.setDelay(0);
		setLayout(new BorderLayout());
		add("Center",world);
		validate();

		render=new RenderSolid();
		render.setDrawingMode(Render.FLAT);
		loader=new LoadFactory();
		System.out.println("new loader: "+loader);
		// Loaders are registered by format name; addModel passes this factory to
		// Model3d.loadModel.
		loader.assignLoader("ASC",new LoaderASC());
		loader.assignLoader("3DS",new Loader3DS());
		loader.assignLoader("OBJ",new LoaderOBJ());
		loader.assignLoader("LWO",new LoaderLWO());
		loader.assignLoader("GEM",new LoaderGEM());
		loader.assignLoader("GEO",new LoaderGEO());

		light=new Light(0,0,1.0);
		world.addLight(light);
		System.out.println("woo");

		System.out.println("done with init");
		initted=true;
		synchronized(initLock){
			initLock.notifyAll();
		}
	}

	public InputStream getInputStream(){
		return null;
	}

	public synchronized boolean clear(){
		// Same suspend, change, resume pattern as addObject and removeObject.
		world.suspend();
		world.deleteAllObjects();
		world.resume();
		return true;
	}

	public boolean addCube(String modelName,int x,int y,int z){
		Cube3d cube=new Cube3d(x,y,z);
		addObject(cube,modelName);

		return true;
	}

	public boolean addModel(String filename,String modelName,
			int x,int y,int z){

		Model3d model=new Model3d(x,y,z);
		model.loadModel(filename,loader);
		addObject(model,modelName);

		return true;
	}

	/**
	 * Waits for init, tags the object with modelName so removeObject can later delete it by that
	 * name, adds it to the world and records its Avatar.
	 */
	public synchronized void addObject(Object3d obj,String modelName){
		System.out.println("addobject");
		while(!initted){
				System.out.println("waiting for init lock in addobject");
				try{
					initLock.wait();
				}catch(Exception e){e.printStackTrace();}
				System.out.println("got init lock in addobject");
		}
		obj.setName(modelName);
		obj.setRenderer(render);
		world.suspend();
		int id=world.addObject(obj);
		world.prepNewObjects();
		world.resume();
		System.out.println("id: "+id);

		Avatar avatar=new Avatar(obj);
		// Without a call manager the object is still shown but gets no remote handler.
		if(XmlRpcServlet.callManager!=null)
			XmlRpcServlet.callManager.addHandler(modelName,avatar);
		objects.put(modelName,avatar);
		System.out.println("done adding");
	}

	public void run(){
		System.out.println("run");
		world.prep();
		lastTime=System.currentTimeMillis();
		// Loops forever: animate and redraw while initted, otherwise wait on initLock.
		while(true){
			if(initted){
				animate();
				world.redraw();
			}else{
				synchronized(initLock){
					try{
						System.out.println("init lock");
						initLock.wait();
					}catch(Exception e){e.printStackTrace();}
					System.out.println("got init lock in run");
				}
			}
		}
	}

	public synchronized void removeObject(String objectName){
		// Unknown names return here, so world.deleteObject is only reached for names added through
		// addObject.
		if(objects.remove(objectName)==null)return;
		leftovers.remove(objectName);
		world.suspend();
		world.deleteObject(objectName);
		world.resume();
	}

	/**
	 * Velocities are units per minute; each frame moves by velocity times elapsed minutes,
	 * rounded, and keeps the rounding error in leftovers for the next frame.
	 */
	public void animate(){
		long newTime=System.currentTimeMillis();
		int deltaT=(int)(newTime-lastTime);
		lastTime=newTime;
		Enumeration e=objects.keys();
		while(e.hasMoreElements()){
			String key=(String)e.nextElement();
			Avatar avatar=(Avatar)objects.get(key);
			Velocity v=(Velocity)leftovers.get(key);
			if(v==null){
				v=new Velocity();
				leftovers.put(key,v);
			}

			int[] vs=avatar.getVelocity();
			// Example: deltaT 60 ms gives f about 0.001; with velocity 250 each frame adds about
			// 0.25, so the moves run 0, 1, 0, 0 while the carry goes 0.25, -0.5, -0.25, 0.
			float f=(deltaT)/(float)60000.0; //delta t in minutes
			float tempx=f*vs[0]+v.x;
			float tempy=f*vs[1]+v.y;
			float tempz=f*vs[2]+v.z;
			int vx=Math.round(tempx);
			int vy=Math.round(tempy);
			int vz=Math.round(tempz);
			v.x=tempx-vx;
			v.y=tempy-vy;
			v.z=tempz-vz;
			avatar.moveBy(vx,vy,vz);
			System.out.println("("+tempx+" "+tempy+" "+tempz+")");
			System.out.println("moveBy("+vx+","+vy+","+vz+")");

			// Rotation uses the same carry scheme, with its remainders in rx, ry and rz.
			vs=avatar.getRotationalVelocity();
			f=(deltaT)/(float)60000.0; //delta t in minutes
			vx=Math.round(f*vs[0]+v.rx);
			vy=Math.round(f*vs[1]+v.ry);
			vz=Math.round(f*vs[2]+v.rz);
			v.rx+=f*vs[0]-vx;
			v.ry+=f*vs[1]-vy;
			v.rz+=f*vs[2]-vz;
			avatar.rotateBy(vx,vy,vz);
		}
	}

	/**
	 * Fractional position and rotation left over from rounding, one instance per object name.
	 */
	private class Velocity{
		public float x;
		public float y;
		public float z;
		public float rx;
		public float ry;
		public float rz;
	}
}
