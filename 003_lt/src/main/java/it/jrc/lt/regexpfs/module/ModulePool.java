/*
 * Registry of modules keyed by component name: Module.initialize adds each new module here, and
 * callers fetch modules by name or remove them.
 */
package it.jrc.lt.regexpfs.module;

import java.util.HashMap;

public class ModulePool {
	private HashMap<String, Module> modules;

	private ModulePool() {
		setModules(new HashMap<String, Module>());
	}
	
	/**
	 * @return The modules that have been registered in this pool.
	 */
	public HashMap<String, Module> getModules() {
		return modules;
	}

	/**
	 * @param aHashMap
	 */
	private void setModules(HashMap<String, Module> aHashMap) {
		this.modules = aHashMap;
	}
	
	/**
	 * Each call returns a new, empty pool; pools share no state.
	 */
	public static ModulePool getInstance() {
		return new ModulePool();
	}

	/**
	 * Determines whether a particular module is registered in this pool.
	 */
	public boolean isRegistered(String moduleName) {
		return modules.containsKey(moduleName);
	}
	
		/**
		 * A duplicate name is rejected and the module already stored is kept.
		 */
		public boolean registerModule(Module m) {
		if(getModules().containsKey(m.getComponentName()) ) return false;
		getModules().put(m.getComponentName(),m);
		return true;
	}
	
	public void unregisterModule(Module m) {
		getModules().remove(m.getComponentName());
		return;
	}
	
	/**
	 * Throws rather than returning null for an unknown name.
	 */
	public Module getModuleViaName(String moduleName) throws NoSuchModuleException {
		Object module=getModules().get(moduleName);
		if (module==null) {
			throw new NoSuchModuleException("No module "+moduleName+" found in registry");
		}
		return (Module) module;
	}

}
