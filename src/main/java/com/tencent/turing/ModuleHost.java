/*
 * Holds a registry of device modules keyed by task id, which the subclass fills in
 * registerModules.
 */
package com.tencent.turing;

import java.util.HashMap;

/**
* Description:<br>
*  <pre>
*      管理已注册的模块，按任务ID索引。
*  </pre>
*/
public abstract class ModuleHost {


    public final class ModuleRegistry{

        private HashMap<Integer,DeviceResult> modules;

        public ModuleRegistry(){
            modules = new HashMap<Integer, DeviceResult>();
        }

        public final void addModule(DeviceResult module){

            if(module==null || modules.containsKey(module)){
                return;
            }
            modules.put(module.getTaskId(),module);

        }

        public final HashMap<Integer,DeviceResult> getModules(){
            return modules;
        }
    }

    private ModuleRegistry registry;

    public ModuleHost(){

        registry = new ModuleRegistry();
        // This runs before subclass fields are initialized, so registerModules may rely only on
        // the registry created just above.
        registerModules();
    }

    protected abstract void registerModules();

    public final ModuleRegistry getRegistry(){
        return registry;

    }


}
