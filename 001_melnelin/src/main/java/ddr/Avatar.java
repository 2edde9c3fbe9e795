package ddr;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Vertex;

/**The representation of an object.*/
public class Avatar{
	Object3d object;
	int vx,vy,vz;
	int rx,ry,rz;
	int rvx,rvy,rvz;

	public Avatar(Object3d object){
		this.object=object;
	}

	/**Scales the object.*/
	public boolean scale(int x,int y,int z){
		object.scaleObject(x,y,z);
		return true;
	}

	/**Moves the object.*/
	public boolean move(int x,int y,int z){
		object.setPosition(x,y,z);
		return true;
	}

	/**Moves the object by the given offset.*/
	public boolean moveBy(int x,int y,int z){
		Vertex v=object.getCenter();
		double ox=v.getX();
		double oy=v.getY();
		double oz=v.getZ();
		move((int)ox+x,(int)oy+y,(int)oz+z);

		return true;
	}

	/**Sets the object color.*/
	public boolean setColor(int r,int g,int b){
		object.setColour(r,g,b);
		return true;
	}

	/**Rotates the object to the given rotation.*/
	public boolean rotate(int x,int y,int z){
		object.rotateLocal(x-rx,y-ry,z-rz);
		rx=x;
		ry=y;
		rz=z;
		return true;
	}

	/**Rotates the object by the given amount.*/
	public boolean rotateBy(int x,int y,int z){
		object.rotateLocal(x,y,z);
		rx+=x;
		ry+=y;
		rz+=z;
		return true;
	}

	/**Sets the velocity of the object.*/
	public boolean setVelocity(int x,int y,int z){
		vx=x;
		vy=y;
		vz=z;
		return true;
	}

	/**Sets the rotational velocity per minute.*/
	public boolean setRotationalVelocity(int x,int y,int z){
		rvx=x;
		rvy=y;
		rvz=z;
		return true;
	}

	/**Returns the current velocity of the object.*/ 
	public int[] getVelocity(){
		int[] v=new int[3];
		v[0]=vx;
		v[1]=vy;
		v[2]=vz;
		return v;
	}

	/**Returns the current rotational velocity of the object.*/
	public int[] getRotationalVelocity(){
		int[] v=new int[3];
		v[0]=rvx;
		v[1]=rvy;
		v[2]=rvz;
		return v;
	}
}
