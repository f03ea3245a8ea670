// Stand-in for the mod loader's coremod interface; the host supplies the real one.
package net.minecraftforge.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {
   String[] getASMTransformerClass();

   String getModContainerClass();

   String getSetupClass();

   void injectData(Map<String, Object> data);

   String getAccessTransformerClass();
}
