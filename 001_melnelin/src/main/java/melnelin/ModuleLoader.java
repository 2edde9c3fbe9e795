package melnelin;

import com.tm.xmlrpc.CallManager;

/**
 * Holds the call manager and loads modules into it.
 */
public class ModuleLoader{
	static ModuleLoader instance=null;
	CallManager manager;

    /**
     * Creates the call manager and registers the loader in it as "loader".
     */
	public ModuleLoader(){
		manager=new CallManager();
		manager.addHandler("loader",this);
		instance=this;
	}

    /**
     * @return the module loader, or null if none has been created
     */
	public static ModuleLoader getInstance(){
		return instance;
	}

    /**
     * Creates a module and adds it to the call manager.
     * The module is made with its String constructor if it has one,
     * else with its no-argument constructor.
     * @param className the class of the module
     * @param name the name to add the module under
     * @return true
     */
	public boolean load(String className,String name)throws Exception{
		Class c=Class.forName(className);
		Object module;
		try{
			module=c.getConstructor(new Class[]{String.class})
				.newInstance(new Object[]{name});
		}catch(NoSuchMethodException e){
			module=c.newInstance();
		}
		manager.addHandler(name,module);
		return true;
	}
}
