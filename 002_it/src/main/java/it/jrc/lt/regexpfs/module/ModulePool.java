package it.jrc.lt.regexpfs.module;

import java.util.HashMap;

/** bookkeeping of single modules */
public class ModulePool
{
	/**
	 * maintain a HASHMAP<module name, module> of each module type used during
	 * the pipeline execution
	 **/
	private HashMap<String, Module> modules;

	/**
	 * Each getInstance call makes a separate, empty pool. No shared instance exists.
	 */
	private ModulePool()
	{
		this.setModules(new HashMap<String, Module>());
	}

	/**
	 * returns the HASHMAP of all installed modules
	 * @return modules 
	 */
	public HashMap<String, Module> getModules()
	{
		return modules;
	}

	/**
	 * private methods for installing modules
	 * @param aModulePool
	 */
	private void setModules(HashMap<String, Module> aModulePool)
	{
		modules = aModulePool;
	}

	/**
	 * Creates a new, empty module pool
	 * 
	 * @return instance
	 */
	static public ModulePool getInstance()
	{
		return new ModulePool();
	}

	/**
	 * A method for determining if a certain module has already been registered
	 * @param moduleName the name of the module
	 * @return boolean value, if module is installed.     
	 */
	public boolean isRegistered(String moduleName)
	{
		return this.modules.containsKey(moduleName);
	}

	/**
	 * A method for installing a module in the pool
	 * @return boolean value, if install has been successful.
	 * @param m Module object that shall be installed in the pool
	 */
	public boolean registerModule(Module m)
	{
		// Modules are keyed by component name, so two modules with the same name cannot both be
		// registered. The first registration wins.
		if (getModules().containsKey(m.getComponentName()))
			return false;
		else
		{
			getModules().put(m.getComponentName(), m);
			return true;
		}
	}

	/**
	 * A method for deleting a certain module from the pool
	 * @param m Module object that is to be deleted
	 */
	public void unregisterModule(Module m)
	{
		// Removal is by name, so it removes whichever module is currently registered under that
		// name.
		getModules().remove(m.getComponentName());
	}

	/**
	 * looks up a registered module by its name
	 * 
	 * @param moduleName
	 *            the name of the module
	 * @return the module object whose name is given by the string
	 * @throws NoSuchModuleException
	 */
	public Module getModuleViaName(String moduleName)
			throws NoSuchModuleException
	{
		Object module = getModules().get(moduleName);
		if (null == module)
		{
			throw new NoSuchModuleException("No module " + moduleName
					+ " found in registry");
		}
		return (Module) module;
	}
}
